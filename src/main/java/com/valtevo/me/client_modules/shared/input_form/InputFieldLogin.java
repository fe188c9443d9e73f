/*
 * Ties a login field of an input form to one of the user's logins held by the social controller.
 * The JSON definition may restrict which login types are allowed. setLoginType checks a requested
 * type against that list and then fetches the matching login object from the controller. The
 * chosen login supplies id, name, access token and type to the post-key wildcards, and isComplete
 * judges it by the rules of its type.
 */
package com.valtevo.me.client_modules.shared.input_form;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLogin;
import com.valtevo.me.client_modules.shared.gui.social.IContact;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.client_modules.shared.social.Login;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;

/**
 * This class holds details about a login-field delivered with an input-form
 * controlled by the push-plugin.
 *
 * @see InputForm
 */
public class InputFieldLogin extends AInputField implements IInputFieldLogin {

    /**
     * This array is used to encode the possible types of logins.
     * It contains a list with all allowed login-types of this
     * field at the moment.
     */
    private byte[] allowedLoginTypes;

    /**
     * Placeholder login built with an empty first argument and type -1, used until setLoginType
     * succeeds for the first time.
     */
    private Login login = new Login("", (byte) -1);
    /**
     * Stays 0 until a valid type is set; recheckLogin reuses it.
     */
    private byte loginType;

    public InputFieldLogin(JSONObject jsonDefinition) throws JSONException {
        super(jsonDefinition);
    }

    @Override
    protected String getPostValue(int i) {
        // Indices outside 0 to 3 post an empty string; only the name is URL-encoded, the other
        // values are appended as returned. For example a post-key "u=$0&t=$3" yields the login id
        // and the type number.
        String postValue = "";
        switch (i) {
            case 0:
                postValue = login.getID();
                break;
            case 1:
                postValue = Util.urlEncode(login.getName());
                break;
            case 2:
                postValue = login.getAccessToken();
                break;
            case 3:
                postValue = ""+loginType;
                break;
            default:
                break;
        }
        return postValue;
    }

    @Override
    protected void interpretFieldSpecificFields(JSONObject jsonDefinition) throws JSONException {
        // Reset first, so a definition without "al_logis" leaves the list null, which setLoginType
        // treats as allowing every type.
        allowedLoginTypes = null;
        if (jsonDefinition.has("al_logis")) {
            JSONArray jsonArray = jsonDefinition.getJSONArray("al_logis");
            int l = jsonArray.length();
            allowedLoginTypes = new byte[l];
            for (int i = l -1; i >= 0; i--) {
                // Each entry is cast to byte, so values outside -128 to 127 wrap around.
                allowedLoginTypes[i] = (byte) jsonArray.getInt(i);
            }
        }
    }

    @Override
    public boolean isComplete() {
        IPluginController ppc = PushPluginController.instance();

        boolean correctLogin;
        // Facebook needs a non-empty id and access token, a non-null name and the controller's
        // Facebook state online; any other type only needs a non-null id and name.
        if (loginType == ISocialController.LOGIN_FACEBOOK) {
            // Check FB-login:
            correctLogin = login.getID() != null && login.getID().length() > 0
                    && login.getName() != null
                    && login.getAccessToken() != null
                    && login.getAccessToken().length() > 0
                    && ppc.getSocialController().getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE;
        } else {
            // Check probably Valtevo login:
            correctLogin = login.getID() != null && login.getName() != null;
        }
        return correctLogin;
    }

    @Override
    public byte getFieldType() {
        return 5;
    }

    @Override
    public byte[] getAllowedLoginTypes() {
        return allowedLoginTypes;
    }

    @Override
	public void recheckLogin() {
		// Re-runs the allowed-type check and fetches the login for the current type again, so a
		// login that changed in the social controller is picked up.
		setLoginType(loginType);
	}
    
	@Override
    public void setLoginType(byte loginType) {
        // Check if the given login-type is allowed for this field:
        boolean found = allowedLoginTypes == null; // Any type is allowed when no types are specified.
        // With a null list, found starts true and the loop condition stops before the array length
        // is read.
        for (int i = 0; !found && i < allowedLoginTypes.length; i++) {
            if (loginType == allowedLoginTypes[i]) {
                found = true;
            }
        }

        // A rejected type leaves both the login and the current type unchanged.
        if (!found) {
            if (CoreLog.canLogW()) {
                CoreLog.w("[InputFieldLogin] invalid login-type: "+loginType+". aborted.");
            }
        } else {
            // Get associated login:
            SocialController sc = (SocialController) ((PushPluginController)
                                    PushPluginController.instance()).getSocialController();
            // Set this field's login to the relevant login:
            this.loginType = loginType;
            if (loginType == ISocialController.LOGIN_FACEBOOK) {
                login = (Login) sc.getLocalFbContact();
            } else {
                login = sc.getValtevoLogin();
            }
        }
    }

    @Override
    public IContact getCurrentLogin() {
        return login;
    }

    @Override
    public byte getCurrentLoginType() {
        return loginType;
    }
}
