/*
 * Holds the plugin's layout settings as public static mutable fields: sizes, text sizes, drawing
 * flags and the factories that build page backgrounds and headers. Field initializers run first,
 * in textual order, and then the trailing static block overwrites some of them. Any code reading
 * these fields after class initialization therefore sees the overridden values.
 */
package com.valtevo.me.client_modules.android.plugin.options;

import android.content.Context;

import com.valtevo.me.client_modules.android.plugin.IPageHeaderFactory;
import com.valtevo.me.client_modules.android.social_location.SocialLocationBackgroundFactory;
import com.valtevo.me.client_modules.android.social_location.header.SocialLocationPageHeaderFactory;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDrawableFactory;

public class PluginLayout {
	public static int FADE_EDGE_WIDTH = 18;
	public static int SHADOW_WIDTH_DEEP = 18;
	public static int SHADOW_WIDTH_LIGHT = 18;
	
	public static int SCROLLBAR_WIDTH = 6;

	public static int SERVICE_LOGO_WIDTH = 82;
	public static int SERVICE_LOGO_HEIGHT = 67;
	
	public static int MAINDECK_BUTTON_WIDTH = 82;
	public static int MAINDECK_BUTTON_HEIGHT = 67;
	public static int MAINDECK_SHADOW_OFFSET_X = 8;
	public static int MAINDECK_SHADOW_OFFSET_Y = 6;
	public static int MAINDECK_PRESSED_OFFSET_X = 4;
	public static int MAINDECK_PRESSED_OFFSET_Y = 2;
	
	public static int LISTSCREEN_PRESS_PROGRESS_HEIGHT = 20;
	public static int LISTSCREEN_ROW_HEIGHT = 66;
	public static int LISTSCREEN_MORE_ROW_HEIGHT = 55;
	public static float LISTSCREEN_PREVIEW_TEXT_SIZE = 14f;
	public static int LIST_DIRECTION_VISUALIZER = 35;
	
	public static int DETAILSCREEN_GRADIENT_WIDTH = 38;
	public static int DETAILSCREEN_CONTENT_TEXT_SIZE = 17;
	public static int DETAILSCREEN_COMMENTER_TEXT_SIZE = 16;
	public static int DETAILSCREEN_COMMENT_TIME_TEXT_SIZE = 16;
	public static int DETAILSCREEN_COMMENT_VPADDING = 10;
	
	public static int MAP_LEGEND_HEIGHT = 50;
	
	/** resource name of the backpane to draw behind the settings gps state color row */
	public static String SETTINGS_GPSROW_BACK_DRAWABLE_NAME = "aq_powered_by_back";
	
	public static float LIST_SEPARATOR_HEIGHT_TOP = 2f;
    public static float LIST_SEPARATOR_HEIGHT_BOTTOM = 2f;
    
    public static int DEFAULTHEADER_POSITION_BUTTON_WIDTH = 20;
    
    // ------------------------------------------------------------
    // Background drawable Factory
    // ------------------------------------------------------------
    public static IDrawableFactory backgroundFactory = new IDrawableFactory() {
		@Override
		public IDrawable createDrawable(Context c) {
			// The color is read from PluginColors.background each time a drawable is created, not
			// when this factory is built. It therefore follows later changes to that field,
			// including the override in PluginColors' own static block.
			return new ColorDrawable(PluginColors.background);
		}
	};
	
	// ------------------------------------------------------------
    // Page Header Factory
    // ------------------------------------------------------------
    public static IPageHeaderFactory pageHeaderFactory = new SocialLocationPageHeaderFactory();
	
	/**
	 * Both maindeck drawing flags start false, and the static block below leaves them unchanged.
	 */
	public static boolean MAINDECK_DRAW_SHADOWS = false;
	public static boolean MAINDECK_DRAW_UNREAD_OVERLAY = false;
	public static boolean SETTINGS_GPSROW_USE_DRAWABLE_BACK = false;
	
	public static boolean GENERIC_DIALOGS = false;
	
	/** Alpha of the shadow under the button on the maindeck */
	static public int MAINDECK_SHADOW_OPACITY_BUTTON = 200;
	
	/** Alpha of the shadow under the text on the maindeck */
	static public int MAINDECK_SHADOW_OPACITY_TEXT = 40;
	
	public static int PARTNER_ICON_MAX_WIDTH = 25;
	public static int PARTNER_ICON_MAX_HEIGHT = 25;
    
    // Social location layout overrides
    static {
		// This block runs after every field initializer above, so its assignments replace the
		// earlier defaults; GENERIC_DIALOGS ends up true although it is declared false.
		GENERIC_DIALOGS = true;
		
		// Replaces the color-based anonymous factory assigned above, so createDrawable calls made
		// through this field after initialization go to SocialLocationBackgroundFactory.
		backgroundFactory = new SocialLocationBackgroundFactory();
	}
	
    /**
     * The private constructor blocks instantiation, since all state is static.
     */
    private PluginLayout() {}
}
