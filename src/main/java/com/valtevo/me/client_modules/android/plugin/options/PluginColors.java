package com.valtevo.me.client_modules.android.plugin.options;

import android.graphics.Color;

/**
 * All values are packed ARGB ints as built by android.graphics.Color. Fields are public, static
 * and writable, so any code can retheme at runtime. The static block near the end runs after every
 * field initializer above it and replaces some defaults.
 */
public class PluginColors {
    /** Background tint behind backpane bitmap */
    public static int backpane = Color.rgb(192, 255, 0); // Neon Gruen
    
    /** Selection color - used for the background on selected items */
    public static int selectionColor = Color.rgb(255, 170, 153); // Valtevo - Hellrot
    
    /**
     * Alpha 80 of 255 is about 31% black. The light variant below, at alpha 60, is about 24%.
     */
    public static int shadowColorDeep = Color.argb(80, 0, 0, 0);
    public static int shadowColorLight = Color.argb(60, 0, 0, 0);

    /** Color for line indicating where to go */
    public static int directionVisualizer = Color.rgb(50, 220, 50);
    
    /** Background color mainly used for the lists and detail pages */
    public static int background = Color.rgb(255, 255, 255);
    
    /** Scrollbar background */
    public static int scrollbar_Background = Color.DKGRAY;
    
    /** Scrollbar not scrolled thumb */
    public static int scrollbar_Thumb = Color.WHITE;
    
    // Maindeck
    /** Channmel name */
    public static int maindeck_ChannelName = Color.rgb(0, 0, 0);
    /** Event Count color */
    public static int maindeck_EventCount = Color.rgb(255, 255, 255);
    /** Select Frame color */
    public static int maindeck_SelectFrame = Color.rgb(255, 170, 153);    
    
    /** Popup header gradient start color */
    public static int maindeck_Header = Color.argb(128, 255, 255, 255);
    /** Popup header pressed gradient start color */
    public static int maindeck_HeaderSelected = Color.WHITE;
    
	/** color of the "und was denken sie" */
    public static int socialpage_PostNowTxt = Color.rgb(128, 128, 128);
    
    /** colors and their positions of maindeck page indicator gradient */
    public static int[] maindeck_PageIndicatorGradient = new int[] {
    	Color.rgb(60, 60, 60), 0xffa4a1a4, 0xff7b797b, 
    };
    
    // ListScreen
    /** ListScreen headline */
    public static int listscreen_Headline = Color.rgb(0, 0, 0);
    /** ListScreen text snippet */
    public static int listscreen_Snippet = Color.rgb(96, 96, 96);
    /** ListScreen distance */
    public static int listscreen_Distance = Color.rgb(112, 112, 112);
    /** ListScreen preview color of social list */
    public static int listscreen_Preview = Color.rgb(0, 0, 0);
    /** ListScreen separator divider color top */
    public static int listscreen_RowSeparatorTop = Color.WHITE;
    /** ListScreen separator divider color bottom */
    public static int listscreen_RowSeparatorBottom = Color.rgb(190, 190, 190);
    /** Preview press bar color */
    public static int listscreen_PreviewPressBar = Color.rgb(200, 50, 50);
    /** Selected Preview Row background */
    public static int listscreen_SelectRowBackground = Color.rgb(200, 200, 185);
    /** Clicked Preview Row background */
    public static int listscreen_ClickedRowBackground = Color.rgb(255, 170, 0);
    /** Checked Preview Row background color */
    public static int listscreen_CheckedRowBackground = 0x7810ff00;
    /** color of the row when it is beeing deleted */
    public static int listscreen_DeletingRowBackground = Color.LTGRAY;
    /** color of the map button text */
    public static int listscreen_MapButtonText = Color.WHITE;
    /** color of the editable rows' backgrounds */
    public static int listscreen_PersistentRowBackground = Color.argb(100, 150, 150, 150);
    
    // EventReadIndicator
    public static int eventReadIndicator_read = 0xFF595959;
    /**
     * Each rim is a darker shade of its fill, for example a 0x59 grey fill with a 0x28 rim.
     */
    public static int eventReadIndicator_read_rim = 0xFF282828;
    public static int eventReadIndicator_unread = 0xFFFF3232;
    public static int eventReadIndicator_unread_rim = 0xFFB43232;
    /**
     * Alpha 0x80 = 128, so this white is about half transparent.
     */
    public static int eventReadIndicator_pin_overlay = 0x80FFFFFF;
    /** easteregg alternate colors */
    public static int eventReadIndicator_easteregg_read = 0xffc2960f;
    /** easteregg alternate colors */
    public static int eventReadIndicator_easteregg_read_rim = 0xff4c4c4c;
    /** easteregg alternate colors */
    public static int eventReadIndicator_easteregg_unread = 0xfff2a62f;
    /** easteregg alternate colors */
    public static int eventReadIndicator_easteregg_unread_rim = 0xffb42f1c;
    
    // DetailScreen
    /** ContentPanel background color */
    public static int detailpage_ContentPanel = Color.rgb(239, 239, 239);
    /** ContentPanel rim color */
    public static int detailpage_ContentPanelRim = Color.rgb(221, 221, 221);
    /** ContentPanel Arrows color top */
    public static int detailpage_Arrows = Color.DKGRAY;
    /** ContentPanel Headline */
    public static int detailpage_Headline = Color.rgb(33, 33, 33);
    /** ContentPanel Content */
    public static int detailpage_Content = Color.rgb(0, 0, 0);
    
    /** Content Back */
    public static int detailpage_ContentBack = Color.rgb(255, 255, 255);
    
    /** color of contentblock's background when selected */
    public static int detailpage_ContentBackSelected = Color.rgb(80, 80, 80);
    /** color of contentblock's border when not selected */
    public static int detailpage_ContentBlockFrame = Color.GRAY;
    /** color of contentblock's border when selected */
    public static int detailpage_ContentBlockFrameSelected = Color.rgb(255, 128, 10);

    /** color of contentblock's background when clicked */
    public static int detailpage_ContentBlockClickFrame = Color.argb(100, 0, 0, 0);
    
    /** ContentPanel Distance */
    public static int detailpage_Distance = Color.rgb(0, 0, 0);
    /** ContentPanel Headline when outdated */
    public static int detailpage_HeadlineOutdated = Color.rgb(99, 99, 99);
    /** ContentPanel Content when outdated */
    public static int detailpage_ContentOutdated = Color.rgb(170, 170, 170);
    /** ContentPanel Distance to local position when outdated */
    public static int detailpage_DistanceOutdated = Color.rgb(170, 170, 170);
    
    /** call to action color for "do you have something to comment" */
    public static int detailpage_CommentFromLocal = Color.rgb(200, 85, 85);

    /** Comment Benefit Text color */
    public static int detailpage_Benefit = Color.WHITE;
    
    // Map
    public static int map_InaccuracyDisk = Color.rgb(0, 255, 0);
    
    // Settings
    public static int settings_RowBackground = Color.rgb(229, 229, 229);
    /**
     * The highlighted column is darker (208) than the plain row background (229).
     */
    public static int settings_ColumnHighlighted = Color.rgb(208, 208, 208);
    /**
     * Alpha 221 of 255 is about 87% opaque.
     */
    public static int settings_ActiveRow = Color.argb(221, 176, 176, 176);
    /**
     * Alpha 153 of 255 is 60% white.
     */
    public static int settings_LogoColor = Color.argb(153, 255, 255, 255);
    public static int settings_RowSeparator = Color.rgb(255, 255, 255);
    
    /** Gps state row colors */
    public static int[] settings_GpsStateColors = new int[] {
    	0xaa2ebe00, // Disabled
    	0xaab6ff00, // Enabling
    	0xaaffae00, // Waiting
    	0xaaff1500 // Active
    };

    /**
     * Copies the value background holds at this point, which is white. The static block reassigns
     * background later, but that does not reach this field, so it stays rgb(255, 255, 255).
     */
    public static int settings_GpsRowBackgroundColor = background;
    
    //Shop
    /** color of the list background */
    public static int shop_Background = Color.WHITE;
    
    /** color of the text in the buttons */
    public static int shoplist_ButtonText = Color.rgb(0, 0, 0);
    
    public static int shop_FeaturedBackground = Color.GRAY;
    public static int shop_FeaturedHeadline = Color.WHITE;
    
    /** color of consumables/channel title */
    public static int shoplist_Title = Color.rgb(33, 33, 33);
    /** color of Provider */
    public static int shoplist_Provider = Color.DKGRAY;
    /** color of price title theme*/
    public static int shoplist_Price = Color.rgb(20, 20, 255);
    /** color of free title theme*/
    public static int shoplist_Free = Color.rgb(20, 110, 20);
    /** color of subscribed title theme*/
    public static int shoplist_AlreadyPaid = Color.rgb(80, 80, 20);
    
    /** detailview ChannelTitle color */    
    public static int shopdetails_Content = Color.rgb(0, 0, 0);
    /** detailview NickName on CommentList color */
    public static int shopdetails_CommenterNick =  Color.rgb(50, 50, 0);
    /** detailview Comment on CommentList color */
    public static int shopdetails_Comment = Color.rgb(80, 80, 0);
    /** detailview Date on CommentList color */
    public static int shopdetails_Date = Color.rgb(80, 80, 0);
    
    /** channel title in details view */
    public static int shopdetails_SubChannelTitle = shoplist_Title;
    /** channel provider in details view */
    public static int shopdetails_SubChannelProvider = shoplist_Provider;

    /** PageIndicator active color */
    public static int shopdetails_PageIndicatorActive = Color.DKGRAY;
    /** PageIndicator inactive color */
    public static int shopdetails_PageIndicatorInactive = Color.LTGRAY;    
    
    /** colors and their positions of channel details page indicator gradient */
    public static int[] shopdetails_PageIndicatorGradient = new int[] {
    	detailpage_ContentPanelRim, Color.WHITE, Color.WHITE
    };
    
    //Browser
    /** color of progressbar at start */
    public static int browser_progressStart = Color.rgb(193, 39, 45);
    
    /** color of progressbar at end*/
    public static int browser_progressEnd = Color.rgb(247, 147, 30);
    
    public static int promo_background = Color.rgb(51, 51, 51);
    public static int promo_text = Color.rgb(204, 170, 170);
    
    public static int powered_by_inset = Color.rgb(221, 221, 221);
    public static int favorite_remove_clock = Color.rgb(255, 0, 0);
    
    // Social location theme overrides
    static {
		// Static initializers run in textual order, so these assignments overwrite the defaults
		// above. Fields that copied a value earlier keep the old value:
		// settings_GpsRowBackgroundColor, shopdetails_SubChannelTitle and
		// shopdetails_PageIndicatorGradient.
		background = Color.rgb(239, 239, 239);
		// Order matters here. selectionColor must be set before maindeck_SelectFrame copies it,
		// and maindeck_SelectFrame before listscreen_ClickedRowBackground. Swapping these lines
		// would copy the stale defaults.
		selectionColor = Color.rgb(80, 170, 201);
		maindeck_SelectFrame = selectionColor;
		listscreen_ClickedRowBackground = maindeck_SelectFrame;
		// Same hue as selectionColor at alpha 128, so about half transparent.
		listscreen_SelectRowBackground = Color.argb(128, 80, 170, 201);
		listscreen_RowSeparatorBottom = Color.rgb(214,215,214);
		// Replaces the translucent green 0x7810ff00 (alpha 120) with the opaque selection color.
		listscreen_CheckedRowBackground = selectionColor;
		
		
		detailpage_ContentBackSelected = Color.rgb(48, 104, 122);
		// Runs after detailpage_ContentBackSelected is reassigned, so the progress bar starts at
		// rgb(48, 104, 122) and ends at the overridden selection color.
		browser_progressStart = detailpage_ContentBackSelected;
		browser_progressEnd = maindeck_SelectFrame;
		
		detailpage_ContentPanel = Color.rgb(230, 230, 230);
		// shopdetails_PageIndicatorGradient was built earlier and already holds the old rim value
		// rgb(221, 221, 221), so this override does not change it.
		detailpage_ContentPanelRim = Color.rgb(204, 204, 204);
		
		// Assigns a new three-color array, the same length as the default gradient.
		maindeck_PageIndicatorGradient = new int[] {
	    	0xff2b2417, 0xff2d3c4e, 0xff2b2417, 
	    };
	}
    
    /**
     * Holds static values only; no instances.
     */
    private PluginColors() {}
}
