package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.shape.GenericShape;

import java.io.IOException;

/**
 * This zone trigger will test if the coord objects given are outside or inside the configured inner and outer shapes
 * <br/>
 * The test result is
 * <ul>
 * <li>1 if the coord is within the inner shape (in)</li>
 * <li>2 otherwise, if the coord is outside the outer shape (out)</li>
 * <li>0 in all other cases</li>
 * </ul>
 * A shape that is <code>null</code> is skipped by the test.
 */
public class GenericZoneTrigger implements ZoneTrigger {

    /**
     * Result codes of test(): 0 means neither in nor out, 1 means inside the inner shape, 2 means
     * outside the outer shape.
     */
    private static final byte RESULT_FALSE = (byte) 0;
    private static final byte RESULT_IN = (byte) 1;
    private static final byte RESULT_OUT = (byte) 2;

    private GenericShape innerShape;
    private GenericShape outerShape;


    /**
     * Creates a <code>GenericZoneTrigger</code>
     */
    public GenericZoneTrigger(final GenericShape innerShape, final GenericShape outerShape) {
        this.innerShape = innerShape;
        this.outerShape = outerShape;
    }

    public GenericZoneTrigger() {

    }

    /**
     * The inner shape is checked first, so a coord inside both shapes yields RESULT_IN. A null
     * inner shape never matches.
     */
    public byte test(final CoordinateReferenceSystem refSys, final Coord coord) {
	    final boolean innerOk = innerShape != null && innerShape.contains(refSys, coord);
	    if(innerOk) return RESULT_IN;
	    // A null outer shape counts as containing every coord, so RESULT_OUT is never returned
	    // without an outer shape.
	    final boolean outerOk = outerShape == null || outerShape.contains(refSys, coord);
	    return outerOk ? RESULT_FALSE : RESULT_OUT;
    }


    public void serialize(final Serialisor s) throws IOException {
        // This trigger uses an int-length trailer, while the jobs use short-length ones. Writer
        // and reader must use the same width.
        s.writeGenericZoneTrigger(this);
        //0 for future extensions
        s.writeZeroIntLenBytesForNewerVersion();
    }

    public void deserialize(final Serialisor s) throws IOException {
        s.readGenericZoneTrigger(this);
        //skip bytes from future extensions
        s.skipIntLenBytesOfNewerVersion();
    }

    public void v1SkipAware() {
    }

    public String toString() {
        return new StringBuffer(" GenericZoneTrigger: innerShape=").append(innerShape).append(", outerShape=").append(outerShape).toString();
    }

    /**
     * Gets the configured INNER shape of this trigger
     */
    public GenericShape getInnerShape() {
        return innerShape;
    }

    /**
     * Sets the inner shape to be used for testing
     * @param innerShape
     */
    public void setInnerShape(final GenericShape innerShape) {
        this.innerShape = innerShape;
    }

    /**
     * Gets the configured OUTER shape of this trigger
     */
    public GenericShape getOuterShape() {
        return outerShape;
    }

    /**
     * Sets the outer shape to be used for testing
     */
    public void setOuterShape(final GenericShape outerShape) {
        this.outerShape = outerShape;
    }

    /**
     * Requires a non-null innerShape.
     */
    public int getMinDistanceToEnter(final CoordinateReferenceSystem cr, final Coord c) {
        return innerShape.getMinDistanceToEnter(cr, c);
    }

    /**
     * Requires a non-null outerShape.
     */
    public int getMinDistanceToLeave(final CoordinateReferenceSystem cr, final Coord c) {
        return outerShape.getMinDistanceToLeave(cr, c);
    }


    /**
     * Equal when the class matches and each shape is either the same reference, null on both
     * sides, or equal.
     */
    public boolean equals(final Object obj) {
        boolean equal = false;
        if (obj != null && this.getClass() == obj.getClass()) {
            final GenericZoneTrigger other = (GenericZoneTrigger) obj;
            equal = (
                    (innerShape == other.innerShape || (innerShape != null && innerShape.equals(other.innerShape)))
                            && (outerShape == other.outerShape || (outerShape != null && outerShape.equals(other.outerShape)))
            );
        }
        return equal;
    }
}
