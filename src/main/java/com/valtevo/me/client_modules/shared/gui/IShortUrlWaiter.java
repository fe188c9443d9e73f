package com.valtevo.me.client_modules.shared.gui;

/**
 * Notified when a URL has been shortened.
 */
public interface IShortUrlWaiter {

	/**
	 * Here, react to the new URL.
	 * 
	 * @param url full url here
	 * @param shortUrl short version
	 */
	public void handleUrlShortened(String url, String shortUrl);
}
