/*
 * Comment from ISocialInfo.getComments; ISocialController maps it to a contact and profile URL.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface IEventComment {
	public String getFromID();
	
	public String getMessage();
	
	public long getTimeStamp();
}
