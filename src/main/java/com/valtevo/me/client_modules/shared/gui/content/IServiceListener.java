/*
 * Callbacks for a service being added, changed, replaced by a new service, or deleted.
 */
package com.valtevo.me.client_modules.shared.gui.content;

public interface IServiceListener {
	public void handleNewService(IService eService);
	public void handleServiceChanged(IService eService);

	public void handleServiceReplaced(IService eService, IService eNewService);
	public void handleServiceDeleted(IService eService);
}
