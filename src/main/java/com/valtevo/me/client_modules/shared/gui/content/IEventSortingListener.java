/*
 * A single callback that receives the service container whose events were resorted.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IEventSortingListener {
	void handleResorting(IService container);
}
