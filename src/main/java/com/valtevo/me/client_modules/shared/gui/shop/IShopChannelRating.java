/*
 * Read-only rating entry returned by IShopChannel's getComments and getLocalComment methods.
 */
package com.valtevo.me.client_modules.shared.gui.shop;

public interface IShopChannelRating {
	public String getCommenterName();
	public byte getRating();
	public String getComment();
	public long getTimeStamp();
	public long getID();
}
