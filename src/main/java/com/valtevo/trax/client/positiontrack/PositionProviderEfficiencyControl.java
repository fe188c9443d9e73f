package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;

public interface PositionProviderEfficiencyControl {
    
    /**
     * The parameter names give the duration in seconds but the start point in milliseconds.
     */
    void sleep(int seconds, long sleptSinceMillis);
    
    void wakeup();
    
    /**
     * @return whether this Position Provider is currently in a sleeping state.
     */
    boolean isSleeping();
    
    /**
     * @return the last {@link PositionUpdate} reported by this position provider
     */
    PositionUpdate getLastKnownPosition();
    
}
