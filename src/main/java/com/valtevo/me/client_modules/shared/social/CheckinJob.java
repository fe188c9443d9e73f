/*
 * Checks the user in at an event, with an optional message and a position, through the social
 * layer. The position comes from getPosition at construction. While it is missing,
 * shouldProcessNow re-reads it and re-queues the job after POSITION_WAIT_DELAY before the parent's
 * checks run. doProcess passes user name, Login token and ID, language, branding and the app id
 * from SocialStatus to checkin. A JSONException re-queues the job with the JSON retry delay, other
 * declared exceptions propagate, and undoPreExecution asks the controller to refresh check-ins and
 * attendances.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;

/**
 * Job to check in at an event at facebook.
 */
public class CheckinJob extends SocialJob {
    /**
     * delay for position data.
     */
    private static final int POSITION_WAIT_DELAY = 2500;

    /**
     * Event to check in for.
     */
    private final IPushEvent event;

    /**
     * Optionally, a message can be assigned with a checkin.
     */
    private final String optionalMessage;

    /**
     * Local users position.
     */
    private Coord position;

    /**
     * Create job instance.
     *
     * @param sc
     *            social controller
     * @param lEvent
     *            event to check in at
     * @param lOptionalMessage
     *            optional checkin message
     */
    public CheckinJob(final SocialController sc, final IPushEvent lEvent,
            final String lOptionalMessage) {
        super(sc);
        event = lEvent;
        optionalMessage = lOptionalMessage;
        // Can be null here; it is read again in shouldProcessNow.
        position = getPosition();
    }

    @Override
    public boolean shouldProcessNow(final SocialWorker worker,
            final SingleCPUThread procrastinator) {
        boolean ret;

        // Only refreshed while missing, so a position once found is kept across retries.
        if (position == null) {
            position = getPosition();
        }

        // Returns false after re-queuing, so no checkin is sent without a position.
        if (position == null) {
            worker.addJobLater(this, POSITION_WAIT_DELAY);
            ret = false;
        } else {
            ret = super.shouldProcessNow(worker, procrastinator);
        }

        return ret;
    }

    /**
     * pull local users position (depending on options).
     *
     * @return local position
     */
    private Coord getPosition() {
        // With USE_FAKE_POSITION_FOR_CHECKIN set, getLatestPosition is used instead of
        // getLatestRealPosition. The option is read on each call.
        return DefaultOptions.USE_FAKE_POSITION_FOR_CHECKIN ? socialController
                .getPushPluginController().getLatestPosition()
                : socialController.getPushPluginController()
                        .getLatestRealPosition();
    }

    @Override
    protected boolean readyForProcessing() {
        return true;
    }

    @Override
    public void doProcess(final SocialWorker facebookWorker,
            final IHttpRequestor httpRequestor) throws IOException,
            FacebookConnectionException {
        try {
            // The local contact must be a Login, whose access token and ID authorise the checkin.
            final Login fbBundle = (Login) socialController.getLocalFbContact();

            socialController.getSocialLayer().checkin(
                    event,
                    socialController.getPushPluginController().getUserName(),
                    optionalMessage,
                    fbBundle.getAccessToken(),
                    fbBundle.getID(),
                    DefaultOptions.LANGUAGE_CODE,
                    position,
                    DefaultOptions.BRANDING,
                    ((SocialStatus) socialController.getStatus())
                            .getFetchedAppId());
        } catch (final JSONException e) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[CheckinJob] JSONException when executing like job "
                        + this
                        + ": " + e.getMessage() + ". Rescheduled!");
            }

            // Retries the same instance with its message and already captured position.
            facebookWorker.addJobLater(this, SocialClientConstants.JSON_EXCEPTION_RETRY_DELAY);
        }
    }

    @Override
    protected void undoPreExecution() {
        // Asks the controller to force-update the user's check-ins and attendances, so the stored
        // state is reloaded from the server.
        socialController.forceUpdateMyCheckinsAttends();
    }

    @Override
    public String toString() {
        return "CheckinJob: " + event.getHeadline();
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
