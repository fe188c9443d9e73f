package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IStringProvider;

/**
 * This simple class deliveres strings for the PluginController. It is
 * internally used and not for external use. For String- and URL-related
 * customizations, please adjust the options in the DefaultOptions class.
 */
public class StringProvider implements IStringProvider {

	/**
	 * Created on the first call to instance() and shared after that.
	 */
	private static StringProvider theInstance;

	private String platformString = "";
	/**
	 * Valid keys run 0 to 27. Slot 0 is never preset, so getString(0) returns null until setString
	 * fills it.
	 */
	private String[] strings = new String[28];
	/**
	 * Valid keys run 0 to 49. Slots 34, 35, 38 and 39 are never assigned, so getURL returns null
	 * for them as well as for out-of-range keys.
	 */
	private String[] urls = new String[50];
	

	public static IStringProvider instance() {
		if (theInstance==null) {
			theInstance = new StringProvider();
		}
		return theInstance;
	}


	/**
	 * The field initializers run first, so the first URL build sees an empty platformString and
	 * the help URLs have no platform segment.
	 */
	private StringProvider() {
		presetStrings();
		recomputeUrls(); //compute URLs
	}

	private void presetStrings() {
		strings[1] = "Enter chat";
		strings[2] = "Go to website";
		strings[3] = "Call";
		strings[4] = "Send sms";
		strings[5] = "Show on map";
		strings[6] = "Send to a friend";
		strings[7] = "m";
		strings[8] = "km";
		strings[9] = "ft";
		strings[10] = "yd";
		strings[11] = "mi";
		strings[12] = "within";
		strings[13] = "within";
		strings[14] = "Finding your location...";
		strings[15] = "Found your location. Connecting...";
		// BRAND_NAME and BRAND_LINK_URL are read once, when the instance is built. Later changes
		// to DefaultOptions do not reach these strings.
		strings[16] = "Connected to " + DefaultOptions.BRAND_NAME + ". Getting your channels...";
		strings[17] = "Fetching content...";
		strings[18] = "offline";
		strings[19] = "Categories";
		strings[21] = "Here:";
		strings[20] = "My Channels";
		strings[22] = "The servers are currently overloaded. Please try again later!";
		strings[23] = "I recommend: ";
		strings[24] = "Hi,\nI think you should take a look at this:\n\n";
		strings[25] = "\n\n----\nThis message was sent using " + DefaultOptions.BRAND_NAME + " (" + DefaultOptions.BRAND_LINK_URL + ")";
		strings[26] = "Favorites";
		strings[27] = "Friends";
	}

	@Override
	public void setString(short key, String replacementString) {
		// A negative key or one of 28 or more is only logged. A null replacementString is stored
		// as given.
		if (key>=0 && key<strings.length) {
			strings[key] = replacementString;
		} else {
			CoreLog.w("Tried to set invalid key "+key+". aborted.");
		}
	}

	@Override
	public String getString(short stringKey) {
		// An out-of-range key returns "" here, while getURL returns null for an out-of-range key.
		return (stringKey >= 0 && stringKey < strings.length)? strings[stringKey] : "";
	}

	@Override
	public String getURL(byte urlKey) {
		return (urlKey >= 0 && urlKey < urls.length)? urls[urlKey] : null;
	}

	/**
	 * Recomputes all URLs.
	 */
	public void recomputeUrls() {
		// One buffer is reused for every URL, so each toString() must be followed by a delete
		// before the next build starts.
		StringBuffer b = new StringBuffer();

		// This entry gets no scheme prefix, unlike the others.
		urls[16]
		= b.append(DefaultOptions.URL_SERVER_TIER)
			.append(DefaultOptions.URL_RELEASE)
			.append("aq").append("lu")
			.append(DefaultOptions.BRAND_DOMAIN)
				.toString();
		b.delete(0, b.length());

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

		// urls[7] is the base for most endpoints below, so it must be built before any entry that
		// appends to it.
		urls[7]
	   = b.append(basicServerURL)
	   		.append("mw")
	   		.append(DefaultOptions.BRAND_DOMAIN)
	   			.toString();
		b.delete(0, b.length());

		// urls[8] is the https counterpart of urls[7]. It is used only when USE_HTTPS is set.
		urls[8]
		= b.append(basicServerURLsecure)
			.append("mw")
			.append(DefaultOptions.BRAND_DOMAIN)
				.toString();
		b.delete(0, b.length());

		// With platformString "android/", the help URLs end in ".../<language>/android/fliplist".
		urls[1]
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

		urls[0] 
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

		urls[2]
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

		urls[3] 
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

		urls[4]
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

		// This entry is fixed and does not depend on any option. UpdateCheckJob posts to key 6.
		urls[6]
	    = "http://version.updates.example/v/current";
				
		b.delete(0, b.length());

		urls[9]
	    = b.append(urls[7]) 
			.append('/')
			.append("client")
			.append("/json/channels")
				.toString();
		b.delete(0, b.length());

		// USE_HTTPS switches only the metadata and credentials entries. Every other urls[7]-based
		// entry stays on http.
		if (DefaultOptions.USE_HTTPS) {
			urls[36]
		   = b.append(urls[8])
				.append('/')
				.append("client")
				.append("/json/metadata")
					.toString();
			b.delete(0, b.length());
			
			urls[10]
		   = b.append(urls[8])
				.append('/')
				.append("client")
				.append("/json/credentials")
					.toString();
		} else {
			urls[36]
		   = b.append(urls[7])
				.append('/')
				.append("client")
				.append("/json/metadata")
					.toString();
			b.delete(0, b.length());
			
			urls[10]
		   = b.append(urls[7])
				.append('/')
				.append("client")
				.append("/json/credentials")
					.toString();
		}
		b.delete(0, b.length());

		urls[5]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/account/activate.htm")
				.toString();
		b.delete(0, b.length());

		urls[12]
	    = b.append(urls[7])
			.append('/')
			.append("client")
			.append(DefaultOptions.JSON_NONCE ? "/json/nonce" : "/generateNonce")
				.toString();
		b.delete(0, b.length());

		urls[11]
          = b.append(urls[7])
				.append('/')
				.append("recommend/recommend")
				.append(".jsp")
					.toString();

		urls[13] = "http://maps.google.com/staticmap?";
		
		// Clears the text left over from building urls[11], which has no delete of its own.
		b.delete(0, b.length());
		
		urls[20] 
     	= b.append(urls[7])
 			.append("/servlets-war/xcode")
 				.toString();
		b.delete(0, b.length());

		urls[21]
		= b.append(basicServerURL)
			.append("ww")
			.append(DefaultOptions.BRAND_DOMAIN)
			.append("/map/iphone")
				.toString();
		b.delete(0, b.length());

		urls[22]
		= b.append(urls[7])
				.append('/')
				.append("user")
				.append("/json/account/register.json")
					.toString();
		b.delete(0, b.length());

		urls[23]
		= b.append(urls[7])
				.append('/')
				.append("user")
				.append("/store2/channels/list.json")
					.toString();
		b.delete(0, b.length());

		urls[24]
		= b.append(urls[7])
				.append('/')
				.append("user")
				.append("/store2/channels/search.json")
					.toString();
		b.delete(0, b.length());

		urls[25]
		= b.append(urls[7])
				.append('/')
				.append("user")
				.append("/store2/channels/search_suggestions.json")
					.toString();
		b.delete(0, b.length());

		urls[26]
		= b.append(urls[7])
				.append('/')
				.append("user")
				.append("/store2/channels/detail.json")
					.toString();
		b.delete(0, b.length());

		urls[27]
		= b.append(urls[7])
				.append("/user")
				.append("/store2/channels/ratings.json")
					.toString();
		b.delete(0, b.length());

		urls[32]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/store2/channels/listmy.json")
				.toString();
		b.delete(0, b.length());

		urls[28]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/store2/channels/subscribe.json")
				.toString();
		b.delete(0, b.length());

		urls[29]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/store2/channels/unsubscribe.json")
				.toString();
		b.delete(0, b.length());

		urls[30]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/store2/channels/rate.json")
				.toString();
		b.delete(0, b.length()); 
		
		urls[31]
		= b.append(urls[7])
			.append('/')
			.append("user")
			.append("/store2/channels/ratings.json")
				.toString();
		b.delete(0, b.length());

		urls[33]
		= b.append(urls[7])
	    	.append('/')
	    	.append("user")
	    	.append("/store2/channels/report_spam.json")
	    		.toString();
		b.delete(0, b.length());
		
		urls[37]
		= b.append(urls[7])
		.append("/")
		.append("client")
		.append("/")
		.append("json/idString").toString();
				
		b.delete(0, b.length());
		
		urls[14]
		= b.append(urls[7])
			.append('/')
			.append("content")
			.append("/geocode")
				.toString();
		b.delete(0, b.length());

		urls[15]
		= b.append(urls[7])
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

		urls[40]
         	= b
                .append(basicWallPath)
                .append("fetchinfo")
				.toString();
		b.delete(0, b.length());
		
		urls[17]
        	= b.append(basicWallPath)
                .append("userActivities")
			  	.toString();
		b.delete(0, b.length());
		
		urls[43]
		= b.append(basicWallPath)
	        .append("contacts")
		  	.toString();
		b.delete(0, b.length());

		
		urls[42]
        	= b.append(basicWallPath)
                .append("comment")
			  	.toString();
		b.delete(0, b.length());
		urls[41]
        	= b.append(basicWallPath)
                .append("like")
			  	.toString();
		b.delete(0, b.length());
		urls[44]
         	= b.append(basicWallPath)
                .append("reportComment")
			  	.toString();
		b.delete(0, b.length());
		urls[18]
        	= b.append(basicWallPath)
                .append("checkin")
			  	.toString();
		b.delete(0, b.length());
		urls[19]
          	= b.append(basicWallPath)
                .append("attend")
			  	.toString();
		b.delete(0, b.length());
		urls[46]
            = b.append(basicWallPath)
                .append("friendsCheckins")
			  	.toString();
		b.delete(0, b.length());

		urls[45]
         	= b.append(basicWallPath)
                .append("browsethewall/")
			  	.toString();
		b.delete(0, b.length());
		
		urls[47] = "http://maps.google.com/maps/?q=";
		
		// This entry is built from basicServerURL, so it is always http whatever USE_HTTPS says.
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
		
		urls[49]
	    = b.append(basicWallPath)
        	.append("fetchappid")
		  	.toString();
		b.delete(0, b.length());
	}

	/**
	 * A missing trailing slash is added, so "android" becomes "android/". An empty string becomes
	 * "/", which gives ".../<language>//overview". All URLs are then rebuilt, and strings fetched
	 * earlier keep their old values.
	 */
	protected void setPlatformString(String nuPlatfromString) {
		this.platformString = nuPlatfromString;
		if (!platformString.endsWith("/")) {
			platformString+="/";
		}
		this.recomputeUrls();
	}

}
