package com.valtevo.me.client_modules.shared;

/**
 * interface for elements' handlers which are responsible for controlling
 * the Service-Aware-Push + Garbage-Collect protocol
 * 
 *
 */
public interface IProtocol_SAP_PluginController {

	
	/**
	 * configures the elements services required to have the interface
	 * constraints ensured.
	 * 
	 * The capabilites of the services may only be ensured, when active,
	 * to ensure the capabilities' correct application, make sure to reset
	 * requested services when deactivating...
	 * 
	 * @param requiredServices the services the element would need
	 * @param serviceLevels the service levels the element would need
	 * @param activeContext indicates whether this call concerns a request when in active 
	 * content mode (true) or the context is about to deactivate (false).
	 */
	public void setRequiredServices(long[] requiredServices, byte[] serviceLevels, boolean activeContext);

	
	/**
	 * Registers one listener for every ID in fieldIDs. Its handleDashboardField receives the ID of
	 * whichever field changed, so one listener can serve several fields.
	 */
	public void addDashboardFieldListener(short[] fieldIDs, IDashboardFieldListener fieldListener);
	
	
}
