/*
 * Base for registration jobs. Each subclass builds its request in execute. AddPreviewKeyJob and
 * AlienRegisterJob pass a GET URL to doRegister, which retries the request, parses the JSON reply
 * and turns it into a result string. A null result means the server reported success, and any
 * other value is a message for the user.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * An abstract class to manage registration jobs.
 */
public abstract class ARegisterJob {
    protected IRegistrationListener listener;

    /**
     * Milliseconds per retry step. The wait after a failed try is this value times the try index,
     * so the four tries wait 0, 2000, 4000 and 6000 ms.
     */
    protected static final int REGISTER_RETRY_SLEEP = 2000;

    protected String doRegister(IHttpRequestor httpRequestor, String url) {
        String[] response = null;
        // Allows up to four tries. A non-empty reply breaks out before the sleep, so a success
        // never waits.
        for (int i = 0; i < 4; i++) {
            try {
                response = httpRequestor.httpRequestGET(url);
                // An empty reply becomes an IOException, so it is logged and retried like a
                // network failure.
                if (response == null || response.length < 1) {
                    throw new IOException("Empty response!");
                }
                break;
            } catch (IOException e) {
                CoreLog.log(ILogger.WARNING, "[PushPluginController] registerLogin failed with IOException: " + e
                        .getMessage());
            }
            try {
                Thread.sleep(REGISTER_RETRY_SLEEP * i);
            } catch (InterruptedException e) {
            }
        }
        String res;
        // A missing or empty reply here means all four tries failed.
        if (response == null || response.length < 1) {
            res = "Connection problem";
        } else {
            StringBuffer sb = new StringBuffer();
            // Reply lines are joined with no separator and then parsed as a single JSON object.
            for (int i = 0; i < response.length; i++) {
                sb.append(response[i]);
            }
            try {
                JSONObject jsonResponse = new JSONObject(sb.toString());
                // Success gives null. Otherwise the server's resp-err text becomes the result.
                if (jsonResponse.getBoolean("resp-succ")) {
                    res = null;
                } else {
                    res = jsonResponse.getString("resp-err");
                }
            } catch (JSONException e) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ARegisterJob] JSON exception for register job: " + this);
                }
                // Any JSON parse failure is mapped to this fixed message instead of being passed
                // on.
                res = "The preview code was not accepted. Please try again.";
            }
        }
        return res;
    }

    /**
     * In the shown subclasses, execute returns null on success or a user-facing error message.
     */
    public abstract String execute(NonceProvider nonceProvider,
            IHttpRequestor httpRequestor,
            String traxUserName);

    public void setListener(IRegistrationListener listener) {
        this.listener = listener;
    }

    public IRegistrationListener getListener() {
        return listener;
    }
}
