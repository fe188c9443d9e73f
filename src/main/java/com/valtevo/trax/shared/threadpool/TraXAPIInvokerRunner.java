package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.SynchronousRequest;

/**
 * A TraXAPIInvokerRunner must be used if the app and the TraXAPI must not run in
 * the same thread.
 *
 **/
public class TraXAPIInvokerRunner implements Runnable {

	/**
	 * Set by the constructor used: 0 addObservation, 1 removeObservation, 2 addSynchRequest. It
	 * selects the call made in run().
	 */
	private byte which;
	private AsynchronousRequest req;
	private NonBlockingOrBlockingTraXAPI_SAP_App tapi;
	private String appId;
	private NonBlockingSynchApp_SAP_TraXAPI callback;
	private SynchronousRequest sreq;
	private String requestId;

	/**
	 * ctor for internal use only. Never ever use this one.
	 */
	public TraXAPIInvokerRunner() {

	}

	/**
	 * this ctor prepares the runner to execute the tapi.addObservation method
	 * @param tapi the instance of the TraXAPI
	 * @param r the request object
	 */
	public TraXAPIInvokerRunner(NonBlockingOrBlockingTraXAPI_SAP_App tapi, AsynchronousRequest r) {
		which = 0;
		this.req = r;
		this.tapi = tapi;
	}

	/**
	 * this ctor prepares the runner to execute the tapi.removeObservation method
	 * @param tapi the instance of the TraXAPI
	 * @param appId the appId to be used
	 * @param requestId the requestId of the object to be removed
	 */
	public TraXAPIInvokerRunner(NonBlockingOrBlockingTraXAPI_SAP_App tapi, String appId, String requestId) {
		which = 1;
		this.appId = appId;
		this.requestId = requestId;
		this.tapi = tapi;
	}

	/**
	 * this ctor prepares the runner to execute the tapi.addSynchRequest method
	 * @param tapi the instance of the TraXAPI
	 * @param appId the appId to be used
	 * @param sreq the SynchronousRequest object
	 * @param callback the callback object to be used later for the response
	 */
	public TraXAPIInvokerRunner(NonBlockingOrBlockingTraXAPI_SAP_App tapi, String appId,
			SynchronousRequest sreq, NonBlockingSynchApp_SAP_TraXAPI callback) {
		// callback is used only when tapi rejects the request, and must then be non-null.
		which = 2;
		this.appId = appId;
		this.callback = callback;
		this.tapi = tapi;
		this.sreq = sreq;
		
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		boolean reported = false;
		try {
			switch (which) {
				case 0 :
					tapi.addObservation(req);
					break;
				case 1 :
					tapi.removeObservation(appId, requestId);
					break;
				case 2 :
					// A false result means tapi did not accept the request. The callback gets a
					// null result and the error code, since the caller already got true.
					if (!tapi.addSynchRequest(appId, sreq, callback)) {
						// the request was not accepted, report the error code to the callback
						reported = true;
						callback.synchRequestFinished(sreq, null, Constants.ERROR_SOME_MODULE_DIDNT_ACCEPT_THE_REQUEST);
					}
					break;
			}
		} catch (Throwable x) {
			// Catching Throwable keeps a failure in tapi from ending the executor's thread.
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
				TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[TraXAPIInvoker] Exception thrown", x);
			}
			// a request that failed inside tapi is reported to the callback like a rejected one
			if (which == 2 && !reported) {
				try {
					callback.synchRequestFinished(sreq, null, Constants.ERROR_SOME_MODULE_DIDNT_ACCEPT_THE_REQUEST);
				} catch (Throwable y) {
					if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
						TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[TraXAPIInvoker] Exception thrown", y);
					}
				}
			}
		}

	}
}
