package com.valtevo.me.client_modules.shared.gui;

/**
 * Called back by IStringCache.getString when the string was not available at once.
 */
public interface IStringWaiter {

	/**
	 * Here, react to the new string.
	 * 
	 * @param sthId id requested earlier
	 * @param sth the loaded string
	 */	
	public void handleStringLoaded(int sthId, String sth);
}
