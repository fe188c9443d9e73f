/*
 * Holds the one shared instance that serves UI texts and endpoint URLs, in two fixed-size arrays
 * indexed by the key constants of IStringProvider. The constructor fills the English texts and
 * then builds every URL from DefaultOptions values. setString overrides single texts at runtime.
 * setPlatformString normalizes the platform segment and rebuilds all URLs, so lookups always
 * reflect the latest platform value. Lookups are bounds-checked: an out-of-range text key gives ""
 * and an out-of-range URL key gives null.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IStringProvider;

/**
 * This simple class deliveres strings for the PluginController. It is
 * internally used and not for external use. For String- and URL-related
 * customizations, please adjust the options in the DefaultOptions class.
 */
public class StringProvider implements IStringProvider {

	/**
	 * Created by the first instance() call and returned by every later call; the constructor is
	 * private, so instance() is the only way to obtain it.
	 */
	private static StringProvider theInstance;

	/**
	 * Inserted into each help URL right after the language segment; it starts empty, so help URLs
	 * carry no platform segment until setPlatformString is called.
	 */
	private String platformString = "";
	/**
	 * Indexed by the STRING_* keys and sized STRINGS_COUNT, so any slot that presetStrings does
	 * not fill stays null, and getString returns null for it.
	 */
	private String[] strings = new String[STRINGS_COUNT];
	/**
	 * Indexed by the URL_* keys and fully rewritten by each recomputeUrls call.
	 */
	private String[] urls = new String[URLS_COUNT];
	

	public static IStringProvider instance() {
		if (theInstance==null) {
			theInstance = new StringProvider();
		}
		return theInstance;
	}


	private StringProvider() {
		presetStrings();
		recomputeUrls(); //compute URLs
	}

	private void presetStrings() {
		strings[STRING_ENTER_CHAT] = "Enter chat";
		strings[STRING_SHOW_DETAILS] = "Go to website";
		strings[STRING_CALL] = "Call";
		strings[STRING_SEND_SMS] = "Send sms";
		strings[STRING_SHOW_ON_MAP] = "Show on map";
		strings[STRING_SEND_EVENT] = "Send to a friend";
		strings[STRING_METER] = "m";
		strings[STRING_KILOMETER] = "km";
		strings[STRING_FEET] = "ft";
		strings[STRING_YARD] = "yd";
		strings[STRING_MILES] = "mi";
		strings[STRING_WITHIN] = "within";
		// STRING_CLOSER_THAN and STRING_WITHIN start with the same text, so overriding one with
		// setString leaves the other unchanged.
		strings[STRING_CLOSER_THAN] = "within";
		strings[STRING_INIT_PRE_POSITION] = "Finding your location...";
		strings[STRING_INIT_PRE_CREDENTIALS] = "Found your location. Connecting...";
		strings[STRING_INIT_PRE_DASHBOARD] = "Connected to " + DefaultOptions.BRAND_NAME + ". Getting your channels...";
		strings[STRING_INIT_PRE_CONTENT] = "Fetching content...";
		strings[STRING_OFFLINE] = "offline";
		strings[STRING_SHOP_CATALOG] = "Categories";
		strings[STRING_HERE_COLON] = "Here:";
		strings[STRING_SHOP_MY_CHANNELS] = "My Channels";
		strings[STRING_SERVER_OVERLOAD] = "The servers are currently overloaded. Please try again later!";
		strings[STRING_EMAIL_SUBJECT_PREFIX] = "I recommend: ";
		strings[STRING_EMAIL_TEXT_PRE_CONTENT] = "Hi,\nI think you should take a look at this:\n\n";
		strings[STRING_EMAIL_TEXT_POST_CONTENT] = "\n\n----\nThis message was sent using " + DefaultOptions.BRAND_NAME + " (" + DefaultOptions.BRAND_LINK_URL + ")";
		strings[STRING_FAVORITES] = "Favorites";
		strings[STRING_FRIENDS] = "Friends";
	}

	@Override
	public void setString(short key, String replacementString) {
		// Keys outside 0..strings.length-1 are logged and ignored, leaving the array unchanged; a
		// null replacement is stored as is and is later returned by getString.
		if (key>=0 && key<strings.length) {
			strings[key] = replacementString;
		} else {
			CoreLog.w("Tried to set invalid key "+key+". aborted.");
		}
	}

	@Override
	public String getString(short stringKey) {
		// An out-of-range key yields an empty string, not null; an in-range key returns whatever
		// is stored, which may be null.
		return (stringKey >= 0 && stringKey < strings.length)? strings[stringKey] : "";
	}

	@Override
	public String getURL(byte urlKey) {
		// Unlike getString, an out-of-range key yields null here.
		return (urlKey >= 0 && urlKey < urls.length)? urls[urlKey] : null;
	}

	/**
	 * Recomputes all URLs.
	 */
	public void recomputeUrls() {
		// One buffer is reused for every entry: each entry appends onto it and calls toString, and
		// then the buffer is emptied with delete(0, length). Skipping a delete would prefix the
		// next entry with the previous entry's text.
		StringBuffer b = new StringBuffer();

		// Built without a scheme prefix, unlike basicServerURL and basicServerURLsecure below.
		urls[URL_LOOKUP]
		= b.append(DefaultOptions.URL_SERVER_TIER)
			.append(DefaultOptions.URL_RELEASE)
			.append("aq").append("lu")
			.append(DefaultOptions.BRAND_DOMAIN)
				.toString();
		b.delete(0, b.length());

		// Shared http prefix for the middleware and help entries; it must be built before them
		// because they append to it.
		String basicServerURL = b
				.append("http://")
				.append(DefaultOptions.URL_SERVER_TIER)
				.append(DefaultOptions.URL_RELEASE)
				.append("aq")
					.toString();
		b.delete(0, b.length());

		String basicServerURLsecure = b
				.append("https://")
				.append(DefaultOptions.URL_SERVER_TIER)
				.append(DefaultOptions.URL_RELEASE)
				.append("aq")
					.toString();
		b.delete(0, b.length());

		// urls[URL_MIDDLEWARE] is the base for most endpoints below, so it must be built before any
		// entry that appends to it.
		urls[URL_MIDDLEWARE]
	   = b.append(basicServerURL)
	   		.append("mw")
	   		.append(DefaultOptions.BRAND_DOMAIN)
	   			.toString();
		b.delete(0, b.length());

		// urls[URL_MIDDLEWARE_SECURE] is the https counterpart of urls[URL_MIDDLEWARE]. It is used
		// only when USE_HTTPS is set.
		urls[URL_MIDDLEWARE_SECURE]
		= b.append(basicServerURLsecure)
			.append("mw")
			.append(DefaultOptions.BRAND_DOMAIN)
				.toString();
		b.delete(0, b.length());

		// Help entries follow basicServerURL + "ww" + BRAND_DOMAIN + "/help/" + BRANDING + "/" +
		// LANGUAGE_CODE + "/" + platformString + page. With platformString "android/" the page
		// lands at ".../android/fliplist"; with the initial empty string it sits directly after
		// the language segment.
		urls[URL_HELP_FLIPLIST]
	   = b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/help/")
			.append(DefaultOptions.BRANDING)
			.append('/')
			.append(DefaultOptions.LANGUAGE_CODE)
			.append('/')
			.append(platformString) 
			.append("fliplist")
				.toString();
		b.delete(0, b.length());

		urls[URL_HELP_OVERVIEW] 
	   = b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/help/")
			.append(DefaultOptions.BRANDING)
			.append('/')
			.append(DefaultOptions.LANGUAGE_CODE)
			.append('/')
			.append(platformString) 
			.append("overview")
				.toString();
		b.delete(0, b.length());

		urls[URL_HELP_SERVICES]
	   = b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/help/")
			.append(DefaultOptions.BRANDING)
			.append('/')
			.append(DefaultOptions.LANGUAGE_CODE)
			.append('/')
			.append(platformString) 
			.append("settings")
				.toString();
		b.delete(0, b.length());

		urls[URL_HELP_RESULT_LIST] 
	    = b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/help/")
			.append(DefaultOptions.BRANDING)
			.append('/')
			.append(DefaultOptions.LANGUAGE_CODE)
			.append('/')
			.append(platformString) 
			.append("resultlist")
				.toString();
		b.delete(0, b.length());

		urls[URL_HELP_CHANNEL_MAP]
	    = b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/help/")
			.append(DefaultOptions.BRANDING)
			.append('/')
			.append(DefaultOptions.LANGUAGE_CODE)
			.append('/')
			.append(platformString) 
			.append("channelmap")
				.toString();
		b.delete(0, b.length());

		// This entry is fixed and does not depend on any option. UpdateCheckJob posts to this key.
		urls[URL_UPDATE_CHECK_URL]
	    = "http://version.updates.example/v/current";
				
		b.delete(0, b.length());

		// This is urls[URL_MIDDLEWARE] followed by "/client/json/channels", so it stays on http
		// whatever USE_HTTPS is.
		urls[URL_SERVICE_META_DATA]
	    = b.append(urls[URL_MIDDLEWARE]) 
			.append('/')
			.append("client")
			.append("/json/channels")
				.toString();
		b.delete(0, b.length());

		// USE_HTTPS switches only the metadata and credentials entries. Every other
		// urls[URL_MIDDLEWARE]-based entry stays on http.
		if (DefaultOptions.USE_HTTPS) {
			urls[URL_CLIENT_META_DATA]
		   = b.append(urls[URL_MIDDLEWARE_SECURE])
				.append('/')
				.append("client")
				.append("/json/metadata")
					.toString();
			b.delete(0, b.length());
			
			urls[URL_CREATE_CREDENTIALS]
		   = b.append(urls[URL_MIDDLEWARE_SECURE])
				.append('/')
				.append("client")
				.append("/json/credentials")
					.toString();
		} else {
			urls[URL_CLIENT_META_DATA]
		   = b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("client")
				.append("/json/metadata")
					.toString();
			b.delete(0, b.length());
			
			urls[URL_CREATE_CREDENTIALS]
		   = b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("client")
				.append("/json/credentials")
					.toString();
		}
		// Clears the buffer after whichever branch ran. The USE_HTTPS branch has no delete after
		// its last entry, so this line is what keeps urls[URL_ACTIVATION] from starting with the
		// credentials URL.
		b.delete(0, b.length());

		urls[URL_ACTIVATION]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/account/activate.htm")
				.toString();
		b.delete(0, b.length());

		// DefaultOptions.JSON_NONCE picks one of two endpoint paths under the same client prefix.
		urls[URL_NONCE_CREATION]
	    = b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("client")
			.append(DefaultOptions.JSON_NONCE ? "/json/nonce" : "/generateNonce")
				.toString();
		b.delete(0, b.length());

		urls[URL_EMAIL_SERVLET]
          = b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("recommend/recommend")
				.append(".jsp")
					.toString();

		urls[URL_STATIC_MAP_SOURCE] = "http://maps.google.com/staticmap?";
		
		// Clears the text left over from building urls[URL_EMAIL_SERVLET], which has no delete of
		// its own.
		b.delete(0, b.length());
		
		urls[URL_CELLID_CODE] 
     	= b.append(urls[URL_MIDDLEWARE])
 			.append("/servlets-war/xcode")
 				.toString();
		b.delete(0, b.length());

		urls[URL_GOOGLE_MAPS_SITE]
		= b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/map/iphone")
				.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_REGISTER]
		= b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("user")
				.append("/json/account/register.json")
					.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_LIST]
		= b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("user")
				.append("/store2/channels/list.json")
					.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_SEARCH]
		= b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("user")
				.append("/store2/channels/search.json")
					.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_SEARCHSUGGESTIONS]
		= b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("user")
				.append("/store2/channels/search_suggestions.json")
					.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_DETAIL]
		= b.append(urls[URL_MIDDLEWARE])
				.append('/')
				.append("user")
				.append("/store2/channels/detail.json")
					.toString();
		b.delete(0, b.length());

		// Appends "/user" as one piece, which gives the same shape as the entries that append '/'
		// and "user" separately.
		urls[URL_INTERN_SHOP_RATINGS]
		= b.append(urls[URL_MIDDLEWARE])
				.append("/user")
				.append("/store2/channels/ratings.json")
					.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_LISTMY]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/store2/channels/listmy.json")
				.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_SUBSCRIBE]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/store2/channels/subscribe.json")
				.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_UNSUBSCRIBE]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/store2/channels/unsubscribe.json")
				.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_UPDATE_RATING]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/store2/channels/rate.json")
				.toString();
		b.delete(0, b.length()); 
		
		urls[URL_INTERN_SHOP_MORE_COMMENTS]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("user")
			.append("/store2/channels/ratings.json")
				.toString();
		b.delete(0, b.length());

		urls[URL_INTERN_SHOP_REPORT_SPAM]
		= b.append(urls[URL_MIDDLEWARE])
	    	.append('/')
	    	.append("user")
	    	.append("/store2/channels/report_spam.json")
	    		.toString();
		b.delete(0, b.length());
		
		urls[URL_PULL_STRING]
		= b.append(urls[URL_MIDDLEWARE])
		.append("/")
		.append("client")
		.append("/")
		.append("json/idString").toString();
				
		b.delete(0, b.length());
		
		urls[URL_GATEWAY_GEOCODER]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("content")
			.append("/geocode")
				.toString();
		b.delete(0, b.length());

		urls[URL_GATEWAY_REVERSE_GEOCODER]
		= b.append(urls[URL_MIDDLEWARE])
			.append('/')
			.append("content")
			.append("/reversegeocode")
				.toString();
		b.delete(0, b.length());
		
		//wall urls
		String basicWallPath =              
                b
                .append((DefaultOptions.WALL_HTTPS? "https://" : "http://"))
                .append(DefaultOptions.URL_SERVER_TIER_WALL)
				.append(DefaultOptions.URL_RELEASE_WALL)
				.append("aq")
				.append("gr")
				.append(DefaultOptions.BRAND_DOMAIN)
				.append("/ug/")
				.toString();
		b.delete(0, b.length());

		urls[URL_SOCIAL_FETCH_INFO]
         	= b
                .append(basicWallPath)
                .append("fetchinfo")
				.toString();
		b.delete(0, b.length());
		
		urls[URL_SOCIAL_FETCH_CHECKIN_ATTENDANCES]
        	= b.append(basicWallPath)
                .append("userActivities")
			  	.toString();
		b.delete(0, b.length());
		
		urls[URL_SOCIAL_CONTACTS]
		= b.append(basicWallPath)
	        .append("contacts")
		  	.toString();
		b.delete(0, b.length());

		
		urls[URL_SOCIAL_COMMENT]
        	= b.append(basicWallPath)
                .append("comment")
			  	.toString();
		b.delete(0, b.length());
		urls[URL_SOCIAL_LIKE]
        	= b.append(basicWallPath)
                .append("like")
			  	.toString();
		b.delete(0, b.length());
		urls[URL_SOCIAL_MARK_AS_SPAM]
         	= b.append(basicWallPath)
                .append("reportComment")
			  	.toString();
		b.delete(0, b.length());
		urls[URL_SOCIAL_CHECKIN]
        	= b.append(basicWallPath)
                .append("checkin")
			  	.toString();
		b.delete(0, b.length());
		urls[URL_SOCIAL_ATTEND]
          	= b.append(basicWallPath)
                .append("attend")
			  	.toString();
		b.delete(0, b.length());
		urls[URL_SOCIAL_FETCH_FRIEND_CHECKINS]
            = b.append(basicWallPath)
                .append("friendsCheckins")
			  	.toString();
		b.delete(0, b.length());

		urls[URL_USER_PROFILE_PAGE]
         	= b.append(basicWallPath)
                .append("browsethewall/")
			  	.toString();
		b.delete(0, b.length());
		
		urls[URL_GOOGLE_MAPS_SPOT_PREFIX] = "http://maps.google.com/maps/?q=";
		
		// Built from basicServerURL + "mw" + BRAND_DOMAIN, which is the same text as
		// urls[URL_MIDDLEWARE]. The result therefore equals urls[URL_MIDDLEWARE] +
		// "/user/previewcode/add.json" and stays on http.
		urls[48]
	    = b.append(basicServerURL)
			.append("mw")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append('/')
       		.append("user")
       		.append('/')
       		.append("previewcode/add.json") 
				.toString();
		b.delete(0, b.length());
		
		urls[URL_FETCH_APP_ID]
	    = b.append(basicWallPath)
        	.append("fetchappid")
		  	.toString();
		b.delete(0, b.length());
	}

	/**
	 * Normalizes the value to end in "/", e.g. "android" becomes "android/" and "" becomes "/". It
	 * then rebuilds every URL so the help entries pick up the new value. A null argument throws
	 * NullPointerException at endsWith.
	 */
	protected void setPlatformString(String nuPlatfromString) {
		this.platformString = nuPlatfromString;
		if (!platformString.endsWith("/")) {
			platformString+="/";
		}
		this.recomputeUrls();
	}

}
