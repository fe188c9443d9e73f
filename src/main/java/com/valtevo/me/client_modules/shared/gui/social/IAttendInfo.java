/*
 * Entry in ISocialInfo.getFriendAttends: user id, attend type byte and comment.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface IAttendInfo {
	public String getUserId();
	
	public byte getAttendType();
	
	public String getComment();
}
