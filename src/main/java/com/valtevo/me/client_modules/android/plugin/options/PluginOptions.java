package com.valtevo.me.client_modules.android.plugin.options;

import com.valtevo.me.client_modules.android.plugin.EmptyHeaderFooterFactory;
import com.valtevo.me.client_modules.android.plugin.EmptyMenuItemFactory;
import com.valtevo.me.client_modules.android.plugin.IFooterFactory;
import com.valtevo.me.client_modules.android.plugin.IHeaderFactory;
import com.valtevo.me.client_modules.android.plugin.ILayoutModifier;
import com.valtevo.me.client_modules.android.plugin.IMenuDecorator;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.social_location.header.SocialLocationHeaderFactory;

/**
 * Static switches and plugin hooks. Plain fields are public and writable. The header and footer
 * factories, menu decorator, layout modifier and callback receiver are private behind setters and
 * getters. None of them are volatile or synchronized, so set them before other threads read them.
 */
public class PluginOptions {
	public static String MAP_API_KEY = "YOUR_MAP_API_KEY";
	
	/** When true puts inset inside edittext. When false only logo at button right */
	static public boolean POWERED_BY_VALTEVO_INSET = false;
	static public boolean POWERED_BY_VALTEVO_SUBLINE = false;
	
	/** Enable the Android widget */
	public static boolean ENABLE_WIDGET = true;
    
    /** Enable the facebook login and linkage */
    public static boolean ENABLE_FACEBOOK = true;
    
    public static boolean ENABLE_POSITION_SIMULATOR = false;
    
    public static boolean ENABLE_COMMENTS = true;
    public static boolean ENABLE_MARK_COMMENT_AS_SPAM = true;
    
    public static boolean ENABLE_LOCAL_WALL = false;
    
    public static boolean ENABLE_FAVORITES_PAGE = true;
    public static boolean ENABLE_FRIENDS_PAGE = true;
    
    public static boolean ENABLE_PROMO_AREA = false;
    
    /** Enable compass or always show direction as if the user was facing the direction of his walking?*/
    public static boolean ENABLE_COMPASS = true; 
		
	/**
	 * -1 sits outside the 0..2 range used by the other page indices, matching ENABLE_LOCAL_WALL
	 * being false.
	 */
	public static int PAGE_INDEX_LOCAL_WALL = -1;
	public static int PAGE_INDEX_FAVORITES = 0;
	public static int PAGE_INDEX_CHANNELS = 1;
	public static int PAGE_INDEX_FRIENDS = 2;
	
	/** Channels that will not be logged in and do not count towards the maSubscriptions limit */
	public static String[] CHANNEL_IGNORE_TAGS = new String[] {
		"favs", 
		"friendsCheckin"
	};
	
	/** Channels that will always be updated no matter what */
	public static long[] UPDATE_SUBSCRIBED_CHANNELS = new long[]{};
	
	public static boolean USE_ALIEN_REGISTRATION = false;
	public static String ALIEN_REGISTRATION_NAME = "*unknown*";
	
	/** Default: false */
    public static boolean SHOW_SERVICES_SCREEN = false;
    	
	/** Default: false */
    public static boolean ALLOW_NOTIFICATIONS = false;

    /** Default: true */
    public static boolean SHOW_OFF_OPTION = true;

    /** Default: false */
    public static boolean SHOW_VALTEVO_EULA = false;

    /** Default: false */
    public static boolean SHOW_VALTEVO_HELP = false;

    /** Default: true */
    public static boolean AUTO_STOP_BACKEND = true;
    
    public static boolean SHOW_FACEBOOK_LOGOUT_ON_MAINDECK = true;
    
    public static boolean ADD_TRAFFIC_OPTION_ON_MAP_SCREENS = true;
    
    /** Display the first start dialog on app start. Default: false */
    public static boolean SHOW_FIRST_START_DIALOG = false;
    
    /** Display the update dialog. Default: true */
    public static boolean SHOW_UPDATE_DIALOG = true;
    
    /** After how many app starts show the rating dlg; -1 never */
    public static int NUMBER_OF_STARTS_UNTIL_RATING = -1;
    
    /** Set to true to add the possibility of a normal valtevo login */
    public static boolean ALLOW_VALTEVO_LOGIN = false;
    
    public static boolean ENABLE_MY_PROFILE = false;
	
    /**
     * The defined IHeaderFactory-instance carries an implementation of a header for the main screen to display
     * static information about the app, including but not limited to: channel, brand, important head line.
     */
    private static IHeaderFactory headerFactory = new SocialLocationHeaderFactory();
    
    /**
     * Stores the argument unchecked, so passing null makes getHeaderFactory return null.
     */
    public static void setHeaderFactory(IHeaderFactory nuHeaderFactory) {
    	PluginOptions.headerFactory = nuHeaderFactory;
    }
    
    /**
     * The defined IFooterFactory-instance carries an implementation of a footer for the main screen to display
     * advanced information which normally unused information.
     */
    private static IFooterFactory footerFactory = new EmptyHeaderFooterFactory();
    
    /**
     * Stores the argument unchecked and replaces the EmptyHeaderFooterFactory default.
     */
    public static void setFooterFactory(IFooterFactory nuFooterFactory) {
    	PluginOptions.footerFactory = nuFooterFactory;
    }
    
    /**
     * The defined IMenuDecorator decorates menu items, order, visibility as well as their execution methods.
     */
    private static IMenuDecorator menuDecorator = new EmptyMenuItemFactory();
    
    /**
     * Unlike the factories and decorator, this has no default object, so getLayoutModifer returns
     * null until setLayoutModifer is called.
     */
    private static ILayoutModifier layoutModifer = null;
    
    /**
     * Null until setActivityCallbacks runs.
     */
    private static IPluginActivityCallbackReceiver activityCallbacks = null;
    
    //----------------------------------------------------------------------------------------------
    //  set and get methods 
    //----------------------------------------------------------------------------------------------
    public static void setMenuDecorator(IMenuDecorator nuMenuDecorator) {
    	// Replaces the default EmptyMenuItemFactory without a null check.
    	PluginOptions.menuDecorator = nuMenuDecorator;
    }
    
    public static void setActivityCallbacks(IPluginActivityCallbackReceiver activityCallbacks) {
    	PluginOptions.activityCallbacks = activityCallbacks;
    }
    
    /**
     * Returns null unless setActivityCallbacks was called with an object, so callers must check.
     */
    public static IPluginActivityCallbackReceiver getCallbackReceiver() {
    	return PluginOptions.activityCallbacks;
    }
    
    public static IHeaderFactory getHeaderFactory() {
    	return PluginOptions.headerFactory;
    }
    
    public static IFooterFactory getFooterFactory() {
    	return PluginOptions.footerFactory;
    }
    
    public static IMenuDecorator getMenuDecorator() {
    	return PluginOptions.menuDecorator;
    }
    
    public static void setLayoutModifer(ILayoutModifier layoutModifer) {
    	PluginOptions.layoutModifer = layoutModifer;
    }
    
    /**
     * Returns null unless setLayoutModifer was called with an object.
     */
    public static ILayoutModifier getLayoutModifer() {
    	return PluginOptions.layoutModifer;
    }
}
