/*
 * Decides whether a position update has moved far enough from the last sent position to be sent
 * again. triggersUpdate passes the first update it sees, and afterwards only updates for which
 * getMinDistanceToNextUpdate reports no distance left. Each passed update is returned as a clone
 * marked with the distance cause, and its position becomes the new reference point. Nothing here
 * tracks time, so the time estimate reports Integer.MAX_VALUE.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * sends at least every x meters an update
 */
public class DistanceChecker implements PositionChecker {
    private int distance;

    private Coord last;

    public DistanceChecker(final int distance) {
        this.distance = distance;
    }

    public DistanceChecker() {

    }

    public void setDistance(final int distance) {
        this.distance = distance;
    }

    public int getDistance() {
        return distance;
    }

    public PositionUpdate triggersUpdate(PositionUpdate poi) {
        boolean torun;
        if (last == null) {
            torun = true;
        } else {//not first
            // The distance is measured in the reference system whose id the incoming update
            // carries.
            int mindist = getMinDistanceToNextUpdate(CoordinateReferenceSystem.getInstanceById(poi
                    .getCoordinateReferenceSystemId()), poi.getPosition());
            torun = mindist <= 0;
        }
        if (torun) {
            // The reference point moves only when an update passes, so distance is always measured
            // from the last sent position, not from the previous incoming one.
            last = poi.getPosition();
            // Cloning leaves the caller's update unchanged when the cause is set.
            poi = poi.clonePositionUpdate();
            poi.setCause(PositionUpdate.CAUSE_DISTANCE);
        } else {
            poi = null;
        }
        return poi;
    }

    public void serialize(final Serialisor s) throws IOException {
        s.writeDistanceChecker(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readDistanceChecker(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public long getMinMillisToNextUpdate() {
        return Integer.MAX_VALUE; //dont know, we do not know the speed of the user

    }

    public int getMinDistanceToNextUpdate(
            CoordinateReferenceSystem refs, Coord c) {
        int togo = 0;
        if (last != null) {
            // The int cast drops fractions: with distance 100 and 99.7 measured, mDist is 99 and
            // togo is 1, so no update is due yet. With no last position the method returns 0,
            // which makes the first update due.
            int mDist = (int) refs.getDistance(last, c);
            togo = distance - mDist;
            if (togo <= 0) {
                togo = 0;
            }
        }
        return togo;
    }
}
