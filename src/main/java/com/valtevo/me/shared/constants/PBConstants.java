/*
 * Central pool of shared constants for client and server: request parameter names, `${...}`
 * placeholder tokens, byte codes for enumerations such as actions, urgency, layouts and service
 * types, servlet paths, separators for serialised subscription strings, and per-branding
 * identifiers, names, links and domains. The class has no methods and holds no state, so every
 * value is read directly by the classes that use it. The primitive and String fields are
 * compile-time constants, so the compiler copies their values into each class that references
 * them, and changing one needs those classes recompiled too.
 */
package com.valtevo.me.shared.constants;

/**
 * Declares only static fields; with no explicit constructor the implicit public one remains, but
 * an instance carries nothing.
 */
public class PBConstants {
    
    /**
     * A bare newline, not the platform separator, so text built with it looks the same on every
     * operating system.
     */
    public static final String LINE_SEPARATOR = "\n";
    /**
     * These credential parameter names use the full words, while KEY_LAT and KEY_LON use the short
     * "lat" and "lon", so the two groups cannot be swapped.
     */
    public static final String CREDENTIALS_PARAKEY_LAT = "latitude";
    public static final String CREDENTIALS_PARAKEY_LON = "longitude";
    public static final String CREDENTIALS_PARAKEY_VERSION = "clientVersion";
    /**
     * Same text as KEY_BRANDING and KEY_RECOMMENDATION_BRANDING.
     */
    public static final String CREDENTIALS_PARAKEY_BRANDING = "branding";
    public static final String CREDENTIALS_PARAKEY_DEVICE = "device";
    
    /**
     * Placeholder tokens in `${name}` form; the braces are part of the token, so a text search
     * must use the whole constant.
     */
    public static final String WILDCARD_LAT = "${lat}";
    public static final String WILDCARD_LON = "${lon}";
    public static final String WILDCARD_LANGUAGE = "${lang}";
    public static final String WILDCARD_COUNTRY = "${cunt}";
    public static final String WILDCARD_BRANDING = "${branding}";
    public static final String WILDCARD_EVENTTITLE = "${eventtitle}";
    public static final String WILDCARD_USERTOKEN = "${usertoken}";
    /**
     * Written with parentheses rather than braces, so a search for the `${...}` form does not
     * match this token.
     */
    public static final String WILDCARD_TRAX_ID = "$(trx_id)";
    		
    public static final String WILDCARD_FB_ID = "${fb_id}";
    public static final String WILDCARD_FB_ACCESS_TOKEN = "${fb_at}";
    
    /**
     * Allow is 0 and deny is 1, so a zero-initialised byte reads as allow.
     */
    public static final byte PRIVACY_POLICY_ALLOW = 0;
    public static final byte PRIVACY_POLICY_DENY = 1;
    
    public static final String APP_ID = "valtevo-me";
    
    // Scopes ...
    public static final byte DEFAULT_SCOPE = 10;
    
    // Feed status
    public static final byte FEED_STATE_PUBLISHED = 2;
    /**
     * Together with the published state (2), these are the only named feed states; 0, 1, 3 and 4
     * have no constant here.
     */
    public static final byte FEED_STATE_DISABLED = 5;
    public static final byte FEED_STATE_ADMINDISABLED = 6;
    
    // Service sorting
    public static final byte SERVICE_SORTING_DISTANCE = -1;
    /**
     * Sorting modes are negative, so they never equal any of the non-negative SORTING_ICON codes.
     */
    public static final byte SERVICE_SORTING_RECEPTION_DATE = -2;
    public static final byte SERVICE_SORTING_TITLE = -3;
    
    /**
     * Two-level split for sorting options: the comma separates indexes and the colon separates
     * parts within one entry; both differ from the semicolon in
     * KEY_SERVICESUBSCRIPTION_SORTINGOPTIONS_SEPARATOR.
     */
    public static final String KEY_SERVICESUBSCRIPTION_SORTINGOPTIONS_SORTINDEX_SEPARATOR = ",";
    public static final String KEY_SERVICESUBSCRIPTION_SORTINGOPTIONS_INTERN_SEPARATOR = ":";
    
    /**
     * Single-letter gender codes, compared as exact lower-case strings.
     */
    public static final String VALUE_INTERN_REGISTER_MALE = "m";
    public static final String vALUE_INTERN_REGISTER_FEMALE = "f";
    
    // Sorting Icon types
    public static final byte SORTING_ICON_DISTANCE = 0;
    /**
     * Icon codes run consecutively from 0 to 5.
     */
    public static final byte SORTING_ICON_ALPHABETIC = 1;
    public static final byte SORTING_ICON_EVENT_TIME = 2;
    public static final byte SORTING_ICON_RECEPTION_TIME = 3;
    public static final byte SORTING_ICON_RATING = 4;
    public static final byte SORTING_ICON_RELEVANCE = 5;
    
    
    /**
     * Held as a String, not a number, so it is compared as text.
     */
    public static final String DEFAULT_CLIENTVERSION = "1";
    /**
     * This is the same string as BRANDING_OPTION_VALTEVO, so the default branding is that option.
     */
    public static final String DEFAULT_BRANDING = "valtevo";
    
    // Event layout types
    public static final byte EVENT_LAYOUT_TEXT_DOMINATED = 0;
    /**
     * The base layouts are 0 and 1, and the two flags are powers of two clear of the low bits, so
     * they combine by OR; picture-dominated with both flags is 1|32|64 = 97, still within byte
     * range.
     */
    public static final byte EVENT_LAYOUT_PICTURE_DOMINATED = 1;
    public static final byte EVENT_LAYOUT_FLAG_DISTANCE  = 32;
    /**
     * The next power of two, 128, exceeds a byte, so a further flag would not fit this type.
     */
    public static final byte EVENT_LAYOUT_FLAG_WHEN = 64;
    
    // Named urgency levels
    public static final byte URGENCY_LEVEL_LOWEST = 0;
    /**
     * Levels rise from 0 to 4, so a numeric comparison orders urgency.
     */
    public static final byte URGENCY_LEVEL_LOW = 1;
    public static final byte URGENCY_LEVEL_MID = 2;
    public static final byte URGENCY_LEVEL_HIGH = 3;
    public static final byte URGENCY_LEVEL_HIGHEST = 4;
    /**
     * One above URGENCY_LEVEL_HIGHEST, so a numeric comparison ranks an incoming call above every
     * named level.
     */
    public static final byte URGENCY_INCOMING_CALL = 5;
    
    // Chat channel tags
    public static final String TAG_FAVORITES_CHANNEL = "favs";
    /**
     * Tags are matched as exact strings, including the camel case in the check-ins tag.
     */
    public static final String TAG_LOCAL_WALL = "locwall";
    public static final String TAG_FRIENDS_CHECKINS_CHANNEL = "friendsCheckin";
    
    // Event types
    public static final byte EVENT_TYPE_DEFAULT = 0;
    public static final byte EVENT_TYPE_MONITOR_PRESENCE = 1;
    
    // Action types
    public static final byte ACTION_OPEN_BROWSER = 0;
    /**
     * Action codes run without gaps from 0 to 9.
     */
    public static final byte ACTION_SIGNAL = 1;
    public static final byte ACTION_NONE = 2;
    public static final byte ACTION_LIST = 3;
    public static final byte ACTION_CHAT = 4;
    public static final byte ACTION_CALL = 5;
    public static final byte ACTION_SMS = 6;
    public static final byte ACTION_SHOW_ON_MAP = 7;
    public static final byte ACTION_EMAIL = 8;
    public static final byte ACTION_STORE = 9;
    
    // Action icons
    public static final byte ACTION_ICON_DEFAULT = 0;
    /**
     * Icon codes 0 to 7; ACTION_ICON_NO_ICON (1) differs from ACTION_ICON_DEFAULT (0).
     */
    public static final byte ACTION_ICON_NO_ICON = 1;
    public static final byte ACTION_ICON_GLOBE = 2;
    public static final byte ACTION_ICON_MAP = 3;
    public static final byte ACTION_ICON_PHONE = 4;
    public static final byte ACTION_ICON_ENVELOPE = 5;
    public static final byte ACTION_ICON_CHATBUBBLES = 6;
    public static final byte ACTION_ICON_CHATBUBBLES_ACTIVE = 7;
  
    // Feed item contents blocks
	public static final byte CONTENT_BLOCK_REFERENCE = 0;
	/**
	 * Block codes number text-dominated 2 and picture-dominated 3, unlike EVENT_LAYOUT (0 and 1),
	 * so the two code sets cannot be mixed.
	 */
	public static final byte CONTENT_BLOCK_REVIEW = 1;
	public static final byte CONTENT_BLOCK_TEXT_DOMINATED = 2;
	public static final byte CONTENT_BLOCK_PICTURE_DOMINATED = 3;
	public static final byte CONTENT_BLOCK_CHAT = 4;
	public static final byte CONTENT_BLOCK_COMMENTS = 5;
	
	//Snippet types
	public static final byte CONTENT_SNIPPET_TEXT = 0;
	/**
	 * Only text (0) and rating (1) are defined.
	 */
	public static final byte CONTENT_SNIPPET_RATING = 1;
	
	// Service types
	public static final byte SERVICE_TYPE_REACTIVE_ONLY = 0;
	/**
	 * Service types run consecutively from 0 to 8.
	 */
	public static final byte SERVICE_TYPE_PROACTIVE_ONLY = 1;
	public static final byte SERVICE_TYPE_HYBRID =  2;
	public static final byte SERVICE_TYPE_BUNDLE =  3;
	public static final byte SERVICE_TYPE_PARA = 4;
	public static final byte SERVICE_TYPE_PLACE_HOLDER = 5;
	public static final byte SERVICE_TYPE_ALIEN = 6;
	public static final byte SERVICE_TYPE_EXTENSION = 7;
	public static final byte SERVICE_TYPE_PULL = 8;
	
	// Subscription tiers for configurable url
    public static final Integer SUBSCRIPTIONTIER_CACHE_PORT = new Integer(8080);
    /**
     * The ports are Integer objects, not primitives, so they are not compile-time constants;
     * compare them with equals, since == between two separately boxed 8080 values can be false.
     */
    public static final String SUBSCRIPTIONTIER_HOSTNAME = "subscriptiontier";
    public static final Integer SUBSCRIPTIONTIER_LIVE_PORT = new Integer(80);
    
    // Service subscription states
    public static final byte SUBSCRIPTION_STATE_ACTIVE = 0;
    /**
     * Active is 0, so a zero-initialised byte reads as active.
     */
    public static final byte SUBSCRIPTION_STATE_INACTIVE = 1;
    
	// Server environments
    public static final String SERVERPATH_CONTENT_BASE = "content";
    /**
     * Base segments without slashes; the join adds any separator.
     */
    public static final String SERVERPATH_USER_BASE = "user";
    public static final String SERVERPATH_CLIENT_BASE = "client";
    
    // Server fixed path's
    public static final String SERVERPATH_SERVLET_FEEDINFO = "trax/feedInfo";
	/**
	 * Paths differ in their leading slash: the "trax/..." and "user/json/..." paths have none,
	 * while credentials, nonce, activation and register start with "/", so the joining code must
	 * handle each form.
	 */
	public static final String SERVERPATH_SERVLET_FEEDIDCONVERT = "trax/feedIdConvert";
	public static final String SERVERPATH_SERVLET_DATACONVERT = "trax/dataConvert";
	public static final String SERVERPATH_SERVLET_FEEDINFOJSON = "trax/json/feed/info";
	public static final String SERVERPATH_SERVLET_CREDENTIALS = "/createCredentials";
	public static final String SERVERPATH_SERVLET_GENERATE_NONCE = "/generateNonce";
	/**
	 * Two literals concatenated into a constant expression, which yields "/account/activate.htm"
	 * at compile time.
	 */
	public static final String SERVERPATH_SERVLET_CLIENT_ACTIVATION = "/account/activate." + "htm";
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_REGISTER = "/json/account/register.json";
	/**
	 * These shop paths already begin with "user/", the same text as SERVERPATH_USER_BASE, so
	 * putting that base in front again would repeat it.
	 */
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_SHOP_MY = "user/json/channels/my.json";
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_SHOP_NEW = "user/json/channels/new.json";
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_SHOP_DETAILS = "user/json/channels/detail.json";
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_SHOP_SUBSCRIBE = "user/json/channels/subscribe.json";
	public static final String SERVERPATH_SERVLET_CLIENT_INTERN_SHOP_UNSUBSCRIBE = "user/json/channels/unsubscribe.json";
	public static final String SERVERPATH_SERVLET_RECOMMENDATION = "recommend/recommend";
    
  	// Key's
  	public static final String KEY_VERSION = "version";
  	/**
  	 * Joins a key to its value, e.g. KEY_LAT + "=" + value gives "lat=" followed by the value.
  	 */
  	public static final String KEY_VALUE_SEPARATOR = "=";
  	public static final String KEY_LAT = "lat";
  	public static final String KEY_LON = "lon";
  	public static final String KEY_COUNTRYCODE = "country";
  	public static final String KEY_LANGUAGE = "language";
  	public static final String KEY_BRANDING = "branding";
  	public static final String KEY_SEQUENCE_ID = "sid";
  	public static final String KEY_BILLING_MODEL = "bm";
  	/**
  	 * The "hashedNonce" and "sessionId" names recur with the same text in the register, shop,
  	 * recommendation and activation groups.
  	 */
  	public static final String KEY_HASHED_NONCE = "hashedNonce";
  	public static final String KEY_SESSION_ID = "sessionId";
  	public static final String KEY_INCENTIVE_ID = "p_iId";
  	public static final String KEY_PACKAGE = "package";
    
  	/**
  	 * Same text as CREDENTIALS_PARAKEY_DEVICE and KEY_SERVICESUBSCRIPTION_DEVICE_STRING.
  	 */
  	public static final String KEY_DEVICE_STRING = "device";
  	
  	/**
  	 * Register, activation and data conversion send the user as "traxUser", while shop,
  	 * recommendation and KEY_TRAX_USERNAME use "traxUsername"; use the constant from the request's
  	 * own group.
  	 */
  	public static final String KEY_INTERN_REGISTER_TRAX_USERNAME = "traxUser";
  	public static final String KEY_INTERN_REGISTER_IDENTIFIER = "identifier";
  	/**
  	 * The parameter name is the exact text shown, and the request must use it unchanged.
  	 */
  	public static final String KEY_INTERN_REGISTER_PASSWORD = "passwrd";
  	public static final String KEY_INTERN_REGISTER_PRENAME = "prename";
  	public static final String KEY_INTERN_REGISTER_SURNAME = "surname";
  	public static final String KEY_INTERN_REGISTER_GENDER = "gender";
  	public static final String KEY_INTERN_REGISTER_BIRTHYEAR = "birthyear";
  	public static final String KEY_INTERN_REGISTER_EMAIL = "email";
  	public static final String KEY_INTERN_REGISTER_SESSION_ID = "sessionId";
  	public static final String KEY_INTERN_REGISTER_HASHED_NONCE = "hashedNonce";
  	
  	/**
  	 * Stands alone with no matching value constants in this class.
  	 */
  	public static final String KEY_INTERN_REGISTER_LOGIN_ACTION = "loginaction";
  	
  	/**
  	 * Intern shop keys have the same text as the shop keys below, so either set produces identical
  	 * parameters.
  	 */
  	public static final String KEY_INTERN_SHOP_TRAX_USER_NAME = "traxUsername";
  	public static final String KEY_INTERN_SHOP_SESSION_ID = "sessionId";
  	public static final String KEY_INTERN_SHOP_HASHED_NONCE = "hashedNonce";
  	public static final String KEY_INTERN_SHOP_LAT = "lat";
  	public static final String KEY_INTERN_SHOP_LON = "lon";
  	public static final String KEY_INTERN_SHOP_DEVICE_ID = "deviceID";
  	/**
  	 * The bundle travels under the one-letter key "p", shared with KEY_SHOP_BUNDLE_ID.
  	 */
  	public static final String KEY_INTERN_SHOP_BUNDLE_ID = "p";
  	public static final String KEY_INTERN_SHOP_FEED_ID = "feedId";
  	public static final String KEY_INTERN_SHOP_SUBSCRIPTION_ID = "subscId";
  	
  	// Shop keys
  	public static final String KEY_SHOP_TRAX_USERNAME = "traxUsername";
  	public static final String KEY_SHOP_SESSION_ID = "sessionId";
  	public static final String KEY_SHOP_HASHED_NONCE = "hashedNonce";
  	public static final String KEY_SHOP_LAT = "lat";
  	public static final String KEY_SHOP_LON = "lon";
  	public static final String KEY_SHOP_DEVICE_ID = "deviceID";
  	public static final String KEY_SHOP_BUNDLE_ID = "p";
  	/**
  	 * The only shop key with no intern counterpart.
  	 */
  	public static final String KEY_SHOP_SERVICE_TO_EDIT_ID = "s";
  	
    // Service subscription values
	public static final String KEY_SERVICESUBSCRIPTION_FEED_ID = "feedId";
	/**
	 * Field names for a serialised service subscription, matched as exact case-sensitive strings.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_SERVICE_ID = "serviceID";
	public static final String KEY_SERVICESUBSCRIPTION_TYPE = "type";
	public static final String KEY_SERVICESUBSCRIPTION_ID = "id";
	public static final String KEY_SERVICESUBSCRIPTION_PARENT_ID = "parentId";
	public static final String KEY_SERVICESUBSCRIPTION_NAME = "name";
	public static final String KEY_SERVICESUBSCRIPTION_LOGO_URL = "logourl";
	public static final String KEY_SERVICESUBSCRIPTION_ICON_URL = "iconurl";
	public static final String KEY_SERVICESUBSCRIPTION_DEVICE_STRING = "device";
	/**
	 * Camel-cased key; the lookup must match this case exactly.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_TIME_TILL_UNREAD_AGAIN = "timeTillUnread";
	
	public static final String KEY_SERVICESUBSCRIPTION_REACTIVE_QUERY_STRING = "queryString";
	public static final String KEY_SERVICESUBSCRIPTION_AD_KEYWORDS = "adKeyWords";
	public static final String KEY_SERVICESUBSCRIPTION_AD_CHANNEL = "adChannel";

	public static final String KEY_SERVICESUBSCRIPTION_CONFIG_URL = "configurl";
	public static final String KEY_SERVICESUBSCRIPTION_DEFAULT_SCOPE_INDEX = "defScope";
	/**
	 * Scope entries nest two separators: ':' joins a scope to its label and ';' joins pairs,
	 * giving "scopeA:labelA;scopeB:labelB".
	 */
	public static final String KEY_SERVICESUBSCRIPTION_SCOPE_LABEL_SEPARATOR = ":";
	public static final String KEY_SERVICESUBSCRIPTION_SCOPES = "scopes";
	public static final String KEY_SERVICESUBSCRIPTION_SCOPELABELPAIR_SEPARATOR = ";";
	public static final String KEY_SERVICESUBSCRIPTION_NOTIFICATION_STRING = "notification";
	public static final String KEY_SERVICESUBSCRIPTION_AUTOSUSPEND_IN_SLEEP_MODE = "autoSuspend";
	public static final String KEY_SERVICESUBSCRIPTION_SORTING = "eventsorting";
	public static final String KEY_SERVICESUBSCRIPTION_SORTING_OPTIONS = "sortingOptions";
	public static final String KEY_SERVICESUBSCRIPTION_REMOVABLE = "removable";
	public static final String KEY_SERVICESUBSCRIPTION_PERSISTENT_EVENT = "persistentevent";
	public static final String KEY_SERVICESUBSCRIPTION_USERTOKEN = "usertoken";
	/**
	 * The key text is "scopLabeling" exactly, which differs from the constant's name.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_ABSOLUTE_SCOPE_LABELING = "scopLabeling";
	public static final String KEY_SERVICESUBSCRIPTION_IS_SUSPENDED = "suspended";
	public static final String KEY_SERVICESUBSCRIPTION_ACCURACY = "accuracy";
	
	/**
	 * A multi-character separator, so splitting must treat it as literal text rather than as
	 * single characters.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_SEPARATOR = "<snip>";
	/**
	 * Same ';' as the scope label pair separator.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_SORTINGOPTIONS_SEPARATOR = ";";
	/**
	 * '|' is a regular-expression operator, so String.split needs it escaped, for instance with
	 * Pattern.quote; unescaped, "a|b".split("|") splits between every character.
	 */
	public static final String KEY_SERVICESUBSCRIPTION_BULK_ID_SEPARATOR = "|";
	
	// Recommendation key values
	public static final String KEY_RECOMMENDATION_BRANDING = "branding";
	/**
	 * Recommendation requests carry the same session, user and nonce names as the shop group.
	 */
	public static final String KEY_RECOMMENDATION_SESSION_ID = "sessionId";
	public static final String KEY_RECOMMENDATION_SUBSCRIPTION_ID = "subscriptionId";
	public static final String KEY_RECOMMENDATION_TRAX_USERNAME = "traxUsername";
	public static final String KEY_RECOMMENDATION_HASHED_NONCE = "hashedNonce";
	
	/**
	 * Headline and link keys describe one recommended event.
	 */
	public static final String KEY_RECOMMENDATION_EVENT_HEADLINE = "hline";
	public static final String KEY_RECOMMENDATION_EVENT_LINK = "link";
	
  	// Feed info key values
  	public static final String KEY_FEEDINFO_FEEDID = "feedId";
  	/**
  	 * Feed info field names in camel case, matched exactly; several are spelled differently from
  	 * their constant names.
  	 */
  	public static final String KEY_FEEDINFO_PUBLISHERID = "publisherId";
  	public static final String KEY_FEEDINFO_TITLE = "title";
  	public static final String KEY_FEEDINFO_ICONURL = "iconUrl";
  	public static final String KEY_FEEDINFO_SCOPE = "scope";
  	public static final String KEY_FEEDINFO_RELOADSCHEDULE = "reloadSchedule";
  	public static final String KEY_FEEDINFO_LIFETIME = "lifeTime";
  	public static final String KEY_FEEDINFO_DEFAULTURGENCY = "defaultUrgency";
  	public static final String KEY_FEEDINFO_DEFAULTITEMICONURL = "defaultItemIconUrl";
  	public static final String KEY_FEEDINFO_AVAILABILIYREGIONS = "availabilityRegions";
  	public static final String KEY_FEEDINFO_PARSERTYPE = "parserType";
  	public static final String KEY_FEEDINFO_FEEDPARSER = "feedParser";
  	public static final String KEY_FEEDINFO_SOURCE = "source";
  	public static final String KEY_FEEDINFO_RECIEVEFEEDACTIONS = "recieveFeedActions";
  	public static final String KEY_FEEDINFO_FEEDCATEGORY = "feedCategory";
  	public static final String KEY_FEEDINFO_EXECUTEFEEDACTIONS = "executeFeedActions";
  	public static final String KEY_FEEDINFO_STATE = "state";
  	public static final String KEY_FEEDINFO_FILTERACTIONS = "filterActions";
  	public static final String KEY_FEEDINFO_DELETEFEEDACTIONS = "deleteFeedActions";
  	public static final String KEY_FEEDINFO_SHOWDETAILSFEEDACTIONS = "showDetailsFeedActions";
  	
  	/**
  	 * The only cron-related constant here, compared as plain text.
  	 */
  	public static final String FEED_CRON_ENTRY_RELATIVE = "relative";
  	
	
  	// Branding options
  	public static final String BRANDING_OPTION_VALTEVO = "valtevo";
  	/**
  	 * Branding identifiers are exact strings; "valtevo", "valtevo_fastfood" and "valtevo_h" share
  	 * a prefix, as do "sol" and "sol2", so a startsWith test would match more than one.
  	 */
  	public static final String BRANDING_OPTION_FASTFOOD = "valtevo_fastfood";
  	public static final String BRANDING_OPTION_PAYBACK = "payback";
  	public static final String BRANDING_OPTION_VALTEVO_HTC = "valtevo_h";
  	public static final String BRANDING_OPTION_GMX = "gmx";
  	public static final String BRANDING_OPTION_RIM = "rim";
  	public static final String BRANDING_OPTION_TMOBILE_A = "tma";
  	public static final String BRANDING_OPTION_SAMSUNG = "samsung";
  	public static final String BRANDING_OPTION_WEB_DE = "web.de";
  	public static final String BRANDING_OPTION_MOTOROLA = "motorola";
  	public static final String BRANDING_OPTION_NACHTAGENTEN = "nachtagenten";
  	public static final String BRANDING_OPTION_STUDIVZ = "plugin_vznetzwerke";
  	public static final String BRANDING_OPTION_SOCIAL_LOCATION = "sol";
  	public static final String BRANDING_OPTION_SOCIAL_LOCATION_2 = "sol2";
  	public static final String BRANDING_OPTION_YIYI = "yiyi";
  	public static final String BRANDING_OPTION_GREATDAD = "greatdad";
  	public static final String BRANDING_OPTION_YIYI_SAMSUNG = "yyss";
  	public static final String BRANDING_OPTION_AUTOSCOUT = "autoscout";
  	public static final String BRANDING_OPTION_ELEKTROBIT_SDK = "sdk_elektrobit";
  	public static final String BRANDING_OPTION_DAIMLER_SDK = "sdk_daimler";
  	
  	
  	// Domains per branding
  	public static final String BRAND_DOMAIN_OPTION_VALTEVO = ".locationapp.example";
  	/**
  	 * Domains start with a dot, so one can be appended straight after a host label.
  	 */
  	public static final String BRAND_DOMAIN_OPTION_YIYI = ".partnerapp.example";
  	
  	// Facebook app id's
  	public static final String BRAND_FB_APP_ID_OPTION_VALTEVO = "YOUR_FB_APP_ID_VALTEVO";
  	/**
  	 * One app id string per branding group; only two of these groups have a BRANDING_OPTION
  	 * constant here.
  	 */
  	public static final String BRAND_FB_APP_ID_OPTION_YIYI = "YOUR_FB_APP_ID_YIYI";
  	public static final String BRAND_FB_APP_ID_OPTION_MOTOBLUR = "YOUR_FB_APP_ID_MOTOBLUR";
  	public static final String BRAND_FB_APP_ID_OPTION_DROID = "YOUR_FB_APP_ID_DROID";
  	  	
  	// All tracking tags for various brandings ...
  	public static final String TRACKING_TAG_OPTION_NONE = "";
  	/**
  	 * Tags start with an underscore, so appending one to a name produces a suffixed form.
  	 */
  	public static final String TRACKING_TAG_OPTION_YIYI_SAMSUNG = "_yyss";
  	public static final String TRACKING_TAG_OPTION_VALTEVO_VERIZON = "_vrzn";
  	  	
  	// All landing pages per branding
  	public static final String BRAND_LINK_OPTION_WEB_DE = "http://www.webportal.example";
  	/**
  	 * Some landing pages end with '/' and some do not, so appending a path needs a check for the
  	 * separator.
  	 */
  	public static final String BRAND_LINK_OPTION_GMX = "http://www.mailportal.example";
  	public static final String BRAND_LINK_OPTION_YIYI = "http://www.partnerapp.example/";
  	public static final String BRAND_LINK_OPTION_VALTEVO = "http://www.locationapp.example/";
  	public static final String BRAND_LINK_OPTION_PAYBACK = "http://www.bonusprogram.example/";
  	
  	// All brand names per branding
  	public static final String BRAND_NAME_OPTION_VALTEVO = "Valtevo";
  	/**
  	 * The Valtevo and fastfood options share the display name "Valtevo", so mapping a name back to
  	 * an option is ambiguous.
  	 */
  	public static final String BRAND_NAME_OPTION_FASTFOOD = "Valtevo";
  	public static final String BRAND_NAME_OPTION_RIM = "RIM Valtevo SDK";
  	public static final String BRAND_NAME_OPTION_PAYBACK = "PAYBACK";
  	public static final String BRAND_NAME_OPTION_HTC = "HTC";
  	public static final String BRAND_NAME_OPTION_GMX = "GMX";
  	public static final String BRAND_NAME_OPTION_SAMSUNG = "Samsung";
  	public static final String BRAND_NAME_OPTION_MOTOROLA = "motorola";
  	public static final String BRAND_NAME_OPTION_WEB_DE = "WEB.DE";
  	public static final String BRAND_NAME_OPTION_NACHTAGENTEN = "Nachtagenten";
  	public static final String BRAND_NAME_OPTION_STUDIVZ = "VZ Netzwerke";
  	public static final String BRAND_NAME_OPTION_SOCIAL_LOCATION = "Rich Location";
  	public static final String BRAND_NAME_OPTION_SOCIAL_LOCATION_2 = "Social Location";
  	public static final String BRAND_NAME_OPTION_YIYI = "YiYi";
  	public static final String BRAND_NAME_OPTION_GREATDAD = "Great Dad";
  	public static final String BRAND_NAME_OPTION_AUTOSCOUT = "Autoscout";
  	public static final String BRAND_NAME_OPTION_ELEKTROBIT_SDK = "elektrobit sdk";
  	public static final String BRAND_NAME_OPTION_DAIMLER_SDK = "daimler sdk";
  	
  	// Trax keys
  	public static final String KEY_TRAX_USERNAME = "traxUsername";
  	/**
  	 * The session key is "sessionId" like the others, but the nonce key is the plain "nonce", not
  	 * the "hashedNonce" used by the request groups.
  	 */
  	public static final String KEY_NONCE_OBTAINING_SESSION_ID = "sessionId";
  	public static final String KEY_NONCE_OBTAINING_NONCE = "nonce";
  	
  	// Web action (priority) to deceide which link to use
  	public static final byte WEB_ACTION_DEFAULT = 0;
  	/**
  	 * Priorities run from 0 to 4; the comment above ties them to choosing a link.
  	 */
  	public static final byte WEB_ACTION_AUTHENTICATED = 1;
  	public static final byte WEB_ACTION_PARTNER_TRANSACTION = 2;
  	public static final byte WEB_ACTION_FORMULAR = 3;
  	public static final byte WEB_ACTION_TRACKING = 4;
  	
  	// For data conversion
  	public static final String KEY_DATACONVERT_FEEDID = "feedId";
  	/**
  	 * The numeric and string feed ids use separate keys, "feedId" and "stringFeedId".
  	 */
  	public static final String KEY_DATACONVERT_ACCESSTOKEN = "accessToken";
  	public static final String KEY_DATACONVERT_TRAXUSER = "traxUser";
  	public static final String KEY_DATACONVERT_STRINGFEEDID = "stringFeedId";
  	
  	// For feed id conversion
  	public static final String KEY_FEEDIDCONVERT_FEEDID = "feedId";
  	
  	// Content API keys
  	public static final String KEY_CONTENT_EVENTS_FEED_ID = "feedId";
  	/**
  	 * Events are addressed by a feed id plus an event id.
  	 */
  	public static final String KEY_CONTENT_EVENTS_EVENT_ID = "eventId";
  	
  	// Personalize consumer
  	public static final String KEY_PERSONALIZE_CONSUMER = "consumerId";
  	
  	// Platform string featureset prefix
  	public static final String PLATFORMSTRING_FEATURESET_PREFIX = "1_";
  	
  	// Activation keys
  	public static final String KEY_ACTIVATION_TRAX_USERNAME = "traxUser";
  	/**
  	 * Same text as the intern register session and nonce keys.
  	 */
  	public static final String KEY_ACTIVATION_SESSION_ID = "sessionId";
  	public static final String KEY_ACTIVATION_HASHED_NONCE = "hashedNonce";
  	
}
