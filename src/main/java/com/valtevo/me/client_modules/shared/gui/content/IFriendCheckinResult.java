/*
 * A push event for one friend's check-in: the user's ID, name and icon, the place's ID and name,
 * and a check-in timestamp.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IFriendCheckinResult extends IPushEvent {

	String getUserId();

	String getUserName();

	String getUserIcon();
	
	String getCheckinPlaceId();

	String getCheckinPlaceName();
	
	long getCheckinTimeStamp();
}
