package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.io.Serialisable;

/**
 * The <code>PositionChecker</code> decides whether a position update is triggered.
 */
public interface PositionChecker extends NextUpdateEstimator, Serialisable {
    /**
     * Returns the update to send, or null when nothing triggers. It may advance the checker's
     * state.
     */
    public PositionUpdate triggersUpdate(PositionUpdate poi);
}
