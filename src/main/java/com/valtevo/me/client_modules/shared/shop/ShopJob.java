package com.valtevo.me.client_modules.shared.shop;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Vector;

/**
 * A ShopJob is the basic abstraction of the fact that the client will request information from the server
 * about shop items like lists and channels. Therefore a ShopJob should fetch, process and update really specific
 * information held by IShopElements.
 * <br/>
 * <br/>A ShopJob has a certain validity time; after this period is over the ShopJob should re-pull data.
 * <br/>	
 * <br/>The reminding of time until the ShopJob gets pulled again is purely a client side thing.
 * <br/>	
 * <br/>This class handles the loading state, the number of trials and informing listeners.
 */
public abstract class ShopJob implements IShopJob{
	
	/**
	 * trials counts stale checks in tryLoadingNow since the last success or retry(). loadingState
	 * is 3 after a successful or still-fresh load, and 4 after a failed process or once the trials
	 * run out.
	 */
	private int trials = 0;
	private byte loadingState = 0;
	private long lastUpdateTime = 0;
	private int lastUpdatePositionID = 0;
	private static int globalListenerCount=0;
	protected Vector jobListeners;
	
	private String url;
	protected final ShopController shopController;
	
	public ShopJob(ShopController sc, String loadUrl){
		this.jobListeners = new Vector(1);
		this.shopController = sc;
		this.url = loadUrl;
	}
	
	public ShopJob(ShopController sc){
		this(sc, "");
	}
	
	/**
	 * Processes the given JSONObject provided by a server request using the URL provided by
	 * createProcessUrl(). This method is the central place doing the actual processing
	 * of the server-response.
	 * @param worker 	The {@link ShopWorker ShopWorker} asking for the update
	 * @param update 	The complete JSONObject sent by the server as an answer to the request
	 * @throws JSONException
	 */
	public final void process(ShopWorker worker, JSONObject update)
			throws JSONException {
		
		// The time and position ID are stamped before doProcess, so a failing or throwing
		// doProcess still counts as an update for the validity check.
		this.lastUpdateTime = System.currentTimeMillis();
		// nuPosition is true when the controller's position ID changed since the previous process
		// call. On the first call it is true unless the controller still reports 0.
		int oldPosID = this.lastUpdatePositionID;
		this.lastUpdatePositionID = this.shopController.getLastPositionID();
		final boolean success = this.doProcess(worker, update, oldPosID != this.lastUpdatePositionID);
		// handleFail runs before state 4 is set, so listeners hear of the failure after the
		// subclass has handled it. A thrown JSONException skips both branches and leaves the state
		// and trials unchanged.
		if (success){
			this.trials=0;
			this.setLoadingState(ClientShopConstants.SHOPJOB_UP_TO_DATE);
		} else {
			handleFail();
			this.setLoadingState(ClientShopConstants.SHOPJOB_FAILED);
		}
	}

	/**
	 * Override if fail should  be handled in any way
	 */
	protected void handleFail() {
	}
	
	/**
	 * Sets the information stored in the job.
	 * @return true, if the job could be processed as intended
	 */
	public abstract boolean doProcess(ShopWorker worker, JSONObject update, boolean nuPosition) throws JSONException;

	/**
	 * Creates the URL to request the server answer with. Use <code>completeUrlForProcessing()</code>
	 * to complete the URL.
	 * @return the URL to request the server answer with
	 */
	public abstract String createProcessUrl();

	/**
	 * Denotes how long the result of this ShopJob is valid. It will not be pulled again until
	 * getValidityTime() ms passed since the last pull.  
	 * @return the time ms between updates/pulls for this job
	 */
	public abstract long getValidityTime();


	protected abstract boolean shouldTryLoading();
			
	/**
	 * Checks whether the loaded data is still valid; data is invalid when the validity time has passed
	 * or the position has changed since the last update.
	 * @return true, if the job should be loaded now
	 */
	public boolean tryLoadingNow(){
		
		boolean success;
		
		// Fresh means less than getValidityTime() ms since the last process, with no newer
		// position. A validity time of 0 is never fresh. Without a controller the position test
		// fails, so the job is always stale.
		final boolean validityTime = ((System.currentTimeMillis() - this.lastUpdateTime) < this.getValidityTime()) ? true : false;
		final boolean positionID = (this.shopController != null) && (this.lastUpdatePositionID >= this.shopController.getLastPositionID()) ? true : false;
		if (validityTime && !positionID){
			CoreLog.e("[ShopJob] Re-pulling "+this.toString()+" because of invalidated position!");
		}
		success = (validityTime && positionID) ? true : false;
		
		if (success){
			this.setLoadingState(ClientShopConstants.SHOPJOB_UP_TO_DATE);
		}

		// not up to date: another trial
		if (!success){
			// Every stale check counts, even when shouldTryLoading() later returns false.
			this.trials++;
		}
		// With the default limit of 10, the 11th stale check gives up. The state becomes 4, and
		// the job reports nothing to load until retry() resets the trials.
		if (this.trials > this.getMaxTrials()){
			this.setLoadingState(ClientShopConstants.SHOPJOB_FAILED);
			success = true; // don't bother the world with...
		}

			
		// This parses as success ? false : (true && shouldTryLoading()). It is true only for stale
		// data within the trial limit that the subclass still wants.
		return success ? false : true && this.shouldTryLoading();
	}

	/**
	 * After this many failed attemps the ShopWorker will
	 * decide to call it a day and give up stalking this ShopJob.
	 * @return the maximum number of trials
	 */
	protected int getMaxTrials() {
		return ClientShopConstants.JOB_DEFAULT_MAX_TRIALS;
	}
	
	public void setLoadingState(byte newLoadingState){
		final byte oldState = this.loadingState;
		this.loadingState = newLoadingState;
		this.notifyLoadingStateChange(oldState, this.loadingState);
	}
	
	public byte getLoadingState(){
		return this.loadingState;
	}
	
	public void setBasicUrl(String url){
		this.url = url;
	}
	
	/**
	 * Can be used to force a redownload on the next polling cycle.
	 *
	 */
	public void invalidateLastUpdate(){
		// Zero makes the elapsed time equal to the full clock value, so the next validity check
		// fails for any realistic validity time.
		this.lastUpdateTime = 0;
	}
	
	public String getBasicUrl(){
		return this.url;
	}
	
	protected String completeUrlForProcessing(boolean position, boolean deviceId){
		return this.completeUrlForProcessing(this.getBasicUrl(), position, deviceId);
	}
	
	/**
	 * Returns null when there is no controller, or when the nonce provider yields no two-element
	 * pair with a hash. Parameters are joined with '&', so basicURL must already carry a query
	 * part, e.g. "...?id=5&hashedNonce=..&sessionId=..&language=..&traxUsername=..".
	 */
	protected String completeUrlForProcessing(String basicURL, boolean position, boolean deviceId){

		String result=null;
		
		if (this.shopController != null){
			PushPluginController ppc = this.shopController.getPluginController();
			String[] hashAndSessionID = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
			if ((hashAndSessionID != null) && (hashAndSessionID.length==2) && (hashAndSessionID[0] != null)){
				StringBuffer retBuilder = new StringBuffer(basicURL);
				retBuilder.append('&').append("hashedNonce").append('=').append(hashAndSessionID[0]);
				retBuilder.append('&').append("sessionId").append('=').append(hashAndSessionID[1]);
				
				if (deviceId && ppc.getPlatformHandler() != null){
					IPlatformHandler ph = ppc.getPlatformHandler();
					final String deviceIdentification = ph == null ? "" : ph.getDeviceIdentification();
					if ((deviceIdentification != null) && deviceIdentification.length() > 0){
						retBuilder.append('&').append("device").append('=').append(deviceIdentification);
					}
				}
				
				if (position){
					Coord latestPosition = ppc.getLatestPosition();
					// Without a known position, lat and lon are left out while the other
					// parameters are still added.
					if (latestPosition != null){
						retBuilder.append('&').append("lat").append('=').append(Utilities.getDelocalizedNumberString(latestPosition.getLat()));
						retBuilder.append('&').append("lon").append('=').append(Utilities.getDelocalizedNumberString(latestPosition.getLon()));
					}
				}
				retBuilder.append('&').append("language").append('=').append(DefaultOptions.LANGUAGE_CODE);
				retBuilder.append('&').append("traxUsername").append('=').append(ppc.getUserName());
		
				result = retBuilder.toString();
			}
		}
		return result;
			
	}

	/**
	 * A listener that is already registered is not added twice.
	 */
	public void addJobListener(IShopJobListener nuJobListener) {
		synchronized(this.jobListeners){
			if (!this.jobListeners.contains(nuJobListener)){
				this.jobListeners.addElement(nuJobListener);
			}
		}
	}

	public void removeJobListener(IShopJobListener toRemove) {
		synchronized(this.jobListeners){
			this.jobListeners.removeElement(toRemove);
		}
	}
	
	public void removeAllJobListeners() {
		synchronized(this.jobListeners){
			this.jobListeners.removeAllElements();
		}
	}

	protected void notifyLoadingStateChange(byte oldState, byte nuState){
		synchronized(this.jobListeners){
			int listenerCount = this.jobListeners.size();
			// Iterating backwards lets a listener remove itself from within its callback without
			// the others being skipped. The lock is reentrant for the same thread, and other
			// threads adding or removing listeners wait until all callbacks return.
			for (int i=listenerCount-1; i >= 0; i--){
				IShopJobListener cListener = (IShopJobListener)this.jobListeners.elementAt(i);
				cListener.handleLoadingStatusChanged(this, oldState, nuState);
			}
		}
	}
	
	protected void notifyContentChanged(){
		synchronized(this.jobListeners){
			int listenerCount = this.jobListeners.size();
			for (int i=listenerCount-1; i >= 0; i--){
				IShopJobListener cListener = (IShopJobListener)this.jobListeners.elementAt(i);
				cListener.handleContentChanged(this);
			}
		}
	}

	/**
	 * If any trials were spent, use this method so the ShopController
	 * will act again upon this job soon.
	 *
	 */
	public void retry() {
		// Resetting trials lets tryLoadingNow report the job as loadable again after it gave up.
		// The last update time is untouched.
		this.trials = 0;
	}
	
}
