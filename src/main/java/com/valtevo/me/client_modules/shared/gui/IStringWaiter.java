package com.valtevo.me.client_modules.shared.gui;

/**
 * Called back by IStringCache.getString when the string was not available at once.
 */
public interface IStringWaiter {

	/**
	 * Here, react to the new string.
	 * 
	 * @param stringId id requested earlier
	 * @param loadedString the loaded string
	 */	
	public void handleStringLoaded(int stringId, String loadedString);
}
