package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * sends at least every x milliseconds an update
 */
public class TimeChecker implements PositionChecker {

    /**
     * wann wurde zuletzt gesendet
     */
    private long lastSend = -1;
    /**
     * Interval in milliseconds. Zero or a negative value makes every call trigger.
     */
    private int millis;

    /**
     * erzeugt einen neuen <code>TimeChecker</code>.
     */
    public TimeChecker() {

    }

    /**
     * erzeugt einen neuen <code>TimeChecker</code> mit der Interval <code>millis</code>.
     */
    public TimeChecker(final int millis) {
        this.millis = millis;
    }

    public int getMillis() {
        return millis;
    }

    public void setMillis(final int millis) {
        this.millis = millis;
    }

    /**
     * The first call triggers, because lastSend starts at -1 and the elapsed time is the whole
     * clock value. The clone is stamped CAUSE_PERIODIC.
     */
    public PositionUpdate triggersUpdate(PositionUpdate poi) {
        if (getMinMillisToNextUpdate() <= 0) {
            poi = poi.clonePositionUpdate();
            poi.setCause(PositionUpdate.CAUSE_PERIODIC);
            // The timestamp is taken only on a trigger, so the next interval counts from this
            // send.
            lastSend = System.currentTimeMillis();
        } else {
            poi = null;
        }
        return poi;
    }


    public void serialize(final Serialisor s) throws IOException {
        s.writeTimeChecker(this);
        //0 for future extensions
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readTimeChecker(this);
        //skip bytes from future extensions
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public long getMinMillisToNextUpdate() {
        // Example: millis 5000 and a last send 2000 ms ago give 3000. A last send 6000 ms ago
        // gives 0.
        long towait = millis - (System.currentTimeMillis() - lastSend);
        if (towait <= 0) {
            towait = 0;
        }
        return towait;
    }

    public int getMinDistanceToNextUpdate(final CoordinateReferenceSystem refs, final Coord c) {
        // A time-based checker gives no distance estimate. This value is fixed and does not depend
        // on refs or c.
        return Integer.MAX_VALUE / 2; //dont know, we do not know the speed of the user
    }


}
