/*
 * Holds a static map image with its pixel size, the geographic event it shows, and the pixel spots
 * of that event and of the user. It also carries flags for marking and centring on the event. Both
 * pixel spots start at the image centre and are later moved in place by the protected setters.
 */
package com.valtevo.me.client_modules.shared.picture_handling;

import com.valtevo.me.client_modules.shared.gui.ILoadedMapPicture;
import com.valtevo.trax.shared.shape.Coord;

/**
 * An implementation to hold local maps.
 */
class LoadedMapPicture extends LoadedPicture implements ILoadedMapPicture {
	
	private Coord eventCoord;
	
	private int[] eventPositionPixel;
	
	private int[] myPositionPixel;
	
	private int[] size;
	
	private boolean markEventPosition = true;
	
	private boolean centerAtEvent = false;
	
	/**
	 * Passes a null URL and a null access listener to the superclass, so no access controller
	 * hears of this picture. For example, a 240 by 320 map starts with both positions at 120, 160.
	 */
	public LoadedMapPicture(Coord eventCoord, Object image, int width, int height, IPictureAccessListener accessListener) {
		super(null, image, null);
		this.eventCoord = eventCoord;
		setPicType(LoadedPicture.PIC_TYPE_STATIC_MAP_PICTURE);
		size = new int[] { width, height };
		eventPositionPixel = new int[] { width/2, height/2 };
		myPositionPixel = new int[] { width/2, height/2 };
	}
	
	public LoadedMapPicture(Coord eventCoord, Object image, int width, int height, boolean centerAtEvent, boolean markEvent) {
		this(eventCoord, image, width, height, null);
		setMarkEventPosition(markEvent);
		setCenterAtEvent(centerAtEvent);
	}

	public Coord getEventCoord() {
		return eventCoord;
	}
	
	/**
	 * Returns the live array, so later setEventPosition calls show through to callers that kept
	 * it.
	 */
	public int[] getEventPosition() {
		return eventPositionPixel;
	}
	
	public int[] getUserPosition() {
		return myPositionPixel;
	}
	
	protected void setUserPosition(int pixelX, int pixelY) {
		myPositionPixel[0] = pixelX;
		myPositionPixel[1] = pixelY;
	}
	
	protected void setEventPosition(int pixelX, int pixelY) {
		eventPositionPixel[0] = pixelX;
		eventPositionPixel[1] = pixelY;
	}
	
	protected int getWidth() {
		return size[0];
	}
	
	protected int getHeight() {
		return size[1];
	}

	public void setMarkEventPosition(boolean markEventPosition) {
		this.markEventPosition = markEventPosition;
	}

	public boolean isMarkEventPosition() {
		return markEventPosition;
	}

	public boolean centerAtEvent() {
		return centerAtEvent;
	}

	public void setCenterAtEvent(boolean centerAtEvent) {
		this.centerAtEvent = centerAtEvent;
	}
}
