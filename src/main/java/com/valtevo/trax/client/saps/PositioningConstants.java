package com.valtevo.trax.client.saps;

/**
 * Constants with respect to different Position sources
 */
public class PositioningConstants {
    /**
     * identifier for the embedded GPS
     */
    public static final byte POS_SRC_EMBEDDED_GPS=(byte)0;

    /**
     * Identifier for the bluetooth based GPS
     */
    public static final byte POS_SRC_BLUETOOTH_GPS=(byte)1;
    
    /**
     * Identifier for the cell id based positioning
     */
    public static final byte POS_SRC_LOCAL_CELL_ID=(byte)2;
    
    /**
     * identifier for a manually entered or unspecified position
     */
    public static final byte POS_SRC_MANUAL_OR_UNSPECIFIED=(byte)3;

    /**
     * identifier for the random way point simulator
     */ 
    public static final byte POS_SRC_SIMULATOR=(byte)4;

    /**
     * identifier for the bluetooth a-gps based positions
     */
    public static final byte POS_SRC_BLUETOOTH_A_GPS=(byte)5;
    
    /**
     * identifier for the position from skyhook 
     */
    public static final byte POS_SRC_SKYHOOK=(byte)6;

    /**
     * identifier for no position
     */
    public static final byte POS_SRC_NONE = (byte) 50;
}
