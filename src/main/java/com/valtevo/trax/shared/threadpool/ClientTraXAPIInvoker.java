package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.saps.SynchronousResponse;

/**
 * This invoker must be used for the platform independent clients.
 * The invoker simply keeps on passing requests to the TraXApi through the
 * given executor without waiting for a response.
 *
 **/
public class ClientTraXAPIInvoker implements NonBlockingOrBlockingTraXAPI_SAP_App {

    /**
     * Every call except synchRequest reaches this object on the executor's thread, not on the
     * caller's.
     */
    private NonBlockingOrBlockingTraXAPI_SAP_App tapi;

    protected ThreadExecutor singleExe;

    public ClientTraXAPIInvoker(NonBlockingOrBlockingTraXAPI_SAP_App tapi, ThreadExecutor singleExe) {
        this.tapi = tapi;
        this.singleExe = singleExe;
    }

    /**
     * adds a given request asynchronously
     *
     * @param r the request to add
     */
    public void addObservation(AsynchronousRequest r) {
        // Returns at once. The request reaches tapi when the executor runs the runner, in the
        // executor's order.
        singleExe.execute(new TraXAPIInvokerRunner(tapi, r));
    }

    /**
     * removes an observation of a given app
     *
     * @param appId     the appId of the observation to remove
     * @param requestId the requestId the observation to remove
     */
    public void removeObservation(String appId, String requestId) {
        // Also queued, so it takes effect only after earlier queued calls on a first-in-first-out
        // executor.
        singleExe.execute(new TraXAPIInvokerRunner(tapi, appId, requestId));
    }


    /**
     * Method for the synchronized handling of requests. Literally a synchronous
     * method call. The application is being blocked until a result or error
     * occurred.
     *
     * @param appId the appId to be used
     * @param sreq  the request to be processed.
     * @return this object will contain the requested result object or an
     * error code.
     */
    public SynchronousResponse synchRequest(String appId, SynchronousRequest sreq) {
        // Not queued: runs in the calling thread and blocks it, possibly ahead of requests still
        // waiting in the executor.
        return tapi.synchRequest(appId, sreq);
    }


    /**
     * Method for the synchronized handling of requests. here, the TraXAPI will
     * send back the result with the given callback later. Meaning: Async!! for
     * the application-client but synchronous for the TraXAPI
     *
     * @param appId    the appId to be used
     * @param sreq     the request to be fulfilled
     * @param callback the callback object to be used to send back the answer.
     *                 this reference has to be set, It cannot be null
     * @return always true, the request is handed to the executor.
     */
    public boolean addSynchRequest(String appId, SynchronousRequest sreq, NonBlockingSynchApp_SAP_TraXAPI callback) {
        // Returns true before tapi has seen the request. A rejection by tapi is reported later to
        // callback by the runner, so callback must not be null.
        this.singleExe.execute(new TraXAPIInvokerRunner(tapi, appId, sreq, callback));
        return true;
    }
}
