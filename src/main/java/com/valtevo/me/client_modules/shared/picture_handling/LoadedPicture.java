/*
 * Wraps a decoded image object with its source URL, its type and load state, the raw bytes it came
 * from, and a list of change listeners. Replacing the image through setPicture or cleanUp notifies
 * every change listener. The optional access listener hears of creation, changes to the listener
 * set and changes in raw byte size, so it can track memory use. cleanUp resets the load state and
 * drops the bytes but keeps the listeners.
 */
package com.valtevo.me.client_modules.shared.picture_handling;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;

import java.util.Vector;

public class LoadedPicture implements ILoadedPicture {
	
	public static final byte PIC_TYPE_UNKNOWN = 0;
	
	public static final byte PIC_TYPE_SERVICE_LOGO = 2;
	
	public static final byte PIC_TYPE_EVENT_PICTURE = 3;
	
	static final byte PIC_TYPE_STATIC_MAP_PICTURE = 4;
	
	static final byte LOAD_TYPE_FROM_STORAGE = 0;
	
	static final byte LOAD_TYPE_UNUSED_FROM_STORAGE = 1;
	
	static final byte LOAD_TYPE_UNDETERMINED = 2;
	
	static final byte LOAD_TYPE_UNDETERMINED_ON_DEMAND = 3;
	
	static final byte LOAD_TYPE_FROM_WEB = 4;
	
	static final byte LOAD_TYPE_FROM_PACKAGE = 5;
	
	static final byte LOAD_TYPE_FAILED = 6;
	
	static final byte LOAD_TYPE_TO_DELETE = 7;
	
	private String url;
	
	private Object picture;
	
	private byte loadType;
	
	private byte pictureType;
	
	private boolean loadingFinished;
	
	private Vector listeners;
	
	private IPictureAccessListener accessListener;
	
	private static Vector globalListeners = new Vector();
	
	private byte[] originalByteData;
	
	private int references = 0;
	
	/**
	 * A new picture counts as coming from the web with loading unfinished. The access listener, if
	 * given, is told at once, before any subclass constructor body runs.
	 */
	public LoadedPicture(String url, Object picture, IPictureAccessListener accessListener) {
		loadingFinished = false;
		this.pictureType = PIC_TYPE_UNKNOWN;
		loadType = LOAD_TYPE_FROM_WEB;
		this.url = url;
		this.picture = picture;
		this.accessListener = accessListener;
		listeners = new Vector();
		if (accessListener != null)
			accessListener.pictureCreated(this);
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Walks the list from end to start while holding the list's lock, so a listener added from
	 * another thread waits until every callback is done.
	 */
	protected void notifyListeners() {
		synchronized (listeners) {
			IPictureChangedListener l;
			for (int i = listeners.size()-1;  i >= 0;  i--) {
				l = (IPictureChangedListener) listeners.elementAt(i);
				l.pictureChanged(this);
			}
		}
	}
	
	/**
	 * Replaces the internal picture and calls notifyListeners().
	 */
	protected void setPicture(Object nuPicture) {
		this.picture = nuPicture;
		notifyListeners();
	}
	
	public Object picture() {
		return picture;
	}

	/**
	 * A duplicate is ignored, and in that case the access listener is not called.
	 */
	public void addPictureChangedListener(IPictureChangedListener listener) {
		if (! listeners.contains(listener)) {
			listeners.addElement(listener);
			if (accessListener != null)
				accessListener.pictureChangedListenersChanged(this);
		}
	}
	
	/**
	 * Logs the global listeners, for debugging.
	 */
	private void printListeners() {
		for (int i = globalListeners.size() - 1; i >= 0; i--) {
			CoreLog.e("  ** " + globalListeners.elementAt(i));
		}
	}
	
	public byte getPicType() {
		return pictureType;
	}
	
	public void setPicType(byte pictureType) {
		this.pictureType = pictureType;
	}

	protected byte getLoadType() {
		return loadType;
	}

	protected void setLoadType(byte loadType) {
		this.loadType = loadType;
	}

	protected void setLoadingFinished(boolean finished) {
		this.loadingFinished = finished;
	}
	
	/**
	 * Only the load type decides this, so cleanUp clears a failure.
	 */
	public boolean hasLoadingFailed() {
		return loadType == LOAD_TYPE_FAILED;
	}
	
	public boolean hasFinishedLoading() {
		return loadingFinished;
	}

	/**
	 * Does not notify any of the listeners whether
	 * the pictureChangedListeners have changed. It does
	 * notify the {@link IPictureAccessListener}, however
	 */
	public void removePictureChangedListener(IPictureChangedListener listener) {
		synchronized (listener) {
			boolean changed = listeners.removeElement(listener);
			if (changed && accessListener != null)
				accessListener.pictureChangedListenersChanged(this);
		}
	}
	
	protected int getListenersCount() {
		return listeners.size();
	}

	public int getReferences() {
		return references;
	}

	public void setReferences(int references) {
		this.references = references;
	}

	public byte[] getOriginalByteData() {
		return originalByteData;
	}

	public void setOriginalByteData(byte[] originalByteData) {
		// The difference in lengths, with null counting as zero. Replacing 1000 bytes with 400
		// reports -600, and replacing null with null reports nothing.
		int sizeDiff = getRawByteCount(originalByteData) - getRawByteCount(this.originalByteData);
		this.originalByteData = originalByteData;
		if (sizeDiff != 0 && accessListener != null) {
			accessListener.updateRawByteSize(this, sizeDiff);
		}
	}

	private int getRawByteCount(byte[] byteField) {
		return byteField == null ? 0 : byteField.length;
	}

	/**
	 * Deletes all image data and replaces the picture with the given loading picture.
	 * Does NOT remove listeners.
	 */
	public void cleanUp(Object loadingPicture) {
		// A picture loaded from storage becomes unused-from-storage, and every other load type,
		// failed included, becomes undetermined-on-demand. The bytes are dropped first, so the
		// negative size is reported before the listeners see the loading picture.
		this.loadingFinished = false;
		if (loadType == LOAD_TYPE_FROM_STORAGE)
			loadType = LOAD_TYPE_UNUSED_FROM_STORAGE;
		else
			loadType = LOAD_TYPE_UNDETERMINED_ON_DEMAND;
		setOriginalByteData(null);
		setPicture(loadingPicture);
	}

	public void removeAllListeners() {
		// The count is read before locking and only decides whether the access listener is told,
		// which happens only if there were listeners.
		int listenerCount = listeners.size();
		synchronized (listeners) {
			listeners.removeAllElements();
		}
		if (accessListener != null && listenerCount > 0)
			accessListener.pictureChangedListenersChanged(this);
	}
}
