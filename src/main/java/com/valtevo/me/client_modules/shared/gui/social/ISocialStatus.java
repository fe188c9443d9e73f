package com.valtevo.me.client_modules.shared.gui.social;

/**
 * This interface holds the social state of the whole client.
 * 
 */
public interface ISocialStatus {
	/**
	 * Only 0 and 2 are declared and 1 is not, so compare against the named constants rather than a
	 * range.
	 */
	public static final byte FACEBOOK_INVALID_ACCESS_TOKEN = 0;
	public static final byte FACEBOOK_ONLINE = 2;
	
	/**
	 * Get the login information that is needed to do a checkin. If this is null the
	 * user is not logged in to facebook.
	 * @return Information about the user, the checkin and the checkin service
	 */
	public ICheckinAttendInfo getUserCheckinAttendInfo();
	
	public byte getLastLogin();
	
	/**
	 * Determines whether a user is still logged in to facebook.
	 * @return One of the FB states available from this class.
	 */
	public byte getFacebookState();
}
