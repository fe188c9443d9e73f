/*
 * Passes a position update only when it falls into a different grid cell than the last update
 * seen, using cell ids that GridCellCalculator computes at the configured scale. The first WGS84
 * update after creation, or after setScale, is passed and only records its cell. Updates in any
 * other coordinate reference system are always dropped. A passed update is returned as the same
 * object, without cloning and without a cause.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.coordref.GridCellCalculator;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * sends only on grid change
 */
public class GridCellJob implements PositionUpdateJob {
    private GridCellCalculator calc = new GridCellCalculator();
    private byte scale;
    private int lastCell;
    /**
     * False means no reference cell is known yet; setScale clears it because a cell id from
     * another scale cannot be compared.
     */
    private boolean hasLastCell = false;

    public String toString() {
        return new StringBuffer().append("GridCellJob (type=").append(getType()).
                append("), scale=").append(scale).toString();
    }

    public byte getType() {
        return Constants.GRID_BASED;
    }

    public void setScale(final byte scale) {
        this.scale = scale;
        hasLastCell = false;
    }

    public byte getScale() {
        return scale;
    }

    public PositionUpdate triggersUpdate(PositionUpdate poi) {
        // Cell ids are computed from the raw x and y values, so only WGS84 coordinates are used.
        if (poi.getCoordinateReferenceSystemId() != WGS84.getInstance().getId()) {
            poi = null;
        } else {
            Coord c = poi.getPosition();
            int cellId = calc.getGridCellId(c.getX(), c.getY(), scale);

            if (!hasLastCell) {
                hasLastCell = true;
                lastCell = cellId;
            } else {
                if (cellId != lastCell) {
                    // lastCell follows every change, so leaving a cell and coming back counts
                    // twice: cells 5, 7, 5 pass all three updates.
                    lastCell = cellId;
                } else {
                    poi = null;
                }
            }
        }
        return poi;
    }

    public void serialize(final Serialisor s) throws IOException {
        s.writeGridCellJob(this);
        s.writeZeroShortLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readGridCellJob(this);
        s.skipShortLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public GridCellCalculator getCalc() {
        return calc;
    }

    /**
     * @return depends on PositionChecker, ignored since we can not estimate.
     */
    public int getMinDistanceToNextUpdate(final CoordinateReferenceSystem refs, final Coord c) {
        return 0;
    }


    public long getMinMillisToNextUpdate() {
        // Integer.MAX_VALUE is the value NextUpdateEstimator reserves for jobs that cannot predict
        // time.
        return Integer.MAX_VALUE; //dont know, we do not know the speed of the user

    }
}
