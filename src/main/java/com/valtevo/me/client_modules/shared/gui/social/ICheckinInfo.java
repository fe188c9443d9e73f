/*
 * Entry in ISocialInfo.getFriendCheckins with user id, timestamp, comment and time zone id.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface ICheckinInfo {
	public String getUserId();
	
	public long getTimeStamp();
	
	public String getComment();
	
	public String getTimeZoneId();
}
