package com.valtevo.me.client_modules.shared;

import com.valtevo.trax.shared.content.personal.PersonalServices;

/**
 * Interface implemented by the plugin controller. Referred to by components in the stack 
 * to get a reference to the elements supported services' capabilities (implementing IProtocol_SAP_PluginController)
 * 
 *
 */
public interface IPluginController_SAP_Protocol {
	
	/**
	 * reinitializes the services available in the service-aware parts of
	 * the system (gui, services). Bear in mind that this method is within
	 * the interface intentionally, as components may want to reinitialize
	 * on a different service set than their upper service set.
	 * 
	 * @param services The new services. This may be an empty service list, but never null!
	 */
	public void setServices(PersonalServices services);

    /**
     * Set whether the content stack is synching. The plugin controller will forward this to
     * the gui, which will show a synching-indicator.
     * @param synchingState Whether a synch process is currently running.
     */
    void setSynchingContent(boolean synchingState);

    /**
     * Set whether the content stack is synching. The plugin controller will forward this to
     * the gui, which will show a synching-indicator.
     * @param controllerId The id of the controller whose status changed
     * @param synchingState Whether a synch process is currently running.
     */
    void setSynchingContent(long controllerId, boolean synchingState);

    /**
     * Add an event to the corresponding channel's event list. The channel is indicated by the
     * controller id.
     * @param controllerId The id of the plugin controller whose channel needs to be changed
     * @param valtevoMeEvent
     */
    public void postUserEvent(long controllerId, ClientUserEvent valtevoMeEvent);
    /**
     * Replace all events of the specified controller with a new set.
     * @param controllerId The id of the plugin controller whose channel needs to be changed
     * @param valtevoMeEvents
     */
    public void replaceEvents(long controllerId, ClientUserEvent[] valtevoMeEvents);
    
    /**
     * delete all events with a given channel and eventID
     * @param channelID The id of the plugin controller whose channel needs to be changed
     * @param eventID
     */
    public void deleteUserEvent(long channelID, String eventID);


    
}
