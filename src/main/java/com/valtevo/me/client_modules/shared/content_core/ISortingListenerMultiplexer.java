/*
 * Callbacks for a resorted channel, plus queries for whether listeners exist and a way to detach
 * one.
 */
package com.valtevo.me.client_modules.shared.content_core;

public interface ISortingListenerMultiplexer {
	public boolean hasListeners();
	public void removeListener(Object listener);
	
	public void handleResorting(CoreChannel channel);
}
