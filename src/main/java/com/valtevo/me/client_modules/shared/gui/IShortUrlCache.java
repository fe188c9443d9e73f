package com.valtevo.me.client_modules.shared.gui;

/**
 * Cache of shortened URLs.
 */
public interface IShortUrlCache {

	/**
	 * Aborts a pending request of the waiter.
	 * 
	 * @param urlshorterCompletion the waiter whose request is aborted
	 */
	public void abortRequest(IShortUrlWaiter urlshorterCompletion);

	/**
	 * Returns a shortened url.
	 * 
	 * @param someUrl full-length absolute url
	 * @param urlGenerationCompletedListener notified when the short url is available
	 * @return the short url if known now, otherwise null
	 */
	public String getShortUrl(String someUrl, IShortUrlWaiter urlGenerationCompletedListener);
	
	/**
	 * Peeks the cache for any result for the shortened URL.
	 * 
	 * @param someUrl url to shorten
	 * @return short url if known, or null
	 */
	public String getCachedShortUrl(String someUrl);
}
