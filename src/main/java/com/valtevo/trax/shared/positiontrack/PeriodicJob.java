/*
 * Wraps a TimeChecker as a position update job of the periodic type and hands trigger decisions
 * and both estimates to it. The checker keeps the time of the last sent update, so each update
 * that triggersUpdate lets through moves the job's schedule on. The no-argument constructor leaves
 * the checker null. Until a checker is set, toString and every delegating method throw
 * NullPointerException.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * <code>PeriodicJob</code> triggers an update after a given number of milliseconds.
 */
public class PeriodicJob implements PositionUpdateJob {
    private TimeChecker timeChecker;

    /**
     * creates a new PeriodicJob
     */
    public PeriodicJob(final int millis) {
        this.timeChecker = new TimeChecker(millis);
    }

    /**
     * creates a new PeriodicJob
     */
    public PeriodicJob() {

    }


    public String toString() {
        return new StringBuffer().append("PeriodicJob (type=").append(getType()).
                append("), millis=").append(timeChecker.getMillis()).toString();
    }

    public byte getType() {
        return Constants.PERIODIC;
    }

    /**
     * A zero-length block follows the job's data, and deserialize skips its length, so both
     * methods must keep this same order.
     */
    public void serialize(final Serialisor s) throws IOException {
        s.writePeriodicJob(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readPeriodicJob(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public TimeChecker getTimeChecker() {
        return timeChecker;
    }

    /**
     * Replacing the checker also replaces its last-send time, so the next due update depends on
     * the new checker's state.
     */
    public void setTimeChecker(TimeChecker timeChecker) {
        this.timeChecker = timeChecker;
    }

    public PositionUpdate triggersUpdate(PositionUpdate poi) {
        return timeChecker.triggersUpdate(poi);
    }

    /**
     * @return the estimate of the TimeChecker
     */
    public int getMinDistanceToNextUpdate(final CoordinateReferenceSystem cr, final Coord c) {
        return timeChecker.getMinDistanceToNextUpdate(cr, c);
    }


    /**
     * The checker clamps its estimate at 0, which means an update is due now.
     */
    public long getMinMillisToNextUpdate() {
        return timeChecker.getMinMillisToNextUpdate();
    }


}
