/*
 * Flags a comment on a push event as spam through the social layer. The event, the comment id and
 * a position are fixed when the job is built. The login's access token and ID, the user name and
 * the language code are read when the job runs. A JSONException from the social layer makes the
 * job requeue itself on the worker after `JSON_EXCEPTION_RETRY_DELAY`, while other exceptions
 * leave doProcess. The job is always ready and has no pre-execution step.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

public class MarkCommentAsSpamJob extends SocialJob {
    private final IPushEvent event;
    private final String commentID;
    /**
     * Not final because the constructor replaces a missing position with a default one.
     */
    private Coord coord;

    public MarkCommentAsSpamJob(SocialController fbController,
            IPushEvent eventIn, String commentIDIn) {
        super(fbController);

        event = eventIn;
        commentID = commentIDIn;
        // The position is taken once, at construction, so a retried job still sends the position
        // from when it was created.
        coord = fbController.getPushPluginController()
                        .getLatestPosition();

        // fall back to a default coordinate if no position is known
        if (coord == null) {
            coord = new Coord();
        }
    }

    @Override
    protected boolean readyForProcessing() {
        return true;
    }

    @Override
    public void preExecute() {
        // irrelevant!
    }

    @Override
    public void undoPreExecution() {
        // nothing to undo, preExecute does nothing
    }

    @Override
    public void doProcess(SocialWorker facebookWorker,
            IHttpRequestor httpRequestor) throws IOException,
            FacebookConnectionException {
        try {

            // The login is read at processing time, so a retry uses whatever access token is
            // current then.
            final Login loginFB = (Login) socialController
                        .getLocalFbContact();

            socialController
                        .getSocialLayer()
                        .markCommentAsSpam(
                                event,
                                commentID,
                                socialController
                                        .getPushPluginController()
                                        .getUserName(),
                                loginFB.getAccessToken(),
                                loginFB.getID(),
                                DefaultOptions.LANGUAGE_CODE, coord);
        }
        catch (JSONException e) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[FacebookLikeJob] JSONException when"
                                + " executing like job " + this
                                + ": " + e.getMessage()
                                + ". Rescheduled!");
            }
            // The same instance is put back on the worker with the retry delay (5000), so the
            // request is repeated with identical event, comment id and position.
            facebookWorker.addJobLater(this, SocialClientConstants.JSON_EXCEPTION_RETRY_DELAY);
        }
    }

    @Override
    public String toString() {
        // Used in the warning above to identify the job by event headline and comment id.
        return "MarkAsCommentJob: " + event.getHeadline() + ", "
                + commentID;
    }

    @Override
    public boolean needsAppId() {
        return false;
    }

}
