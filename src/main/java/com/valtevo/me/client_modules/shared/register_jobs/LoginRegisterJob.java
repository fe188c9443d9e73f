/*
 * Logs in to an existing account. It first checks the credentials locally, then fetches a nonce
 * and session ID. It posts the form-encoded parameters to the internal register URL. The retry
 * loop and JSON handling repeat doRegister's steps inline with a POST instead of doRegister's GET,
 * and the result is null on success or an error message.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

import java.io.IOException;

/**
 * A registration job to log in to an existing account.
 */
public class LoginRegisterJob extends ARegisterJob {

    private final String email;
    private final String password;
    
    public LoginRegisterJob(String email, String password) {
        this.email = email;
        this.password = password;
    }
    
    @Override
    public String execute(NonceProvider nonceProvider, IHttpRequestor requestor, String traxUserName) {
        String[] noncesIds;
        // Credentials are rejected without any network call if the email is null or shorter than
        // three characters, or if the password is null or empty.
        if (email == null || email.length() < 3 || password == null || password.length() < 1) {
            // Only the email is logged, never the password.
            CoreLog.e("Invalid login data: " + email);
            return "Invalid/missing login data";
        }
        String res;
        noncesIds = nonceProvider.fetchHashedNonceAndSessionID();
        if (noncesIds != null) {
            // The parameters go in a POST body, so the password stays out of URLs and their logs.
            StringBuffer postData = new StringBuffer();
            postData.append("traxUser").append("=").append(Util.urlEncode(traxUserName)).append("&");
            postData.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
            postData.append("hashedNonce").append("=").append(noncesIds[0]).append("&");
            postData.append("sessionId").append("=").append(noncesIds[1]).append("&");
            postData.append("email").append("=").append(Util.urlEncode(email)).append("&");
            postData.append("passwrd").append("=").append(Util.urlEncode(password)).append("&");
            postData.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE).append("&");
            // The login action flag is always sent with the fixed value shown.
            postData.append("loginaction").append("=").append("jaha");
            String[] response = null;
            // Up to four tries with waits of 0, 2000, 4000 and 6000 ms after failures. Only an
            // IOException triggers a retry.
            for (int i = 0; i < 4; i++) {
                try {
                    // The raw reply bytes are wrapped in a one-element array, so the joining step
                    // below works the same as in doRegister. Unlike doRegister, an empty reply is
                    // not treated as a failure and is not retried.
                    response = new String[] {new String(requestor.httpRequestRawPOST(StringProvider.instance()
                            .getURL(IStringProvider.URL_INTERN_REGISTER), postData.toString().getBytes()))};
                    break;
                } catch (IOException e) {
                    CoreLog.log(ILogger.WARNING, "[PushPluginController] registerLogin failed with IOException: " + e.getMessage());
                }
                try {
                    Thread.sleep(REGISTER_RETRY_SLEEP * i);
                } catch (InterruptedException e) {
                }
            }
            // The response is null only when all four tries threw an IOException.
            if (response == null) {
                res = "Connection problem";
            } else {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < response.length; j++) {
                    sb.append(response[j]);
                }
                try {
                    JSONObject jsonResponse = new JSONObject(sb.toString());
                    // Success gives null. Otherwise the server's resp-err text is returned.
                    if (jsonResponse.getBoolean("resp-succ")) {
                        res = null;
                    } else {
                        res = jsonResponse.getString("resp-err");
                    }
                } catch (JSONException e) {
                    // This parse-failure message differs from the one doRegister returns.
                    res = "Invalid server response (JSON failed)";
                }
            }
        } else {
            // This message is returned when no nonce or session ID could be fetched.
            res = "Unable to establish connection.";
        }
        return res;
    }

}
