/*
 * Lets the core look up URLs and display strings from the host. URLs are chosen by one of the byte
 * URL_ keys passed to getURL. Strings are chosen by one of the short STRING_ keys, read with
 * getString and replaced with setString. URLS_COUNT and STRINGS_COUNT bound the two key ranges.
 */
package com.valtevo.me.client_modules.shared.gui;

/**
 * Allows the plugin_core to access Strings and URLs.
 */
public interface IStringProvider {

    /**
     * The help page URLs take keys 0 to 4, in the same order as the screens they document.
     */
    public static final byte URL_HELP_OVERVIEW = 0;
    public static final byte URL_HELP_FLIPLIST = 1;
    public static final byte URL_HELP_SERVICES = 2;
    public static final byte URL_HELP_RESULT_LIST = 3;
    public static final byte URL_HELP_CHANNEL_MAP = 4;
    public static final byte URL_ACTIVATION = 5;
    public static final byte URL_UPDATE_CHECK_URL = 6;
    public static final byte URL_MIDDLEWARE = 7;
    public static final byte URL_MIDDLEWARE_SECURE = 8;
    public static final byte URL_SERVICE_META_DATA = 9;
    public static final byte URL_CREATE_CREDENTIALS = 10;
    public static final byte URL_EMAIL_SERVLET = 11;
    public static final byte URL_NONCE_CREATION = 12;
    public static final byte URL_STATIC_MAP_SOURCE = 13;
    public static final byte URL_GATEWAY_GEOCODER = 14;
    public static final byte URL_GATEWAY_REVERSE_GEOCODER = 15;
    public static final byte URL_LOOKUP = 16;
    /**
     * Values 17 to 19 are not skipped here; the social keys declared further down use them.
     */
    public static final byte URL_CELLID_CODE = 20;
    public static final byte URL_GOOGLE_MAPS_SITE = 21;
    public static final byte URL_INTERN_REGISTER = 22; // intern
    public static final byte URL_INTERN_SHOP_LIST = 23; // intern
    public static final byte URL_INTERN_SHOP_SEARCH = 24; // intern
    public static final byte URL_INTERN_SHOP_SEARCHSUGGESTIONS = 25; // intern
    public static final byte URL_INTERN_SHOP_DETAIL = 26; // intern
    public static final byte URL_INTERN_SHOP_RATINGS = 27; // intern
    /**
     * Keys 28 to 33 continue the shop sequence without the intern marker.
     */
    public static final byte URL_INTERN_SHOP_SUBSCRIBE = 28;
    public static final byte URL_INTERN_SHOP_UNSUBSCRIBE = 29;
    public static final byte URL_INTERN_SHOP_UPDATE_RATING = 30;
    public static final byte URL_INTERN_SHOP_MORE_COMMENTS = 31;
    public static final byte URL_INTERN_SHOP_LISTMY = 32;
    public static final byte URL_INTERN_SHOP_REPORT_SPAM = 33;
    /**
     * The value jumps from 33 to 36, so 34 and 35 have no key.
     */
    public static final byte URL_CLIENT_META_DATA = 36;
    public static final byte URL_PULL_STRING = 37;
    /**
     * These three keys take the values 17 to 19 left between URL_LOOKUP and URL_CELLID_CODE. A new
     * key must be checked against the whole list, not only its neighbours.
     */
    public static final byte URL_SOCIAL_CHECKIN = 18;
    public static final byte URL_SOCIAL_ATTEND = 19;
    public static final byte URL_SOCIAL_FETCH_CHECKIN_ATTENDANCES = 17;
    /**
     * The value jumps from 37 to 40, so 38 and 39 have no key.
     */
    public static final byte URL_SOCIAL_FETCH_INFO = 40;
    public static final byte URL_SOCIAL_LIKE = 41;
    public static final byte URL_SOCIAL_COMMENT = 42;
    public static final byte URL_SOCIAL_CONTACTS = 43;
    public static final byte URL_SOCIAL_MARK_AS_SPAM = 44;
    public static final byte URL_USER_PROFILE_PAGE = 45;
    public static final byte URL_SOCIAL_FETCH_FRIEND_CHECKINS = 46;
    public static final byte URL_GOOGLE_MAPS_SPOT_PREFIX = 47;
    public static final byte URL_ADD_PREVIEW_KEY = 48;
    /**
     * 49 is the highest URL key, one below URLS_COUNT, so keys 0 to 49 all fit in that range.
     */
    public static final byte URL_FETCH_APP_ID = 49;


    // all keys must be unique to each other
    public static final short STRING_ENTER_CHAT = 1,
    STRING_SHOW_DETAILS = 2,
    STRING_CALL = 3,
    STRING_SEND_SMS = 4,
    STRING_SHOW_ON_MAP = 5,
    STRING_SEND_EVENT = 6,
    STRING_METER = 7,
    STRING_KILOMETER = 8,
    STRING_FEET = 9,
    STRING_YARD = 10,
    STRING_MILES = 11,
    STRING_WITHIN = 12,
    STRING_CLOSER_THAN = 13,
    STRING_INIT_PRE_POSITION = 14,
    STRING_INIT_PRE_CREDENTIALS = 15,
    STRING_INIT_PRE_DASHBOARD = 16,
    STRING_INIT_PRE_CONTENT = 17,
    STRING_OFFLINE = 18,
    STRING_SHOP_CATALOG = 19,
    STRING_SHOP_MY_CHANNELS = 20,
    STRING_HERE_COLON = 21,
    STRING_SERVER_OVERLOAD = 22,
    STRING_EMAIL_SUBJECT_PREFIX = 23,
    STRING_EMAIL_TEXT_PRE_CONTENT = 24,
    STRING_EMAIL_TEXT_POST_CONTENT = 25,
    STRING_FAVORITES = 26,
    STRING_FRIENDS = 27;

    /**
     * Covers URL keys 0 to 49. A new URL key of 50 or more also needs this value raised.
     */
    public static final int URLS_COUNT = 50;
    /**
     * The string keys run from 1 to 27, so 28 is one more than the highest key. A table indexed
     * directly by key therefore fits, with slot 0 unused.
     */
    public static final int STRINGS_COUNT = 28;

    /**
     * Takes one of the URL_ keys declared above.
     */
    public abstract String getURL(byte urlType);

    /**
     * Sets a string.
     * @param stringId the constant
     * @param newStr the new value
     */
    void setString(short stringId, String newStr);

    /**
     * Takes one of the STRING_ keys, the same keys that setString uses.
     */
    public abstract String getString(short stringId);
}
