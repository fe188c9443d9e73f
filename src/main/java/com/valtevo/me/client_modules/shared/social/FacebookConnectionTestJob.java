package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * This job tests the connection to facebook. If the connection is ok and the
 * token works, the name and id of the logged in is set to be displayed in the
 * app. It will then also notify listeners that state changed to connected. If
 * the test fails, not-connected is set.<br/>
 * An HttpResponseException is not rethrown; it is treated as an
 * authentication error instead.
 */
public class FacebookConnectionTestJob extends SocialJob {

    public FacebookConnectionTestJob(SocialController fbController) {
        super(fbController);
    }

    @Override
    protected boolean readyForProcessing() {
        // its always ready, no restrictions
        return true;
    }

    @Override
    public void doProcess(SocialWorker facebookWorker,
            IHttpRequestor httpRequestor) throws IOException {
        // The cast assumes the local contact is a Login; any other Contact type fails here, before
        // any request is sent.
        final String at = ((Login) socialController.getLocalFbContact())
                .getAccessToken();
        // CONNECTION_TEST_URL ends with "access_token=", so the token must come last. It is
        // URL-encoded only when DefaultOptions.URL_ENCODE_ACCESS_TOKEN is set.
        final String url = SocialClientConstants.CONNECTION_TEST_URL
                + ((DefaultOptions.URL_ENCODE_ACCESS_TOKEN) ? Util
                        .urlEncode(at) : at);

        String[] responseArray = null;
        try {
            // An HTTP error status counts as a rejected token. The controller is told of an auth
            // error and the job returns without an exception.
            responseArray = httpRequestor.httpRequestGET(url);
        }
        catch (HttpResponseException e) {
            socialController.fbAuthenticationErrorOccurred(this);
            return;
        }
        // Only a null or empty reply throws, which the message marks as rescheduled; unlike the
        // other failures it reports no auth error.
        if ((responseArray == null) || (responseArray.length < 1)) {
            throw new IOException("[FacebookConnectionTestJob]"
                    + " Empty response! Rescheduled.");
        }

        // join the response lines into one string
        String response = responseArray[0];
        // Lines are joined without separators, e.g. {"{\"id\":", "\"1\"}"} becomes {"id":"1"}.
        final int responseLines = responseArray.length;
        if (responseLines > 1) {
            final StringBuffer buffer = new StringBuffer(responseArray[0]);
            for (int i = 1; i < responseLines; i++) {
                buffer.append(responseArray[i]);
            }
            response = buffer.toString();
        }

        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(response);
            // Any reply holding the error key counts as an auth error; its type and message are
            // only logged.
            if (responseJSON.has(SocialClientConstants.JSON.FB_ERROR_KEY)) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[FacebookConnectionTestJob] error response with type: "
                            + responseJSON.optString(
                                    SocialClientConstants.JSON.FB_ERROR_TYPE_KEY, "unknown"));
                    CoreLog.v("[FacebookConnectionTestJob] "
                                    + "... and message: "
                                    + responseJSON.optString(
                                            SocialClientConstants.JSON.FB_ERROR_MESSAGE_KEY, "none"));
                }
                socialController.fbAuthenticationErrorOccurred(this);
            }
            else {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[FacebookConnectionTestJob] "
                            + "connection test successful, response: "
                            + responseJSON);
                }
                // Missing fields are passed on as null rather than failing the test.
                socialController.setFBUser(
                        responseJSON.optString(SocialClientConstants.JSON.FB_ID, null),
                        responseJSON.optString(SocialClientConstants.JSON.FB_NAME, null),
                        responseJSON.optString(SocialClientConstants.JSON.FB_PICTURE, null));

                socialController
                        .notifyFacebookState(ISocialStatus.FACEBOOK_ONLINE);
            }
        }
        catch (JSONException e) {
            // A reply that is not a JSON object is also treated as not connected.
            if (CoreLog.canLogE()) {
                CoreLog.e("[FacebookConnectionTestJob] JSONexception: "
                                + e + ". Guess: Not connected to FB.");
            }
            socialController.fbAuthenticationErrorOccurred(this);
        }
    }

    /**
     * Only logs; the connection state is left unchanged.
     */
    @Override
    protected void tooManyTrials(SocialWorker worker) {
        CoreLog.w("[FacebookConnectionTestJob]"
                + " too may trials. Aborted.");
    }

    @Override
    public boolean needsFbConnection() {
        // the connection status is determined by this test, so it must not be
        // checked here
        return false;
    }

    @Override
    public boolean needsAppId() {
        return false;
    }
}
