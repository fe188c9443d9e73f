/*
 * Loads the current user's check-ins and attendances through the social layer and hands them to
 * the controller for asynchronous updating. The request uses the user name, the Login contact's
 * token and ID, and the app id held in SocialStatus. The result is stamped with this job's
 * transaction id first. Any exception on that path is logged and the job is re-queued with the
 * default retry delay instead of being thrown.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;

import java.io.IOException;

/**
 * should gather and store data on all checkins and attendances on the current
 * (!) user.
 */
public class CheckinAttendUpdateJob extends SocialJob {
    /**
     * TID of update operation.
     */
    private final int transactionID;

    /**
     * creates new update job.
     */
    public CheckinAttendUpdateJob(final SocialController socialController,
            final int transactionID) {
        super(socialController);
        this.transactionID = transactionID;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.valtevo.me.client_modules.shared.social.SocialJob#doProcess(com
     * .valtevo.me.client_modules.shared.social.SocialWorker,
     * com.valtevo.trax.shared.io.IHttpRequestor)
     */
    @Override
    public void doProcess(final SocialWorker socialWorker,
            final IHttpRequestor httpRequestor) throws IOException,
            FacebookConnectionException {
        if (CoreLog.canLogV()) {
            CoreLog.v("[CheckinUpdateJob] processing...");
        }

        try {
            CheckinAttendInfo update;
            final Login fbBundle = (Login) socialController.getLocalFbContact();

            // The casts expect a Login contact and a SocialStatus; a ClassCastException here is
            // caught below and leads to a retry like any other failure.
            update = socialController.getSocialLayer().loadCheckinAttendInfo(
                    socialController.getPushPluginController().getUserName(),
                    fbBundle.getAccessToken(),
                    fbBundle.getID(),
                    ((SocialStatus) socialController.getStatus())
                            .getFetchedAppId());
            // Set before handing over, so the controller receives the transaction id given to the
            // constructor.
            update.setTransactionID(transactionID);
            socialController.updateCheckinAttendancesAsynch(update);
        } catch (final Exception e) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[ChekinUpdateJob] (JSON)Exception when pulling "
                        + this + ": " + e.getMessage() + ". Rescheduled!");
            }

            // Catching Exception also covers IOException from the load, so this block re-queues
            // rather than propagating.
            socialWorker.addJobLater(this, SocialClientConstants.DEFAULT_RETRY_DELAY);
        }

        // Logged after a failure too, since the catch re-queues without returning.
        if (CoreLog.canLogV()) {
            CoreLog.v("[CheckinUpdateJob] ... done!");
        }
    }

    @Override
    protected boolean readyForProcessing() {
        return true;
    }

    @Override
    public boolean needsFbConnection() {
        return true;
    }

    @Override
    public boolean needsAppId() {
        return true;
    }

    @Override
    protected boolean needsUserId() {
        return true;
    }
}
