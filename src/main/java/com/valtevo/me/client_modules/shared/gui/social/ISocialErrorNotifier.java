package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialErrorNotifier {
	/**
	 * The codes are 1 to 3 but declared out of numeric order, and notifyError takes one of them.
	 */
	public static final byte FB_AUTHENTICATION_INVALID = 2;

	/**
	 * This error is probably a parse exception, a malformed url, some numeric conversion that was not
	 * right, or the like. This means, usually retrying won't help.
	 */
	public static final byte GENERAL_FAIL = 1;

	/**
	 * The user did not meet the required restriction regarding the event he was trying to attend.
	 */
	public static final byte TOO_FAR_AWAY = 3;

	/**
	 * 
	 * @param errType one of the codes from above
	 * @param msg may be null or empty, or may hold additional data
	 */
	public void notifyError(byte errType, String msg);
}
