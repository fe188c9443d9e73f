/*
 * Holds client options as static fields in a class that cannot be instantiated. Final fields are
 * fixed; the others are plain public statics that any code can reassign while running. BRANDING is
 * used by ClientMetadataController, which appends it to the meta-data request URL. Further
 * comments are limited to what the values show directly.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeClientConstants;

/**
 * Class contains the basic Core option entries for the use in the client.
 */
public class DefaultOptions {

    public static final boolean ADD_FACEBOOK_BLOCK = true;
    /**
     * Compiled in as final; unlike BUILD_NUMBER_GUI below, it cannot be changed while the program
     * runs.
     */
    public final static int BUILD_NUMBER_CORE = 420;
    public static final int CONNECTIVITY_CHECK_PERIODICITY = 5000;
    public static final int CONNECTIVITY_TIMEOUT = 30000;
    public static final boolean DEBUG_COUNT_LISTENERS = false;
    public static final boolean FAVORITES_CHANNEL_STORE_DIRECTLY = false;
    public static final int QUEUES_SIZE = 1500;
    public static final int REMOVE_FAVORITE_DELAY = 2000;
    /**
     * A float constant of 25000.
     */
    public static final float SHOP_INVALIDATE_DISTANCE = 25000.0F;
    public static final String SKYHOOK_REALM = "brand.example";
    public static final String SKYHOOK_USERNAME = "YOUR_SKYHOOK_USERNAME";
    public static final String URL_APPLICATION = "aq";
    public static final String URL_DOWNLOAD = "dl";
    public static final String URL_GRAFFITI = "gr";
    public static final String URL_LOOKUP = "lu";
    public static final String URL_MIDDLE_WARE = "mw";
    public static final String URL_SHOP = "st";
    public static final String URL_WWW = "ww";
    /**
     * Defaults to "?" and can be reassigned, because it is not final.
     */
    public static String BUILD_NUMBER_GUI = "?";

    public static boolean USE_CLIENT_METADATA = true;
    public static boolean JSON_NONCE = true;
    public static boolean USE_HTTPS = true;
    public static boolean PARA_CHANNEL_RECENTLY_ACTIVATED = false;
    public static boolean PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK = false;
    /**
     * Two entries by default, -2 then -1; arrays are shared, so changes to their elements are seen
     * by every reader.
     */
    public static byte[] PARA_CHANNEL_RECENTLY_INITIAL_SORTING_PRIORITIES = new byte[]{
            -2, -1
    };
    public static int PARA_CHANNEL_RECENTLY_MAX_SIZE = 40;
    public static boolean PARA_CHANNEL_RECENTLY_ADAPT_EVENT_PICTURE = true;
    /**
     * Holds a single lock constant by default.
     */
    public static byte[] PARA_CHANNEL_KEEP_LOCKS = {
            ValtevoMeClientConstants.KEEP_LOCK_PINNED
    };

    public static byte[] PARA_CHANNEL_KEEP_INITIAL_SORTING_PRIORITIES = new byte[]{
            -2, -1
    };
    public static boolean PARA_CHANNEL_KEEP_SHOW_ON_MAINDECK = false;

    public static int VERSION = 300;

    public static int LOOKUP_PORT = 443;
    /**
     * Empty by default, so a loop over it does nothing until it is replaced.
     */
    public static long[] UPDATE_SUBSCRIPTIONS = new long[0];

    /**
     * Sent unencoded as the branding query parameter when client meta-data is requested.
     */
    public static String BRANDING = "sol2";
    public static String TRACKING_TAG = "";

    public static String BRAND_NAME = "Example Brand";
    public static String BRAND_LINK_URL = "http://www.brand.example/";
    public static String BRAND_DOMAIN = ".brand.example";  // including the starting dot!

    public static String APP_ID_DISTINGUISHER = "blur";
    public static String BRAND_FB_APP_ID = "YOUR_FB_APP_ID";
    public static String PACKAGE_NAME = "com.valtevo.me.client_modules.";

    /**
     * These three evaluate to 10000, 20000 and 15000.
     */
    public static int TIME_TO_SHOW_MISSING_LOCATION_WARNING = 1000 * 10;
    public static int TIME_TO_SHOW_MISSING_HTTP_CONNECTION_WARNING = 1000 * 20;
    public static int TIME_TO_SHOW_MISSING_TRAX_CONNECTION_WARNING = 1000 * 15;
    /**
     * Three values: 1100, 120000 and 300000.
     */
    public static int[] SLEEP_MODE_DELAYS = { 1100, 1000 * 60 * 2, 1000 * 60 * 5 };

    /**
     * Byte arrays with two entries, one entry and one entry; they are non-final and can be
     * replaced.
     */
    public static byte[] POSITIONING_PRIORITIES_NON_SLEEPING = { 0, 2 };
    public static byte[] POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS = { 2 };
    public static byte[] POSITIONING_PRIORITIES_SLEEPING = { 2 };

    public static int PICTURE_MAX_BYTES = 256000;   // default picture size in bytes
    public static int PIC_DEFAULT_MAX_WIDTH = 1280;   // default picture max width in pixels
    public static int PIC_DEFAULT_MAX_HEIGHT = 1280;   // default picture max height in pixels

    public static boolean CHANNELS_START_AS_INACTIVE = false;

    // shop related options
    public static int ANNOTATION_CHUNK_SIZE = 25;   // number of annotations requested at once
    public static boolean STORE_SHOP_ALL_LIST = false;
    public static boolean USE_LEXICOGRAPHIC_SHOP_CHANNEL_SORTING = false;
    public static boolean SHOP_INSERT_PLACEHOLDER = true;
    public static boolean PRELOAD_SERVICE_ICONS = true;
    public static int SHOP_ALL_LIST_REQUEST_SIZE = 25;

    // facebook connect related options
    public static boolean ACTIVATE_FACEBOOK_MODULE = true;
    public static boolean ACTIVATE_CHECKINS = true;
    public static boolean ACTIVATE_FRIENDS_CHECKINS_CHANNEL = true;
    public static boolean URL_ENCODE_ACCESS_TOKEN = false;
    public static double MAX_CHECKIN_DISTANCE = 2500;
    public static boolean USE_FAKE_POSITION_FOR_CHECKIN = false;

    public static boolean ACTIVATE_ANALYTICS = true;

    // graffiti/wall related options
    public static String URL_SERVER_TIER = "p";
    public static String URL_RELEASE = "r6";
    public static String URL_SERVER_TIER_WALL = "p";
    public static String URL_RELEASE_WALL = "r6";
    public static boolean WALL_HTTPS = true;

    // Internationalization
    public static String LANGUAGE_CODE = "en";
    public static String COUNTRY_CODE = "us";

    public static boolean USE_METRIC_SYSTEM = false;

    /**
     * Private, so the class is used only through its static fields.
     */
    private DefaultOptions() {
    }

}
