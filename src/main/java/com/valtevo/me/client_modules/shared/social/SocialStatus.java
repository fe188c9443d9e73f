/*
 * Holds the client's social state in plain fields: the last login type, the latest check-in/attend
 * info, a Facebook state byte and the fetched app id. Both byte fields start at 0. Elsewhere in
 * this package, SocialJobComment reads the fetched app id from here when it posts a comment.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

public class SocialStatus implements ISocialStatus {

	private byte lastLogin = 0;
	
	/**
	 * Starts as an empty instance, so getUserCheckinAttendInfo returns non-null until a caller
	 * passes null to setLatestCheckinAttendInfo.
	 */
	private CheckinAttendInfo latestCheckinAttendInfo = new CheckinAttendInfo();

	private byte facebookStatus = 0;

	private String fetchedAppId;

	
	
	public byte getLastLogin() {
		return lastLogin;
	}
	
	
	/**
	 * @param nuLastLogin
	 * @return true if the nu last login was different to the current one (i.e. a change was necessary)
	 */
	public boolean setLastLogin(byte nuLastLogin) {
		boolean changed = (lastLogin!=nuLastLogin);
		lastLogin = nuLastLogin;
		
		return changed;
	}


	public void setLatestCheckinAttendInfo(CheckinAttendInfo nuInfo) {
		latestCheckinAttendInfo = nuInfo;
	}
	public ICheckinAttendInfo getUserCheckinAttendInfo() {
		return latestCheckinAttendInfo;
	}

	public byte getFacebookState() {
		return facebookStatus;
	}

	
	public void setFacebookState(byte nuState) {
		facebookStatus = nuState;
	}

	public void setFetchedAppId(String fetchedAppId) {
		this.fetchedAppId = fetchedAppId;
	}
	public String getFetchedAppId() {
		return fetchedAppId;
	}
	public boolean hasFetchedAppId() {
		return !Utilities.isNullOrEmpty(fetchedAppId);
	}


}
