/*
 * Callbacks for result changes within a CoreChannel. They cover one changed result with a
 * change-type byte, a new result, a removed result, and bulk arrays to replace and remove. A
 * listener can also be detached.
 */
package com.valtevo.me.client_modules.shared.content_core;

public interface IResultListenerMultiplexer {
	public void handleResultChanged(CoreResult result, CoreChannel channel, byte changeType);
	
	public void handleBulkResultChange(CoreChannel channel, CoreResult[] toReplace, CoreResult[] toRemove);
	
	public void handleNewResult(CoreResult result, CoreChannel channel);
	
	public void handleResultRemoved(CoreChannel channel, CoreResult result);
	
	public void removeListener(Object listener);
}
