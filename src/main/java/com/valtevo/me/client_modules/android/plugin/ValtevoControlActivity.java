/*
 * Activity base that sets up shared process state before the platform's onCreate runs. On creation
 * it loads the localized core strings, applies the plugin layout and registers the hibernate
 * listener, all before super.onCreate. The resume and pause logic lives in static methods, so
 * activities not derived from this class can run it too. A configuration change forces the strings
 * to be read again.
 */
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
import com.valtevo.me.client_modules.shared.StandbyHandler;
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
	 * Static, so only the first created instance loads the strings. Afterwards they are reloaded
	 * only when forced, as on a configuration change. The flag is never set back to false.
	 */
	private static boolean coreStringsSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before the layout and before super.onCreate, so subclasses that call super.onCreate
		// first already see the localized strings and layout values.
		resetCoreStrings(false);
		// PluginControl.applyLayout guards its own steps with static flags, so calling it from
		// every created activity loads the layout metrics and runs the modifier class only once.
		// The layout modifier from PluginOptions, however, is invoked on every call.
		PluginControl.applyLayout(this);
		HibernateShutdownTrigger.registerHibernateShutdownListenerIfNecessary();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Delegates to the static hook before super.onResume, so the foreground and awake state
		// are updated before the platform's resume handling.
		onResumeCalled();
		super.onResume();
	}

	/**
	 * Public and static so other activities can report their resume. SLEEP_STATE_AWAKE is set here and
	 * SLEEP_STATE_STANDBY in onPauseCalled.
	 */
	public static void onResumeCalled() {
		// The foreground update comes before the awake switch here. onPauseCalled does the
		// reverse, switching to standby first and marking the app backgrounded last.
		foreGroundController.updateForegrounded();
		// This is the same flag that gates PluginControl.startValtevoBackendAsynch. Without
		// auto-stop, these hooks leave the service's awake state untouched.
		if (PluginOptions.AUTO_STOP_BACKEND) {
			GuiServiceConfiguration.setAwakeState(StandbyHandler.SLEEP_STATE_AWAKE);
			// Called only after setAwakeState, so the service is notified once the new state is in
			// place.
			ValtevoService.configurationUpdated();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Forced reload: a configuration change can bring a new locale. Language, country, URLs
		// and every string are therefore read again even though coreStringsSet is already true.
		resetCoreStrings(true);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * With forceReset false, only the first call loads anything. Each setString pairs an
	 * IStringProvider key with a resource that ResourceTranslator looks up by name.
	 */
	private void resetCoreStrings(boolean forceReset) {
		if (!coreStringsSet || forceReset) {
			// The language and country codes are written into the shared DefaultOptions before the
			// string provider recomputes its URLs.
			DefaultOptions.LANGUAGE_CODE = AndroidLocalizationHandler.getLanguageCode();
			DefaultOptions.COUNTRY_CODE = AndroidLocalizationHandler.getCountryCode();
			((StringProvider) StringProvider.instance()).recomputeUrls();
			IStringProvider sp = StringProvider.instance();
			sp.setString(IStringProvider.STRING_ENTER_CHAT, ResourceTranslator.getString(this, "enter_chat"));
			sp.setString(IStringProvider.STRING_SHOW_DETAILS, ResourceTranslator.getString(this, "show_details"));
			sp.setString(IStringProvider.STRING_CALL, ResourceTranslator.getString(this, "call"));
			sp.setString(IStringProvider.STRING_SEND_SMS, ResourceTranslator.getString(this, "send_sms"));
			sp.setString(IStringProvider.STRING_SHOW_ON_MAP, ResourceTranslator.getString(this, "show_on_map"));
			sp.setString(IStringProvider.STRING_SEND_EVENT, ResourceTranslator.getString(this, "send_event"));
			sp.setString(IStringProvider.STRING_METER, ResourceTranslator.getString(this, "meter"));
			sp.setString(IStringProvider.STRING_KILOMETER, ResourceTranslator.getString(this, "kilometer"));
			sp.setString(IStringProvider.STRING_FEET, ResourceTranslator.getString(this, "feet"));
			sp.setString(IStringProvider.STRING_YARD, ResourceTranslator.getString(this, "yard"));
			sp.setString(IStringProvider.STRING_MILES, ResourceTranslator.getString(this, "miles"));
			sp.setString(IStringProvider.STRING_WITHIN, ResourceTranslator.getString(this, "within"));
			sp.setString(IStringProvider.STRING_CLOSER_THAN, ResourceTranslator.getString(this, "closer_than"));
			sp.setString(IStringProvider.STRING_INIT_PRE_POSITION, ResourceTranslator.getString(this, "init_pre_position"));
			sp.setString(IStringProvider.STRING_INIT_PRE_CREDENTIALS, ResourceTranslator.getString(this, "init_pre_credentials"));
			// BRAND_NAME is the only format argument. If the resource text holds more placeholders
			// than that, String.format throws.
			sp.setString(IStringProvider.STRING_INIT_PRE_DASHBOARD, String.format(ResourceTranslator.getString(this, "init_pre_dashboard"), DefaultOptions.BRAND_NAME));
			sp.setString(IStringProvider.STRING_INIT_PRE_CONTENT, ResourceTranslator.getString(this, "init_pre_content"));
			sp.setString(IStringProvider.STRING_OFFLINE, ResourceTranslator.getString(this, "offline"));
			sp.setString(IStringProvider.STRING_SHOP_CATALOG, ResourceTranslator.getString(this, "categories"));
			sp.setString(IStringProvider.STRING_HERE_COLON, ResourceTranslator.getString(this, "here_colon"));
			sp.setString(IStringProvider.STRING_SHOP_MY_CHANNELS, ResourceTranslator.getString(this, "my_channels"));
			sp.setString(IStringProvider.STRING_SERVER_OVERLOAD, ResourceTranslator.getString(this, "server_overload"));
			sp.setString(IStringProvider.STRING_EMAIL_SUBJECT_PREFIX, ResourceTranslator.getString(this, "email_subject_prefix"));
			sp.setString(IStringProvider.STRING_EMAIL_TEXT_PRE_CONTENT, ResourceTranslator.getString(this, "email_text_pre_content"));
			// The two format arguments go in order, BRAND_NAME then BRAND_LINK_URL: the first
			// placeholder gets the name and the second the link. Unused arguments are ignored,
			// while missing ones make String.format throw.
			sp.setString(IStringProvider.STRING_EMAIL_TEXT_POST_CONTENT, String.format(ResourceTranslator.getString(this, "email_text_post_content"), DefaultOptions.BRAND_NAME, DefaultOptions.BRAND_LINK_URL));
			sp.setString(IStringProvider.STRING_FAVORITES, ResourceTranslator.getString(this, "favorites"));
			sp.setString(IStringProvider.STRING_FRIENDS, ResourceTranslator.getString(this, "friends_page_title"));
			
			// Set only after every string has been stored. If a lookup throws midway, the flag
			// stays false and the next call loads everything again.
			coreStringsSet = true;
		}
	}

	@Override
	protected void onPause() {
		// Delegates to the static hook before super.onPause, mirroring onResume.
		onPauseCalled();
		super.onPause();
	}

	/**
	 * Static counterpart of onResumeCalled, for activities that do not extend this class but must
	 * still report their pause.
	 */
	public static void onPauseCalled() {
		if (PluginOptions.AUTO_STOP_BACKEND) {
			GuiServiceConfiguration.setAwakeState(StandbyHandler.SLEEP_STATE_STANDBY);
			ValtevoService.configurationUpdated();
		}
		foreGroundController.updateBackgrounded();
	}
}
