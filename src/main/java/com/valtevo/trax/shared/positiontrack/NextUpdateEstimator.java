package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.shape.Coord;

/**
 * <code>NextUpdateEstimator</code> estimates when the next update may be triggered.
 */
public interface NextUpdateEstimator {
    /**
     * Minimum distance before an update can trigger. GridCellJob returns 0 when it cannot
     * estimate, and TimeChecker returns Integer.MAX_VALUE / 2.
     */
    public int getMinDistanceToNextUpdate(final CoordinateReferenceSystem refs, final Coord c);


    /**
     * calculates the minimum number of milliseconds until an update can be triggered<p>
     * "can trigger" does <b>not</b> mean, that the update will be part of the jobresult but only tells you when to check again.<p>
     * RULE:
     * <ul>
     * <li><code>MAX_VALUE</code> means: "does never trigger/usual time for jobs which can not do this prediction is
     * <code>MAX_VALUE</code></li>
     * <li>The estimator must not calculate <code>0</code> milliseconds unless an update is due.</li>
     * </ul>
     *
     * @return a <code>long</code> value
     */
    long getMinMillisToNextUpdate();
}
