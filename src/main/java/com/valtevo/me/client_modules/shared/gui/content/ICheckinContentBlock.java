/*
 * A content block for check-ins: the ability to check in and the current check-in status as byte
 * codes, a boolean for checking in right now, friends' check-ins and an overall count.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;

public interface ICheckinContentBlock extends IContentBlock {
	
	byte canCheckin();
	
	byte isCheckedIn();
	
	boolean canCheckinNow();

	ICheckinInfo[] getFriendCheckins();

	int getOverallCheckinCount();
}
