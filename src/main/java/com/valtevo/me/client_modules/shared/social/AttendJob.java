/*
 * Sends one attendance of a given type for an event through the social layer, along with the
 * user's position. The position is taken when the job is built. While it is still missing,
 * shouldProcessNow re-reads it and re-queues the job after POSITION_WAIT_DELAY, and defers to the
 * parent's checks only once a position exists. doProcess casts the local contact to Login for its
 * token and ID and calls attend. A JSONException puts the job back with the JSON retry delay,
 * while IOException and FacebookConnectionException propagate.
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
 * Job to attend an event at facebook.
 */
public class AttendJob extends SocialJob {
    /**
     * delay for position data.
     */
    private static final int POSITION_WAIT_DELAY = 2500;

    /**
     * Event to attend for.
     */
    private final IPushEvent event;

    /**
     * Type of attendance.
     */
    private final byte attendType;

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
     *            event to attend
     * @param lAttendType
     *            attend type
     */
    public AttendJob(final SocialController sc, final IPushEvent lEvent,
            final byte lAttendType) {
        super(sc);
        event = lEvent;
        attendType = lAttendType;
        // May be null here; shouldProcessNow fills it in later.
        position = sc.getPushPluginController().getLatestRealPosition();
    }

    @Override
    public boolean shouldProcessNow(final SocialWorker worker,
            final SingleCPUThread procrastinator) {
        boolean ret;

        // The position is only re-read while missing, so once set it is kept for all retries.
        if (position == null) {
            position = socialController.getPushPluginController()
                    .getLatestRealPosition();
        }

        if (position == null) {
            // Returns false after re-queuing, so this pass skips the job rather than sending an
            // attend without coordinates.
            worker.addJobLater(this, POSITION_WAIT_DELAY);
            ret = false;
        } else {
            ret = super.shouldProcessNow(worker, procrastinator);
        }

        return ret;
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
            // The local contact must be a Login, since its access token and ID are passed to
            // attend.
            final Login fbBundle = (Login) socialController.getLocalFbContact();
            socialController.getSocialLayer().attend(event,
                    socialController.getPushPluginController().getUserName(),
                    attendType,
                    fbBundle.getAccessToken(),
                    fbBundle.getID(),
                    DefaultOptions.LANGUAGE_CODE,
                    position,
                    DefaultOptions.BRANDING,
                    socialController.fetchFacebookAppId());
        } catch (JSONException e) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[" + getClass().getSimpleName()
                        + "] JSONException when executing attend job " + this
                        + ": " + e.getMessage() + ". Rescheduled!");
            }

            // The same instance, with its captured position and attend type, is retried.
            facebookWorker.addJobLater(this, SocialClientConstants.JSON_EXCEPTION_RETRY_DELAY);
        }
    }

    @Override
    protected boolean needsUserId() {
        return true;
    }

    @Override
    public String toString() {
        // Uses the event headline, so the warning logged on a JSONException names the event.
        return getClass().getSimpleName() + ": " + event.getHeadline();
    }

    @Override
    public boolean needsFbConnection() {
        return true;
    }

    @Override
    public boolean needsAppId() {
        return true;
    }
}
