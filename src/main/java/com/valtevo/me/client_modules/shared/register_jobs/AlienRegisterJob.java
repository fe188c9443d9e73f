/*
 * Registers the device under an alien ID. It fetches a nonce and session ID, builds a GET query
 * for the internal register URL, and sends it through doRegister, which handles retries and reply
 * parsing.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;

/**
 * A simple registration job to register a device as an 'alien'.
 */
public class AlienRegisterJob extends ARegisterJob {

    private final String alienID;

    public AlienRegisterJob(String alienID) {
        this.alienID = alienID;
    }

    @Override public String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName) {
        // Element 0 is sent as hashedNonce and element 1 as sessionId. A null result ends the job
        // before any request.
        String[] noncesIds = nonceProvider.fetchHashedNonceAndSessionID();
        if (noncesIds == null) {
            return "Unable to establish connection.";
        }
        StringBuffer url = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_INTERN_REGISTER));
        url.append("?");
        // The same user name is sent under two keys, traxUser and traxUsername.
        url.append("traxUser").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("hashedNonce").append("=").append(noncesIds[0]).append("&");
        url.append("sessionId").append("=").append(noncesIds[1]).append("&");
        // The alien ID goes in the email parameter.
        url.append("email").append("=").append(Util.urlEncode(alienID)).append("&");
        url.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE).append("&");
        // The branding value takes the place of the country parameter that the preview-key job
        // sends.
        url.append("branding").append("=").append(DefaultOptions.BRANDING);
        return doRegister(httpRequestor, url.toString());
    }
}
