package com.valtevo.me.client_modules.android.gui_client;

/**
 * A collection of GUI settings.
 */
public class GuiSettings {

    /**
     * Maximum recent search terms.
     */
    public static final int MAX_RECENT_SEARCH_TERMS = 50;

    /**
     * Spatial tolerance for click recognition.
     */
    public static final int MAX_MOVEMENT_TO_CLICK = 18;

    /**
     * Temporal maximum for click recognition.
     */
    public static final int MAX_TIME_TO_CLICK = 300;
    /**
     * Time in nanos to long press.
     */
    public static final long CURSOR_TIME = 200000000;

    /**
     * Same scale as CURSOR_TIME. No setter rescales it.
     */
    public static final long FLING_DURATION = 1000000000;

    public static final long SNAP_TIME = 500000000;

    public static final int LONG_CLICK_VIBRATION_MILLIS = 50;

    /**
     * Millis that have to elapse between the last MotionEvent and the finger
     * being removed from the touchscreen to be interpreted as a long click.
     */
    public static final int MAIN_DECK_LONG_CLICK_TIME = 350;

    /**
     * Millis that have to elapse between the last MotionEvent and the finger
     * being removed from the touchscreen to be interpreted as a long click.
     */
    public static final int MAP_LONG_CLICK_TIME = 400;

    public static final int HIDDEN_KEY_CODE = 25;

    public static final float TRACKBALL_SCROLL_THRESHOLD = 0.4f;
    
    /**
     * Recomputes every size-dependent value from its base at multiplier 1. The field defaults
     * equal those bases, so keep both in sync when changing one.
     */
    public static void setSizeMultiplicator(float mult) {
		SIZE_MULTIPLICATOR = mult;
		
		CLICK_TOLERANCE = 20 * SIZE_MULTIPLICATOR;
		MAP_MAX_HIT_DISTANCE = 50 * SIZE_MULTIPLICATOR;
		MAP_SNAP_BACK_MAX_DISTANCE = 40 * SIZE_MULTIPLICATOR;
		// The int fields truncate, e.g. 35 * 1.5 = 52.5 becomes 52.
		MAP_DRAGDROP_YOFFSET = (int) (35 * SIZE_MULTIPLICATOR);
		MAP_SCROLL_RIM_WIDTH = (int) (50 * SIZE_MULTIPLICATOR);
		MAP_MAX_RIM_SCROLL_SPEED = 30 * SIZE_MULTIPLICATOR;
		MIN_FLING_SPEED = 50 * SIZE_MULTIPLICATOR;
		FADING_EDGE_TRANSIENT_DISTANCE = 50 * SIZE_MULTIPLICATOR;
		SCROLL_RIM_WIDTH = 60 * SIZE_MULTIPLICATOR;
		SCROLL_RIM_MAX_SPEED = (int) (20 * SIZE_MULTIPLICATOR);
    }
    
    /**
     * Maximum number of comments shown.
     */
    public static final int MAX_COMMENTS = 3;

    /**
     * Maximum number of lines in a comment preview.
     */
    public static final int COMMENT_PREVIEW_MAX_LINES = 3;

    /**
     * Width in pixels of the map rim that triggers scrolling.
     */
    public static int MAP_SCROLL_RIM_WIDTH = 50;

    /**
     * Maximum map scrolling speed triggered by the rim.
     */
    public static float MAP_MAX_RIM_SCROLL_SPEED = 30;

    /**
     * Pause in millis of the widget's rolling after a user interaction.
     */
    public static final long WIDGET_INTERACTION_ROLLATE_PAUSE = 30000L;

    /**
     * Time in millis after which the widget rolls on to the next item.
     */
    public static final long WIDGET_AUTOROLLATE_TIME = 10000L;

    /**
     * Intent action of the widget's auto-roll alarm.
     */
    public static final String WIDGET_ACTION_ALARM = "com.valtevo.me.client_modules.android.widget.ALARM_ACTION";

    public static final byte WIDGET_AWAKE_LOCK = 0x10;

    /**
     * Intent action for showing the widget's next item.
     */
    public static final String WIDGET_ACTION_NEXT = "com.valtevo.me.client_modules.android.widget.NEXT_ACTION";

    //MAINDECK RELATED
    /** Vertical offset in pixels for drag and drop on the map. */
    public static int MAP_DRAGDROP_YOFFSET = 35;

    //GPS-Related
    public static final byte DEFAULT_POSITIONING_PROFILE = 1;

    /**
     * Minimum distances in meters to be covered before a new position is
     * reported, per positioning profile.
     */
    public static final float[] GPS_PROFILES_MIN_DISTANCES = new float[] {
	    Float.MAX_VALUE, 50000, 500, 25 };

    /**
     * Minimum intervals in millis to be passed before a new position is
     * reported, per positioning profile.
     */
    public static final long[] GPS_PROFILES_MIN_INTERVALS = new long[] {
	    Long.MAX_VALUE, 5 * 60 * 60 * 1000, 1 * 60 * 1000, 5 * 1000 };

    /**
     * Scale factor for all pixel sizes. Only setSizeMultiplicator keeps the derived fields
     * consistent with it, so assign it through that method.
     */
    public static float SIZE_MULTIPLICATOR = 1;
    
    /**
     * Rounds by adding 0.5 before truncation. For example, 7 at 1.5 gives 10.5 + 0.5 = 11.
     * Negative inputs truncate toward zero instead.
     */
    public static int getDDP(int dip) {
        return (int) (dip * SIZE_MULTIPLICATOR + 0.5);
    }

    /**
     * Maximum distance in pixels for a hit on the map.
     */
    public static float MAP_MAX_HIT_DISTANCE = 50;

    /**
     * Maximum distance in pixels to try and snap the climber back to the start
     * of his drag action before releasing it.
     */
    public static float MAP_SNAP_BACK_MAX_DISTANCE = 40;

    /**
     * Tolerance in pixels for click recognition.
     */
    public static float CLICK_TOLERANCE = 20;

    /**
     * Scaled by setSizeMultiplicator, unlike FLICK_GESTURE_MIN_SPEED, which stays fixed.
     */
    public static double MIN_FLING_SPEED = 50;

    /**
     * The width of the fading edge in pixels.
     */
    public static float FADING_EDGE_TRANSIENT_DISTANCE = 50f;

    /**
     * The width of the rim that triggers scrolling in pixels.
     */
    public static float SCROLL_RIM_WIDTH = 60f;

    /**
     * The maximum scrolling speed triggered by the rim.
     */
    public static int SCROLL_RIM_MAX_SPEED = 20;

    public static final String ADSENSE_CLIENT_ID = "ca-mb-pub-XXXXXXXXXXXXXXXX";
    public static final String ADSENSE_APP_NAME = "Navora";
    public static final String ADSENSE_COMPANY_NAME = "Navora GmbH";

    public static final float FLICK_GESTURE_MIN_SPEED = 400;

}
