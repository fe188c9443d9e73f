/*
 * Posts content to the Facebook wall through the Graph API feed URL. The content source is read
 * when the job is processed: its non-empty fields become a form-encoded body, which is POSTed with
 * the local login's access token in the query string. A JSON reply carrying an error key is
 * reported to the controller as an authentication error. An HTTP error is passed to the social
 * layer and rethrown, while a reply that cannot be parsed is only logged. `run()` lets the job be
 * handed around as a `Runnable`, and running it only queues the job with the controller.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.social_connect.SocialLayer;
import com.valtevo.me.shared.facebook.FacebookConnectionException;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * Posts some data to the Facebook Wall.
 */
public class FacebookPostToWallJob extends SocialJob implements Runnable {
    /**
     * The source is asked both whether the job may run and, inside doProcess, for every post
     * field, so the post carries the values it returns at processing time rather than at
     * construction.
     */
    private final IFacebookWallContentSource source;

    /**
     * Creates a new job that posts something to the Facebook wall.
     * 
     * @param socialController
     *            the {@link SocialController} that handles this job.
     * @param dataSource
     *            the {@link IFacebookWallContentSource} that provides the
     *            relevant data for the post.
     */
    public FacebookPostToWallJob(SocialController socialController,
            IFacebookWallContentSource dataSource) {
        super(socialController);
        source = dataSource;
    }

    @Override
    public void doProcess(SocialWorker facebookWorker,
            IHttpRequestor httpRequestor) throws IOException,
            FacebookConnectionException {

        // The access token travels in the query string; the request body built below carries only
        // the post fields.
        final String url = SocialClientConstants.POST_TO_WALL_URL
                + ((Login) socialController.getLocalFbContact())
                        .getAccessToken();

        // The order of the append calls fixes the parameter order in the body. Null or empty
        // fields are dropped, so a source with only a message and a name yields
        // "message=<encoded>&name=<encoded>".
        final StringBuffer postData = new StringBuffer();
        append(postData, source.getMessage(),
                "message");

        append(postData, source.getPictureUrl(),
                "picture");
        append(postData, source.getName(), "name");
        append(postData, source.getLink(), "link");
        append(postData, source.getLinkDescription(),
                "description");

        append(postData, source.getLinkCaption(),
                "caption");

        if (CoreLog.canLogV()) {
            // the access token is left out of the log
            CoreLog.v("[FacebookPostToWallJob] attempting to post "
                    + "to url: " + SocialClientConstants.POST_TO_WALL_URL
                    + "...");
        }

        // The full post body is logged here, unlike the URL above, since the body holds no token.
        if (CoreLog.canLogV()) {
            CoreLog.v("[FacebookPostToWallJob] ... with data: "
                    + postData);
        }

        byte[] responseArray = null;
        try {
            // The body is turned into bytes with the platform default charset of
            // `String.getBytes()`.
            responseArray = httpRequestor.httpRequestRawPOST(url,
                    postData.toString().getBytes());
        }
        catch (HttpResponseException fne) {
            // Rethrowing after the analysis lets the HTTP failure still leave doProcess and reach
            // the worker that called it.
            SocialLayer.analyzeHttpException(fne);
            throw fne;
        }

        final String response = new String(responseArray);
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(response);
            // Any reply with an error key, whatever its type, is treated as an authentication
            // error, and doProcess then returns normally.
            if (responseJSON
                    .has(SocialClientConstants.JSON.FB_ERROR_KEY)) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[FacebookConnectionTestJob] error response with type: "
                            + responseJSON
                                    .optString(
                                            SocialClientConstants.JSON.FB_ERROR_TYPE_KEY,
                                            "unknown"));
                    CoreLog.v("[FacebookConnectionTestJob] "
                            + "... and message: "
                            + responseJSON
                            .optString(
                                    SocialClientConstants.JSON.FB_ERROR_MESSAGE_KEY,
                                    "none"));
                }
                socialController.fbAuthenticationErrorOccurred(this);
            }
            else {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[FacebookPostToWallJob] "
                            + "post successfull :)");
                }
            }
        }
        catch (JSONException e) {
            // A reply that is not valid JSON is only logged: the controller is not notified and
            // the job is not requeued.
            if (CoreLog.canLogW()) {
                CoreLog.w("[FacebookConnectionTestJob] JSONexception "
                                + "when wallposting: " + e
                                + ". Crap.");
            }
        }
    }

    /**
     * Builds the body one parameter at a time. Keys are appended as given and only values are
     * URL-encoded. A '&' is added only when the buffer is non-empty and does not already end in
     * one. For example, appending key "link" to "message=Hi" gives "message=Hi&link=<encoded>",
     * while appending to an empty buffer adds no leading separator.
     */
    private void append(StringBuffer postData, String data,
            String key) {
        final boolean dataEmpty = ((data == null) || data.equals(""));
        if (dataEmpty) {
            // Ignore data that is null or an empty string!
            return;
        }
        // separate parameters with a '&'
        if ((postData.length() > 0)
                && (postData.charAt(postData.length() - 1) != '&')) {
            postData.append('&');
        }
        postData.append(key).append('=')
                .append(Util.urlEncode(data));
    }

    @Override
    protected boolean readyForProcessing() {
        // Readiness is decided entirely by the content source each time it is asked.
        return source.shouldExecuteNow();
    }

    /**
     * Running this only schedules the job with the controller; the post itself happens later in
     * doProcess.
     */
    @Override
    public void run() {
        // a convenience function, simply put this job into the worker
        socialController.scheduleMe(this);
    }

    /**
     * Unlike the connection test, this job depends on an established Facebook connection.
     */
    @Override
    public boolean needsFbConnection() {
        // connection required, obviously
        return true;
    }

    @Override
    public boolean needsAppId() {
        return false;
    }
}
