/*
 * Byte identifiers for client event types. ClientEvent.getEvent maps these values to event
 * classes, and each event constructor stores one as its type. The constants are declared out of
 * numeric order but use every value from 0 to 16 exactly once, so a new type needs a value that is
 * not yet taken.
 */
package com.valtevo.trax.shared.analytics;

/**
 * Client event type identifiers.
 */
public class ClientEventConstants {

    /**
     * Has no case in ClientEvent.getEvent, so passing this value there throws.
     */
    public static final byte TIME_BASE_DUMMY_EVENT_TYPE = (byte) 0;

    public static final byte HELP_EVENT_TYPE = (byte) 1;

    public static final byte RESTART_EVENT_TYPE = (byte) 2;

    public static final byte TUTORIAL_EVENT_TYPE = (byte) 3;

    public static final byte FIRST_EVENT_TYPE = (byte) 4;

    /**
     * Also has no case in ClientEvent.getEvent, so passing this value there throws.
     */
    public static final byte ROAMING_EVENT_TYPE = (byte) 9;

    public static final byte ACTION_EVENT_TYPE = (byte) 6;

    public static final byte ADS_ON_EVENT_TYPE = (byte) 10;

    public static final byte ADS_OFF_EVENT_TYPE = (byte) 11;

    public static final byte FAKE_POS_EVENT_TYPE = (byte) 12;

    public static final byte FAKE_POS_OFF_EVENT_TYPE = (byte) 13;

    public static final byte CHANNEL_ADD_TRIGGERED_EVENT_TYPE = (byte) 14;

    public static final byte ACTION_WITH_EXT_EVENT_TYPE = (byte) 15;

    public static final byte CHANNEL_CLOSE_EVENT_TYPE = (byte) 7;

    public static final byte CHANNEL_OPEN_EVENT_TYPE = (byte) 5;

    public static final byte PAGE_VIEWS_EVENT_TYPE = (byte) 8;

    public static final byte GENERIC_JSON_EVENT_TYPE = (byte) 16;
    
    
}
