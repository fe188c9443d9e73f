package com.valtevo.me.client_modules.shared.gui.input_form;

import com.valtevo.me.client_modules.shared.gui.social.IContact;

/**
 * Holds the logged-in contact plus which login type is active.
 */
public interface IInputFieldLogin extends IInputFormField {	
	public IContact getCurrentLogin();
	
	public byte getCurrentLoginType();
	
	/**
	 * Login types are plain bytes, like the LOGIN_* constants in ISocialController.
	 */
	public byte[] getAllowedLoginTypes();
	
	public void setLoginType(byte loginType);
	
	/**
	 * Some user data is important upon login (i.e. the user's current checkin), because
	 * when the checkin is recognized, it should be also checked in. However, this
	 * data might not be available upon login, but only a little while later. If the
	 * facebook login field in a banner has not succeeded in logging in, this could be
	 * called when the crucial data is surely all available.
	 */
	public void recheckLogin();
}
