package com.valtevo.trax.shared.threadpool;

import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.GeographicChannelTransaction;
import com.valtevo.trax.shared.coordref.GridCellCalculator;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.FieldListUtility;
import com.valtevo.trax.shared.shape.Rectangle;

import java.util.Vector;

/**
 * An instance of this class is owned by every instance of the
 * {@link SingleCPUThread}. You can use this instance in the method {@link
 * Runnable#run()} of every {@link Runnable} which is processed in this class
 * (see also field {@link SingleCPUThread#cpuTasks}) to access the objects
 * provided by this class in the same thread.
 *
 */
public class ReusableObjects {

    /**
     * These empty arrays have length zero, so they hold no state and can be shared by all threads,
     * for example as toArray arguments or empty results.
     */
    public static final ChannelItem[] channelItemArrayDummy = new ChannelItem[0];

    public static final GeographicChannelTransaction[] geographicChannelTransactionArrayDummy = new GeographicChannelTransaction[0];

    public static final ChannelTransaction[] channelTransactionArrayDummy = new ChannelTransaction[0];

    public static final String[] stringDummy = new String[0];

    public static final String[][] stringArrayArrayDummy = new String[0][];

    public static final short[] shortArrayDummy = new short[0];

    public static final float[] floatArrayDummy = new float[0];

    public static final int[] intArrayDummy = new int[0];

    public static final long[] longArrayDummy = new long[0];

    public static final long[][] longArrayArrayDummy = new long[0][];

    public static final byte[] byteArrayDummy = new byte[0];

    public static final Field[] fieldArrayDummy = new Field[0];

    /**
     * the vector which is returned when calling the method
     * <code>{@link #getCleanVector1()}</code>
     */
    private Vector vector1;

    /**
     * the vector which is returned when calling the method
     * <code>{@link #getCleanVector2()}</code>
     */
    private Vector vector2;

    /**
     * the utility which is returned when calling the method <code>
     * {@link #getCleanFieldListUtility(FieldList fl)}</code>
     */
    private FieldListUtility fieldListUtility;

    /**
     * the calculator which is returned when calling the method <code>
     * {@link #getCleanGridCellCalculator()}</code>
     */
    private GridCellCalculator gridCellCalculator;

    /**
     * the rectangle which is returned when calling the method
     * <code>{@link #getCleanRectangle()}</code>
     */
    private Rectangle rectangle;

    /**
     * the array which is returned when calling the method
     * <code>{@link #getCleanNeighboringCellIdsContainer()}</code>
     */
    private int[] neighboringCellIdsContainer;


    /**
     * Returns the first {@link Vector} of this class. If necessary, an
     * instance of a vector will created and initialized, but on each
     * subsequent call the already existing vector will be used again.
     *
     * @return the first vector of this class (never null)
     */
    public Vector getCleanVector1() {
        // The returned vector is shared with later callers on the same thread. The next call
        // empties it, so callers must not keep it or its contents across calls.
        if (vector1 == null) {
            vector1 = new Vector();
        } else {
            vector1.removeAllElements();
        }
        return vector1;
    }

    /**
     * Returns the second {@link Vector} of this class. If necessary, an
     * instance of a vector will created and initialized, but on each
     * subsequent call the already existing vector will be used again.
     *
     * @return the second vector of this class (never null)
     */
    public Vector getCleanVector2() {
        // Same reuse rule as getCleanVector1. Use it when a second vector is needed at the same
        // time as the first.
        if (vector2 == null) {
            vector2 = new Vector();
        } else {
            vector2.removeAllElements();
        }
        return vector2;
    }

    /**
     * Returns a clean instance of the class {@link FieldListUtility}. This
     * is implemented by setting a new {@link FieldList} into the internal
     * object.
     *
     * @param fieldList the field list to create a utility for
     * @return a clean FieldListUtility instance to work with the specified
     * field list
     */
    public FieldListUtility getCleanFieldListUtility(FieldList fieldList) {
        // Reuses one utility and only swaps its field list. A utility held from an earlier call
        // now works on the new list.
        if (fieldListUtility == null) {
            fieldListUtility = new FieldListUtility(fieldList);
        } else {
            fieldListUtility.setFieldList(fieldList);
        }
        return fieldListUtility;
    }

    /**
     * Returns a clean instance of the {@link GridCellCalculator}.
     *
     * @return a clean GridCellCalculator instance to work with
     */
    public GridCellCalculator getCleanGridCellCalculator() {
        // Created once and returned as is. Nothing is reset here, so state left by the previous
        // user on this thread remains.
        if (gridCellCalculator == null) {
            gridCellCalculator = new GridCellCalculator();
        }
        return gridCellCalculator;
    }

    /**
     * Returns the reused instance of the {@link Rectangle}. It is created
     * on the first call only.
     *
     * @return a Rectangle instance to work with
     */
    public Rectangle getCleanRectangle() {
        // Created once and never reset here. Callers must set every value they read.
        if (rectangle == null) {
            rectangle = new Rectangle();
        }
        return rectangle;
    }

    /**
     * Returns a clean integer array which is intended to be used by objects
     * of class {@link GridCellCalculator} to hold the cell ids of the
     * neighbors.
     *
     * @return a clean integer array which is intended to be used by the
     * method <code>getGridCellIDS</code> of class {@link
     * GridCellCalculator} to hold the cell ids of the neighbors
     */
    public int[] getCleanNeighboringCellIdsContainer() {
        // Fixed length 9, created once. Entries from the previous use are not cleared.
        if (neighboringCellIdsContainer == null) {
            neighboringCellIdsContainer = new int[9];
        }
        return neighboringCellIdsContainer;
    }

}
