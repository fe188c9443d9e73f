/*
 * Wraps a Service as a push event so that its details can be shown on a card. The event's ID is
 * derived from the service's ID, and its subscription ID is the service's own ID. The location and
 * timing members do nothing: there is no anchor, the distance is zero and the reception date is
 * zero. Delete and show-details give the shared no-op action, while execute and receive both give
 * the parent's execute action. The event is always persistent and never pinned.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.LocationAnchor;
import com.valtevo.me.shared.events.NoAction;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Renders information on a selected service to an EventCard.
 *
 */
public class ServiceEvent extends PushEvent {

    /**
     * Set once in the constructor to the service's ID with a fixed text suffix appended; both
     * getId and getID return it.
     */
    protected String    id;
    private Service     baseService;

    /**
     * Starts with an empty headline and body, and with a single extra sorting index equal to
     * Float.MIN_VALUE, which is the smallest positive float.
     */
    public ServiceEvent(Service correspondingService, AContentController ppc) {
        super(ppc);
        this.baseService = correspondingService;
        this.setPresentation(new EventPresentation("",""));
        this.id = baseService. getID() + "justneedstobedifferentfromincomingeventIDs.";
        this.setAdditionalSortingIndices(new float[]{Float.MIN_VALUE});
    }

    @Override
    public void adoptValues(ClientUserEvent src) {
        super.adoptValues(src);
    }
    
    @Override
    public String getId() {
        return id;
    }
    
    @Override
    public String getID() {
        return id;
    }

    /**
     * Does nothing, so getCurrentDistance keeps returning 0 whatever reference coordinate is
     * passed.
     */
    public void recomputeDistance(Coord ref) {
    }

    @Override
    public float getCurrentDistance() {
        return 0.0f;
    }

    /**
     * Execute and receive both resolve to the parent's execute action, yet getOnReceiveAction
     * below returns null.
     */
    @Override
    public Action getOnExecute() {
        return super.getOnExecuteAction();
    }

    @Override
    public Action getOnDelete() {
        return NoAction.noActionDummy;
    }

    @Override
    public Action getOnShowDetails() {
        return NoAction.noActionDummy;
    }

    @Override
    public Action getOnReceive() {
        return super.getOnExecuteAction();
    }

    /**
     * Has no anchor, and setAnchor ignores its argument, so this always returns null.
     */
    @Override
    public PointAnchor getAnchor() {
        return null;
    }

    @Override
    public long getReceptionDate() {
        return 0L;
    }

    @Override
    public Action getOnReceiveAction() {
        return null;
    }

    public void setAnchor(LocationAnchor anchor) {
        
    }

    @Override
    public boolean getPinned() {
        return false;
    }

	@Override
	public boolean isPersistent() {
		return true;
	}

	/**
	 * Links the event to the service it was built from, by returning that service's long ID.
	 */
	@Override
	public long getSubscriptionId() {
		return baseService.getID();
	}

}
