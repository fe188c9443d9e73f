/*
 * Wraps one asynchronous response for an app as a Runnable, so that an executor can deliver it by
 * calling the app's update method with the stored job id on whichever thread runs it.
 */
package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.saps.App_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.AsynchronousResponse;

public class ThreadedAppNotifier implements Runnable {

    private App_SAP_TraXAPI app;

    private AsynchronousResponse response;

    private String jobId;

    public ThreadedAppNotifier(App_SAP_TraXAPI app, String id, AsynchronousResponse response) {
        this.app = app;
        this.response = response;
        this.jobId = id;
    }

    public void run() {
        // Any Throwable thrown by the app's update is caught and logged as a warning, so it never
        // reaches the executor that runs this task.
        try {
            app.update(jobId, response);
        } catch (Throwable x) {
            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "exception :", x);
        }
    }
}
