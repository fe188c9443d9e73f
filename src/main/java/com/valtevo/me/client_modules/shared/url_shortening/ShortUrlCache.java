/*
 * Caches short URLs keyed by the long URL, supplying ARequestCache's hooks for lookup, insertion,
 * fetching through the IUrlShortener given to init, and waiter notification. cachedShortURLs holds
 * the results and cachedShortURLHistory orders their keys from least to most recently used, both
 * guarded by the cachedShortURLs lock.
 */
package com.valtevo.me.client_modules.shared.url_shortening;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.gui.IShortUrlCache;
import com.valtevo.me.client_modules.shared.gui.IShortUrlWaiter;
import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ShortUrlCache extends ARequestCache
    implements IShortUrlCache {
  
  /**
   * Once more entries than this are stored, the least recently used one is evicted.
   */
  private static final int URL_CACHE_SIZE = 25;
  
  private static int globalListeners = 0;
  
  private Hashtable cachedShortURLs = new Hashtable();
  
  /**
   * Index 0 holds the least recently used key; lookups and insertions append at the end.
   */
  private Vector cachedShortURLHistory = new Vector();
  
  public void init(IUrlShortener urlShortener, SingleCPUThread threadExecutor) {
    super.init(urlShortener, threadExecutor);
  }
  
  /** @see IShortUrlCache#getShortUrl(String, IShortUrlWaiter) */
  @Override
  public String getShortUrl(String longUrl, IShortUrlWaiter waiter) {
    return (String) super.getData(longUrl, waiter);
  }
  
  /** @see com.valtevo.me.client_modules.shared.gui.IShortUrlCache#getCachedShortUrl(java.lang.String) */
  @Override
  public String getCachedShortUrl(String longUrl) {
    return (String) super.getCachedData(longUrl);
  }
  
  /** @see ARequestCache#getFromCache(java.lang.Object) */
  @Override
  protected Object getFromCache(Object request) {
    synchronized (cachedShortURLs) {
      if (cachedShortURLs.containsKey(request)) {
        if (CoreLog.canLogV()) {
          CoreLog.v("[LocationStringCache] direct cache hit!");
        }
        // remove the current entry and place it at the end of
        // the most recent objects list
        for (int i = cachedShortURLHistory.size() - 1; i >= 0; i--) {
          if (cachedShortURLHistory.get(i).equals(request)) {
            cachedShortURLHistory.remove(i);
            break;
          }
        }
        
        cachedShortURLHistory.add(request);
        return (String) cachedShortURLs.get(request);
      }
      return null;
    }
  }
  
  /** trims down the cache a bit if the URL_CACHE_SIZE is exceeded */
  private void trimCashIfNecessary() {
    synchronized (cachedShortURLs) {
      if (cachedShortURLs.size() > URL_CACHE_SIZE) {
        // Each call removes only the oldest entry: a 26th insertion evicts history[0] and leaves
        // 25.
        cachedShortURLs.remove(cachedShortURLHistory.elementAt(0));
        cachedShortURLHistory.remove(0);
      }
    }
  }
  
  /** @see ARequestCache#addToCache(java.lang.Object, java.lang.Object) */
  @Override
  public void addToCache(Object request, Object result) {
    // A null result, which the shortener may return, is not cached, so a later request pulls
    // again.
    if (result != null) {
      synchronized (cachedShortURLs) {
        cachedShortURLs.put(request, result);
        cachedShortURLHistory.add(request);
        trimCashIfNecessary();
      }
    }
  }
  
  @Override
  public void abortRequest(IShortUrlWaiter shortUrlWaiter) {
    super.abortRequest(shortUrlWaiter);
  }
  
  /** @see com.valtevo.me.client_modules.shared.request_cache.ARequestCache#pullData(java.lang.Object) */
  @Override
  public Object pullData(Object request) throws IOException {
    // Requires init to have stored an IUrlShortener as the requestor; an IOException from the
    // shortener propagates to the caller.
    String ret = ((IUrlShortener) requestor).getShortenedURL((String) request);
    
    if (CoreLog.canLogV()) CoreLog.v("[ShortUrlCache] pulled " + ret + " for " + request);
    
    return ret;
  }
  
  /** @see ARequestCache#notifyWaiter(java.lang.Object, java.lang.Object, java.lang.Object) */
  @Override
  public void notifyWaiter(Object waiter, Object request, Object result) {
    ((IShortUrlWaiter) waiter).handleUrlShortened((String) request, (String) result);
  }
  
  /** @see ARequestCache#waiterRemoved(java.lang.Object) */
  @Override
  protected void waiterRemoved(Object abortedWaiter) {
    // nothing to clean up when a waiter is aborted
  }
  
}
