/*
 * Adds a preview code to the user's existing credits. It fetches a nonce, builds a GET query that
 * carries the code, a name, the user name, the hashed nonce and the locale, and sends it through
 * doRegister. It then makes the shop controller reload its categories, and the result string from
 * doRegister is returned unchanged.
 */
package com.valtevo.me.client_modules.shared.register_jobs;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.NonceProvider;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;

/**
 * A registration job to add a preview code to the existing credits.
 */
public class AddPreviewKeyJob extends ARegisterJob {

    private final String previewCode;
    private final String name;

    /**
     * The listener may be null. It is only stored here for later callers to read.
     */
    public AddPreviewKeyJob(String name, String previewCode, IRegistrationListener optionalListener) {
        this.name = name;
        this.previewCode = previewCode;
        setListener(optionalListener);
    }

    @Override public String execute(NonceProvider nonceProvider, IHttpRequestor httpRequestor, String traxUserName) {
        // Index 0 holds the hashed nonce and is sent below. This job does not send the session ID
        // at index 1.
        String[] noncesIds = nonceProvider.fetchHashedNonceAndSessionID();
        // If no nonce is available, the job fails early without any network request.
        if (noncesIds == null) {
            return "Unable to establish connection.";
        }
        StringBuffer url = new StringBuffer(StringProvider.instance().getURL((byte) 48));
        url.append("?");
        // Free-text values are URL-encoded. The nonce and the locale codes are appended as they
        // are.
        url.append("code").append("=").append(Util.urlEncode(previewCode)).append("&");
        url.append("name").append("=").append(Util.urlEncode(name)).append("&");
        url.append("traxUsername").append("=").append(Util.urlEncode(traxUserName)).append("&");
        url.append("hashedNonce").append("=").append(noncesIds[0]).append("&");
        url.append("language").append("=").append(DefaultOptions.LANGUAGE_CODE).append("&");
        url.append("country").append("=").append(DefaultOptions.COUNTRY_CODE);
        String ret = doRegister(httpRequestor, url.toString());
        // The shop refresh runs after every attempt, whether doRegister reported success or an
        // error.
        IShopController sc = PushPluginController.instance().getShopController();
        sc.forceUpdate(sc.getCategories(true));
        return ret;
    }

    @Override
    public String toString() {
        // doRegister logs this text when it cannot parse the JSON reply, so the log line includes
        // the preview code.
        return "AddPreviewKeyJob (" + this.name + ", " + this.previewCode + ")";
    }
}
