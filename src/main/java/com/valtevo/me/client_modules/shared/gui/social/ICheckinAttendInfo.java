package com.valtevo.me.client_modules.shared.gui.social;

/**
 * Holds information about checkins that were done against
 * a 3rd party service like facebook.
 * 
 */
public interface ICheckinAttendInfo {
	/**
	 * Place ID and name come from the third-party service where the checkin was done.
	 */
	public String getUserCheckinPlaceId();
	public String getUserCheckinPlaceName();
	public String getUserCheckinComment();
	public long getUserCheckinTimeStamp();
}
