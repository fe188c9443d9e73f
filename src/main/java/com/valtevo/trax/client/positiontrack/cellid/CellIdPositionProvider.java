package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.positiontrack.GenericPositionProvider;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.client.threadpool.NewPositionFixInvoker;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ThreadExecutor;

public class CellIdPositionProvider extends GenericPositionProvider implements Runnable, CellIdPositionListener {
	
	private CellIdCoder coder;
	private int sleepInterval;
	private volatile boolean isCoding = false;
	private IPlatformHandler platformHandler;
	// Threads
	private ThreadExecutor newThreads, singleThread;
	// Listener on lookup status
	private CellIdCodingListener cellIdCodingListener;

	//last cell ID
	private int Lcid, Llac, Lmcc, Lmnc;
	private int Lrss = -60;
	private String Limei = "0";
	/**
	 * LnetworkType starts at 0. run() throws for any type other than 1, 2 or 3 before comparing,
	 * so the first reading always counts as a change.
	 */
	private byte LnetworkType;
	
	public CellIdCoder getCoder() {
		return coder;
	}
	
	public CellIdPositionProvider(IPlatformHandler platformHandler,
									ThreadExecutor tc,
									ThreadExecutor singleThread,
									int sleepInterval,
									CellIdCodingListener cellIdCodingListener,
									IStorageHandler storageHandler,
									IHttpRequestor req,
									String blankTokenServletURL,
									String appId) {
		this.cellIdCodingListener = cellIdCodingListener;
		coder = new CellIdCoder(storageHandler, cellIdCodingListener, req, blankTokenServletURL, appId);
		this.sleepInterval = sleepInterval;
		this.platformHandler = platformHandler;
		newThreads = tc;
		this.singleThread = singleThread;
	}
	
	/**
	 * Returns this, as no special periodic task need to be executed.
	 */
	@Override
	public Runnable getPeriodicTask() {
		return this;
	}
	
	/**
	 * Returns the sleep interval given at construction.
	 */
	@Override
	public int getPeriodicity() {
		return sleepInterval;
	}
	
	@Override
	public byte getType() {
		return PositioningConstants.POS_SRC_LOCAL_CELL_ID;
	}
	
	@Override
	protected void doStartTrying() {
		// Check once right away instead of waiting a full period for the first reading.
		run();
	}

	protected void doStopTrying() {
		platformHandler.stop();
	}

	@Override
	public void sleep(int maxDistance, long maxTime) {}

	@Override
	public void wakeup() {}
	
	@Override
	public boolean isSleeping() {
		return false;
	}
	
	/**
	 * Checks whether the radio information changed and, if so, remembers
	 * the new values.
	 * 
	 * @return true is any of the provided information is different from the previous entry.
	 */
	private boolean anythingChanged(int cid, int lac, int mcc, int mnc, int rss, String imei, byte networkType) {
		if ((cid == Lcid) && (lac == Llac) && (mcc == Lmcc) && (mnc == Lmnc) && (rss == Lrss) && (imei == null ? Limei == null : imei.equals(Limei)) && (networkType == LnetworkType)) {
			return false;
		} else {
			// Remember the reading so that the next identical one reports no change and does not
			// start another lookup.
			Lcid = cid;
			Llac = lac;
			Lmcc = mcc;
			Lmnc = mnc;
			Lrss = rss;
			Limei = imei;
			LnetworkType = networkType;
			return true;
		}
	}
	
	/**
	 * Queries current cell id and push for resolution.
	 */
	public void run() {
		/* only if we have mobile network access it is worth checking */
		if ((!isCoding) && isAvailable() && (platformHandler.isMobileNetworkAccessAvailable())) {
			int cid = 0;
			int lac = 0;
			int mcc = 0;
			int mnc = 0;
			// These defaults match the initial Lrss and Limei, so a missing RSS or IMEI does not
			// count as a change by itself.
			int rss = -60;
			String imei = "0";
			if (platformHandler.isRSSInfoAvailable()) {
				rss = platformHandler.getRSS();
			}
			if (platformHandler.isIMEIInfoAvailable()) {
				imei = platformHandler.getIMEI();
			}
			byte networkType = platformHandler.getNetworkType();
			// 1: GSM/WCDMA, 2 and 3: CDMA
			if(networkType == 1) {
				cid = platformHandler.getCID();
				lac = platformHandler.getLAC();
				mnc = platformHandler.getMNC();
	            mcc = platformHandler.getMCC();
	            if(cellIdCodingListener!=null) {
	            	cellIdCodingListener.GSMWCDMARadioInformationAvailable(cid, lac, mcc, mnc, rss);
	            }
			}
			else if(networkType == 2 || networkType == 3) {
	            // CDMA values go into the cid/lac/mnc slots with mcc 0, so the change check and
	            // the coder task take one shape for both network kinds.
	            cid = platformHandler.getBID();
	            lac = platformHandler.getNID();
	            mnc = platformHandler.getSID();
	            mcc = 0;
	            if(cellIdCodingListener!=null) {
	            	cellIdCodingListener.CDMARadioInformationAvailable(cid, lac, mnc, rss);
	            }
			}
			else {
				// An unknown network type escapes run(), and so also escapes doStartTrying().
				throw new RuntimeException("cannot handle network type " + networkType);
			}
            if (anythingChanged(cid,lac,mcc,mnc,rss,imei,networkType)) {
            	// isCoding blocks further lookups until cellIdCodingUnSuccessful() or
            	// newPositionFix() clears it. If neither is ever called, run() stops coding.
            	isCoding = true;
            	// The coder runs on a fresh thread and reports back to this provider, which clears
            	// isCoding.
            	newThreads.execute(new CellIdCoderRun(coder, this, cid, lac, mcc, mnc, imei, networkType, rss));
            }
		}
	}

	/**
	 * Returns true if radio information is available on the platform.
	 */
	public boolean isAvailable() {
		return platformHandler.isRadioInfoAvailable();
	}
	
	/**
	 * Takes a @link PositionListener as usual, however an @link NewPositionFixInvoker wrapper
	 * is used for the API to enable calls to
	 * the actual implementor's @link PositionListener methods from different threads.
	 * @param pl the @link PositionListener
	 */
	@Override
	public void setPositionListener(PositionListener pl) {
		// The listener is wrapped so that its calls are routed through the single-thread executor.
		super.setPositionListener(new NewPositionFixInvoker(pl, singleThread));
	}
	
	public void cellIdCodingUnSuccessful() {
		isCoding = false;
	}
	
	public void newPositionFix(PositionUpdate pu) {
		// Clear the flag before forwarding, so the next periodic run can start a lookup again.
		isCoding = false;
		super.newPositionFix(pu);
	}
}
