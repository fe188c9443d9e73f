package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.valtevo.me.client_modules.android.AndroidLocalizationHandler;
import com.valtevo.me.client_modules.android.gui_client.ValtevoForegroundController;
import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.gui_client.HibernateShutdownTrigger;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;

/**
 * Immediately useable implementation of the ValtevoControl - updates the foreground state on resume and pause and, if the backend is
 * auto-stopped, the awake state of the service.
 */
public class ValtevoControlActivity extends Activity {

	/** Static instance handling general foreground state changes, available even if no ValtevoControlActivity has been created yet. */
	protected static ValtevoForegroundController foreGroundController = new ValtevoForegroundController();

	/**
	 * Static, so the strings are loaded once per process, shared by every instance, and reloaded
	 * only when a configuration change forces it.
	 */
	private static boolean coreStringsSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Strings and layout are set up before super.onCreate, so they are already in place while
		// the base class creates the activity.
		resetCoreStrings(false);
		PluginControl.applyLayout(this);
		HibernateShutdownTrigger.registerHibernateShutdownListenerIfNecessary();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		onResumeCalled();
		super.onResume();
	}

	/**
	 * Public and static so other activities can report their resume. Awake state 0 is set here and
	 * 1 in onPauseCalled.
	 */
	public static void onResumeCalled() {
		foreGroundController.updateForegrounded();
		if (PluginOptions.AUTO_STOP_BACKEND) {
			GuiServiceConfiguration.setAwakeState((byte) 0);
			ValtevoService.configurationUpdated();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change, such as a new locale, forces the strings to be reloaded even
		// though they were set before.
		resetCoreStrings(true);
		super.onConfigurationChanged(newConfig);
	}

	private void resetCoreStrings(boolean forceReset) {
		if (!coreStringsSet || forceReset) {
			// Language and country are assigned before recomputeUrls, so the recomputation sees
			// the current codes; keep this order.
			DefaultOptions.LANGUAGE_CODE = AndroidLocalizationHandler.getLanguageCode();
			DefaultOptions.COUNTRY_CODE = AndroidLocalizationHandler.getCountryCode();
			((StringProvider) StringProvider.instance()).recomputeUrls();
			IStringProvider sp = StringProvider.instance();
			sp.setString((short) 1, ResourceTranslator.getString(this, "enter_chat"));
			sp.setString((short) 2, ResourceTranslator.getString(this, "show_details"));
			sp.setString((short) 3, ResourceTranslator.getString(this, "call"));
			sp.setString((short) 4, ResourceTranslator.getString(this, "send_sms"));
			sp.setString((short) 5, ResourceTranslator.getString(this, "show_on_map"));
			sp.setString((short) 6, ResourceTranslator.getString(this, "send_event"));
			sp.setString((short) 7, ResourceTranslator.getString(this, "meter"));
			sp.setString((short) 8, ResourceTranslator.getString(this, "kilometer"));
			sp.setString((short) 9, ResourceTranslator.getString(this, "feet"));
			sp.setString((short) 10, ResourceTranslator.getString(this, "yard"));
			sp.setString((short) 11, ResourceTranslator.getString(this, "miles"));
			sp.setString((short) 12, ResourceTranslator.getString(this, "within"));
			sp.setString((short) 13, ResourceTranslator.getString(this, "closer_than"));
			sp.setString((short) 14, ResourceTranslator.getString(this, "init_pre_position"));
			sp.setString((short) 15, ResourceTranslator.getString(this, "init_pre_credentials"));
			// The resource text must hold a format specifier for the brand name. A specifier
			// without a matching argument throws MissingFormatArgumentException.
			sp.setString((short) 16, String.format(ResourceTranslator.getString(this, "init_pre_dashboard"), DefaultOptions.BRAND_NAME));
			sp.setString((short) 17, ResourceTranslator.getString(this, "init_pre_content"));
			sp.setString((short) 18, ResourceTranslator.getString(this, "offline"));
			sp.setString((short) 19, ResourceTranslator.getString(this, "categories"));
			sp.setString((short) 21, ResourceTranslator.getString(this, "here_colon"));
			sp.setString((short) 20, ResourceTranslator.getString(this, "my_channels"));
			sp.setString((short) 22, ResourceTranslator.getString(this, "server_overload"));
			sp.setString((short) 23, ResourceTranslator.getString(this, "email_subject_prefix"));
			sp.setString((short) 24, ResourceTranslator.getString(this, "email_text_pre_content"));
			// Takes two arguments, the brand name and then the brand link URL, in that order.
			sp.setString((short) 25, String.format(ResourceTranslator.getString(this, "email_text_post_content"), DefaultOptions.BRAND_NAME, DefaultOptions.BRAND_LINK_URL));
			sp.setString((short) 26, ResourceTranslator.getString(this, "favorites"));
			sp.setString((short) 27, ResourceTranslator.getString(this, "friends_page_title"));
			
			// Set only after every string is stored. If a lookup throws, the flag stays false and
			// the next onCreate tries again.
			coreStringsSet = true;
		}
	}

	@Override
	protected void onPause() {
		onPauseCalled();
		super.onPause();
	}

	/**
	 * This is the reverse of onResumeCalled: the awake state changes first, and only then is the
	 * backgrounded state updated.
	 */
	public static void onPauseCalled() {
		if (PluginOptions.AUTO_STOP_BACKEND) {
			GuiServiceConfiguration.setAwakeState((byte) 1);
			ValtevoService.configurationUpdated();
		}
		foreGroundController.updateBackgrounded();
	}
}
