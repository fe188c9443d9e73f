/*
 * Wraps a DistanceChecker as a position update job of the distance-based type and passes every
 * trigger and estimate call straight to it. The checker holds the reference position, so the job's
 * state is the checker's state. The no-argument constructor leaves the checker null. Until a
 * checker is set, toString, triggersUpdate and both estimates throw NullPointerException.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * A job that triggers an update whenever a given distance has been covered.
 */
public class DistanceJob implements PositionUpdateJob {
    private DistanceChecker distanceChecker;

    /**
     * creates a new DistanceJob
     */
    public DistanceJob(final int distance) {
        this.distanceChecker = new DistanceChecker(distance);
    }

    /**
     * creates a new DistanceJob
     */
    public DistanceJob() {

    }

    public String toString() {
        return new StringBuffer().append("DistanceJob (type=").append(getType()).
                append("), distance=").append(distanceChecker.getDistance()).toString();
    }

    public byte getType() {
        return Constants.DISTANCE_BASED;
    }

    public PositionUpdate triggersUpdate(PositionUpdate poi) {
        return distanceChecker.triggersUpdate(poi);
    }

    /**
     * A zero-length block follows the job's data, and deserialize skips whatever length it finds
     * there. Both methods must therefore keep this same order.
     */
    public void serialize(final Serialisor s) throws IOException {
        s.writeDistanceJob(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readDistanceJob(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public int getMinDistanceToNextUpdate(
            CoordinateReferenceSystem refs, Coord c) {
        return distanceChecker.getMinDistanceToNextUpdate(refs, c);
    }


    public long getMinMillisToNextUpdate() {
        return distanceChecker.getMinMillisToNextUpdate(); //dont know, we do not know the speed of the user
    }

    /**
     * Returns the live checker, so changing its distance changes this job's behaviour.
     */
    public DistanceChecker getDistanceChecker() {
        return distanceChecker;
    }

    public void setDistanceChecker(DistanceChecker distanceChecker) {
        this.distanceChecker = distanceChecker;
    }


}
