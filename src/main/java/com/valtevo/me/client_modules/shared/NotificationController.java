package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.SignalAction;

/**
 * This class is responsible for controlling whether a {@link PushEvent} should create an
 * attention-drawing notification. Notifications are singular synchronous events, that should not
 * occur too often as given by the {@link NotificationController#RECOVERY_MILLIS}  - extremely
 * urgent notifications (urgency=5) are accepted independent of this restriction.
 * 
 *
 */
public class NotificationController {
    


    //the least and last notification level generating a notification. 3, 2, 1, 0 => synched, dialog, slide, non-active
    private byte lastNotificationLevel = 0;
    //the last system time a notification was processed
    private long lastNotificationTimeStamp = 0L;
    //the minimum delay between two alerts, except on urgent signals 
    private static final int RECOVERY_MILLIS = 5000;
    
    
    private ValtevoMeContentController contentController;
    
    
    public NotificationController (ValtevoMeContentController contentController) {
        this.contentController = contentController;
    }
    
    /**
     * Determine which is maximal alert allowance the given event is permitted to generate.
     * 
     * @param toNotify
     * @return the curreht maximum permissibility for the given event. <br>
     * In unequivocal cases, 
     * 0 => non-active (silence or just gui update),
     * 1 => slide (the least acute alert type),
     * 2 => dialog,
     * 3 => synched (aka "alarm") 
     */
    public byte getMaximumAlertAllowance(PushEvent toNotify) {

        
    	byte toReturn = 0;

    	IService containerService;
    	
    	// A read event never alerts, whatever its urgency.
    	if (toNotify.getRead()) {
    	    return 0;
    	}
    	
        if ((containerService = (IService)contentController.getChannelToIDobject(toNotify.getSubscriptionIDobject())) == null) {
            return 0;
        }
        
        //determine the root of the service
        while (containerService.getBundle() != null) {
            // The alert permission comes from the outermost bundle's service state, not from the
            // event's own service.
            containerService = containerService.getBundle(); 
        }
        
        //now, determine the urgency level of the event's onReceiveAction
        SignalAction ac = extractSignalAction(toNotify.getOnReceiveAction());
        if (ac == null) {
            return toReturn;
        }

    	//is it a super-urgent ("alarm") event?
        if (ac.getUrgency() == PBConstants.URGENCY_INCOMING_CALL) {
            // Returns before the duplicate and recovery checks and records nothing. This urgency is
            // therefore never throttled and never delays later alerts.
            return IPluginController.ALERT_RING;
        }
    	
    	//is the event duplicate?
        if (contentController.wasAlreadyNotified(toNotify)) {
        	return toReturn;
        }
    	
        //get the service's state
    	byte serviceState = containerService.getServiceState(); 

    	//decode the implied maximum alert permission
    	byte maxAlertPermission = (byte)(serviceState - 1);

    	// The service state maps to one level lower: state 3 allows 2 (dialog), and state 1 allows
    	// 0.
    	long sysMillis = System.currentTimeMillis();

    	//has there been a recent alert?
    	if (maxAlertPermission <= this.lastNotificationLevel && sysMillis <= this.lastNotificationTimeStamp + RECOVERY_MILLIS) {
    		// Dropped only if the level is no higher than the last one and falls within 5000 ms.
    		// After a level-2 alert at t=0, another level 2 is dropped up to t=5000 and allowed at
    		// t=5001. A level 3 passes at once.
    		return toReturn;
    	}
    	

    	// Only alerts that pass are recorded, so suppressed events do not extend the recovery
    	// window.
    	this.lastNotificationLevel = maxAlertPermission;
    	this.lastNotificationTimeStamp = sysMillis;
    	
    	toReturn = maxAlertPermission;
    	return toReturn;
    }
    
    /**
     * extracts the signal action from a possible actionList
     * @param action the action to extract the signal action from
     * 
     * @return the signal action if found, or <code>null</code> if not available
     */
    private SignalAction extractSignalAction(Action action) {
        if (action == null) {
            return null;
        } else if (action.getActionType() == PBConstants.ACTION_SIGNAL) {
            return (SignalAction)action;
        } else if (action.getActionType() == PBConstants.ACTION_LIST) {
            // For an action list, the first contained signal action supplies the urgency.
            return (SignalAction)((ActionList)action).getFirstAction(PBConstants.ACTION_SIGNAL);
        } else {
            return null;
        }
    }
    
    
}
