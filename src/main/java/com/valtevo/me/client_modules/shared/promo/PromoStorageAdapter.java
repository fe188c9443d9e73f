/*
 * Saves promo content through an IStorageHandler. Channels and results are stored under the keys
 * given to the base adapter, and hidden promo ids are stored under a separate key. The hidden ids
 * are written as an int count followed by one short-length string per id. They are read back into
 * a Hashtable that maps each id to itself, and a read that fails partway keeps the ids read before
 * the failure.
 */
package com.valtevo.me.client_modules.shared.promo;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.AContentStorageAdapter;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A storage adapter to store the promo system persistant on the device.
 * 
 * It must be used/initialized by a PromoController.
 * 
 * @see PromoController 
 */
public class PromoStorageAdapter extends AContentStorageAdapter {

	/**
	 * Returned to the base adapter through getSerializationVersion.
	 */
	private static final int SERILAIZATION_VERSION = 0x01;
	
	/**
	 * Each kind of data has its own storage key, so hidden ids are saved and loaded independently
	 * of channels and results.
	 */
	private static final String HIDDEN_PROMOS_STORAGE_KEY = "PromoStorageAdapter.hidden_proms";
	private static final String PROMO_CHANNEL_STORAGE_KEY = "PromoStorageAdapter.promo_chans";
	private static final String PROMO_CHANNEL_RESULTS_KEY = "PromoStorageAdapter.promo_reslts";

	
	public PromoStorageAdapter(AContentController ourCAC,
			IStorageHandler contentStorage) {
		super(ourCAC, contentStorage);
	}

	protected long getSerializationVersion() {
		return SERILAIZATION_VERSION;
	}

	protected String getChannelsStorageKey() {
		return PROMO_CHANNEL_STORAGE_KEY;
	}

	protected String getResultsStorageKey() {
		return PROMO_CHANNEL_RESULTS_KEY;
	}

	/**
	 * Stores the list of hidden promo ids.
	 * @param hiddenPromos
	 */
	public void storeHiddenPromos(Hashtable hiddenPromos) {
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(byteout);
		try {
			// Writes the table's values, which equal its keys as PromoController fills it, so the
			// count matches the number of strings written.
			Util.writeInt(dout, hiddenPromos.size());
			for (Enumeration elms = hiddenPromos.elements(); elms.hasMoreElements();) {
				Util.writeShortLenString(dout, (String)elms.nextElement());
			}
			dout.flush();
			
			// Stored only after every id has been written; an IOException skips the store and
			// leaves the previous record in place.
			storageHandler.store(HIDDEN_PROMOS_STORAGE_KEY, byteout.toByteArray(), IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
		} catch (IOException e) {
			if (CoreLog.canLogW()) CoreLog.w("[PromoStorageAdapter] IOexception when writing hidden promos: "+e);
		} finally {
			try { dout.close(); } catch(IOException e) {}
		}
	}
	
	/**
	 * Loads hidden promos, or returns a new (empty) one.
	 * @return a hashtale of String ids = hidden
	 */
	public Hashtable loadHiddenPromos() {
		Hashtable ret = new Hashtable();
		byte[] read = storageHandler.read(HIDDEN_PROMOS_STORAGE_KEY, IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
		// Null data, or data shorter than 2 bytes, gives an empty table.
		if (read != null && read.length >= 2) {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(read));
			try {
				int count = Util.readInt(din);
				String tmp;
				for (int i = 0; i < count; i++) {
					tmp = Util.readShortLenString(din);
					ret.put(tmp, tmp);
				}
			} catch (Exception e) {
				if (CoreLog.canLogW()) CoreLog.w("[PromoStorageAdapter] Exception when loading hidden promos: "+e);
			}
		}
		return ret;
	}
}
