package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.IRoamingMonitor;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.shared.io.logging.TraXLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class will keep track of changes in the home MCC
 */
public class RoamingMonitor implements IRoamingMonitor {
	
	private IStorageHandler storageHandler;
	/**
	 * -1 means no home MCC is known. checkForMCC() also returns -1 when nothing readable is
	 * stored.
	 */
	private int mcc = -1;
	private TraXClient tc = null;
	
	private static RoamingMonitor instance = null;
	
	/**
	 * This will create the instance, if not yet created. Otherwise,
	 * just ignore the call
	 */
	public static void create() {
		if (instance == null) {
			instance = new RoamingMonitor();
		}
	}

	public static RoamingMonitor instance() {
		// Returns null until create() has been called.
		return instance;
	}
	
	/**
	 * Inits the roaming monitor by passing a reference to the TraX class and the storage handler implementation. 
	 * Moreover it checks for a stored home MCC.
	 * @param tc reference to the TraXClient object
	 * @param storageHandler reference to the storage
	 */
	public void init(TraXClient tc, IStorageHandler storageHandler) {
		this.storageHandler = storageHandler;
		this.tc = tc;
		mcc = checkForMCC();
	}
	
	/**
	 * Sets a new MCC to the device. The first MCC gets stored; on a later change
	 * the TraXClient is informed.
	 * @param newMcc the mcc to set
	 */
	public void setMCC(int newMcc) {
		// Before init() the storage handler is null, so every call is ignored.
		if (storageHandler != null) {
			// this is our first entry!
			if (mcc == -1) {
				// The first MCC seen is stored as the home MCC. The check below then finds it
				// equal, so the client is not told about it.
				mcc = newMcc;
				storeMCC(newMcc);
			}
			if (newMcc != mcc) {
				// Only the in-memory value changes here. Storage keeps the first MCC, and the
				// client is told on every change, including a switch back.
				mcc = newMcc;
				tc.MCCChanged();
			}
		}
	}
	
	/**
	 * Checks if a MCC is stored
	 * @return the MCC - if a stored MCC exists, the MCC from the local storage, otherwise -1
	 */
	private int checkForMCC() {
		// The key and the 4-byte DataOutputStream int format must match storeMCC().
		byte[] bMCC = storageHandler.read("home_MCC");
		if (bMCC != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(bMCC);
				DataInputStream dis = new DataInputStream(bis);
				int readInt = dis.readInt();
				dis.close();
				bis.close();
				return readInt;
			} catch (IOException e) {
				// A stored value that cannot be read is treated as absent.
				TraXLog.log(TraXLog.LOG_LEVEL_WARNING,"Exception while reading \"home MCC\"", e);
			}
		}
		return -1;
	}
	
	/**
	 * Stores the MCC to the local storage
	 */
	private void storeMCC(int mcc) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(mcc);
			storageHandler.store("home_MCC", bos.toByteArray());
			dos.close();
			bos.close();
		} catch (IOException e) {
			TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "Exception while storing \"home MCC\"", e);
		}
	}
}
