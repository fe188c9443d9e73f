/*
 * Extends UserEvent with a trigger distance in meters that is part of the deep hash, so changing
 * it changes the event's hash.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.UserEvent;

import java.util.Date;

public class ClientUserEvent extends UserEvent {
    /**
     * Stays -1 until a setter call; the no-argument and full constructors both leave it at -1.
     */
    private int triggerDistanceMeters = -1;

    public ClientUserEvent() {
    }

    public ClientUserEvent(final String itemId, final boolean easterEgg, final Action onReceive,
                           final Action onShowDetails, final Action onExecute,
                           final Action onDelete, final Date lifeTimeEnd,
                           final EventPresentation presentation, final PointAnchor anchor) {
        super(itemId, easterEgg, onReceive, onShowDetails, onExecute, onDelete, lifeTimeEnd, presentation, anchor);
    }

    public int getTriggerDistanceMeters() {
        return triggerDistanceMeters;
    }

    public void setTriggerDistanceMeters(final int triggerDistanceMeters) {
        this.triggerDistanceMeters = triggerDistanceMeters;
        // Clears the cached hash so the next use recomputes it with the new distance.
        invalidateDeepHash();
    }

    @Override
    protected int doDeepHash() {
        // Example: a super hash of 10 and a distance of 100 give 10*31+100 = 410.
        return super.doDeepHash() * 31 + triggerDistanceMeters;
    }
}
