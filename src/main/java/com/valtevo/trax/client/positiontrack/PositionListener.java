package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;

/**
 * Used to listen for new position fixes
 * 
 */
public interface PositionListener {
    
    /**
     * pu may be null. PositionFilterContainer drops null fixes before passing them on.
     */
    void newPositionFix(PositionUpdate pu);
}
