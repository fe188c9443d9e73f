/*
 * Supplies the GUI client's service settings to its base class: its name, action icons, package
 * pictures, fake position, GPS demand and awake state. applyConfiguration writes build, feature,
 * sleep-delay, logging, server and connection options into the static fields of DefaultOptions,
 * AndroidSettings and ClientConstants. It reads the stored choices from AndroidGuiStorageHandler
 * and initializes that handler first if needed. The awake state is a static shared by all
 * instances and changed through setAwakeState and updateScreenState. The static foreground flag
 * gates demandsGPS.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.content.Context;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.picture_packages.DefaultActionIconSetFactory;
import com.valtevo.me.client_modules.android.gui_client.picture_packages.PicPackRelease1;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.AServiceClient;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.AdminSetServerConfigs;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.IPackagePictureProvider;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.trax.client.constants.ClientConstants;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.shape.Coord;

public class GuiServiceConfiguration extends AServiceClient {

    protected static final String BUILD_DATE_PLACEHOLDER = "20110809-1818";

    public static final String NAME = "GUI";

    /**
     * Shared by all instances; starts fully awake and is returned as-is by getMinimalAwakeState.
     */
    private static byte awakeState = IPluginController.AWAKE_MODE_FULLY_AWAKE;

    /**
     * Read by demandsGPS; while it is false, no GPS is demanded.
     */
    public static boolean foreground = true;

    @Override
    public String getName() {
	return NAME;
    }

    @Override
    public Object[] getActionIcons(Context context) {
	Object[] ret;
	// A NullPointerException from the icon factory is logged and answered with the base class's
	// icon set, so callers still get a result.
	try {
	    ret = new DefaultActionIconSetFactory()
		    .buildActionIconSet(context);
	} catch (NullPointerException ne) {
	    Log.e("Navora",
		    "[GuiServiceConfiguration] Weird NullPointer when building action icon set!");
	    ne.printStackTrace();

	    //call standard version: 
	    ret = super.getActionIcons(context);
	}
	return ret;
    }

    @Override
    public IPackagePictureProvider getPackagePictureProvider(Context c) {
	return new PicPackRelease1(c);
    }

    @Override
    public Coord getFakeCoord(Context c) {
	// Initializes the storage handler with the application context if needed, so the lookup below
	// has an instance; returns null unless a fake position is enabled.
	if (AndroidGuiStorageHandler.instance() == null) {
	    AndroidGuiStorageHandler.init(c.getApplicationContext());
	}
	return (AndroidGuiStorageHandler.instance().useFakePosition()) ? 
		AndroidGuiStorageHandler.instance().getFakePosition() : null;
    }

    @Override
    public void applyConfiguration(Context c) {
        // Unlike getFakeCoord, this initializes storage with the given context itself.
        if (AndroidGuiStorageHandler.instance() == null) {
	    AndroidGuiStorageHandler.init(c);
	}
        DefaultOptions.BUILD_NUMBER_GUI = BUILD_DATE_PLACEHOLDER;
        // Because the build number is assigned from the placeholder just before this comparison,
        // this branch is taken on every call.
        if (DefaultOptions.BUILD_NUMBER_GUI.equals(
                BUILD_DATE_PLACEHOLDER)) {
            DefaultOptions.BUILD_NUMBER_GUI = "2011-12-22_t1500";
        }
        DefaultOptions.STORE_SHOP_ALL_LIST = false;
        DefaultOptions.USE_LEXICOGRAPHIC_SHOP_CHANNEL_SORTING = false;

        DefaultOptions.PARA_CHANNEL_RECENTLY_ACTIVATED = false;
        DefaultOptions.PARA_CHANNEL_KEEP_LOCKS = new byte[0];
        DefaultOptions.PARA_CHANNEL_KEEP_SHOW_ON_MAINDECK = false;
        DefaultOptions.PARA_CHANNEL_RECENTLY_SHOW_ON_MAINDECK = false;
        DefaultOptions.ACTIVATE_CHECKINS = true;
        DefaultOptions.ACTIVATE_FRIENDS_CHECKINS_CHANNEL = true;

        DefaultOptions.SLEEP_MODE_DELAYS[ 0 ] = 1100;
        DefaultOptions.SLEEP_MODE_DELAYS[ 1 ] = 300000;
        DefaultOptions.SLEEP_MODE_DELAYS[ 2 ] = 180000;

        DefaultOptions.UPDATE_SUBSCRIPTIONS =
                PluginOptions.UPDATE_SUBSCRIBED_CHANNELS;

        DefaultOptions.ACTIVATE_ANALYTICS = true;

        // With logging enabled here, the two core log levels below resolve to warning for TraXLog
        // and verbose for CoreLog.
        Logger.ENABLE_LOGGING = true;

        //Set core values.
        TraXLog.setLoglevel((Logger.ENABLE_LOGGING) ? TraXLog.LOG_LEVEL_WARNING : TraXLog.LOG_LEVEL_NOTHING);
        CoreLog.setLogLevel((Logger.ENABLE_LOGGING) ? ILogger.VERBOSE : ILogger.NO_LOGGING);

        String manualUserName = AndroidGuiStorageHandler.instance().getUserName();
        // Only a non-null, non-empty stored name replaces the default user name.
        if (manualUserName != null && !manualUserName.equals("")) {
            AndroidSettings.DEFAULT_USER_NAME = manualUserName;
        }
        int serverConfig = AndroidGuiStorageHandler.instance().getServerConfig();
        // A non-negative stored index selects a predefined server config and copies it to both the
        // main and the wall settings. A negative index falls back to the built-in defaults, tier
        // "p" and release "r6" with metadata, nonce and HTTPS on.
        if (serverConfig >= 0) {
            AdminSetServerConfigs.ServerConfig config = AdminSetServerConfigs.getServerConfig(serverConfig);
            DefaultOptions.URL_SERVER_TIER = config.getServerTier();
            DefaultOptions.URL_SERVER_TIER_WALL = DefaultOptions.URL_SERVER_TIER;
            DefaultOptions.URL_RELEASE = config.getRelease();
            DefaultOptions.URL_RELEASE_WALL = DefaultOptions.URL_RELEASE;
            DefaultOptions.USE_CLIENT_METADATA = config.useClientMetaData();
            DefaultOptions.JSON_NONCE = config.jsonNonce();
            DefaultOptions.USE_HTTPS = config.useHttps();
            DefaultOptions.WALL_HTTPS = DefaultOptions.USE_HTTPS;
        } else {
            // set default
            DefaultOptions.URL_SERVER_TIER = "p";
            DefaultOptions.URL_SERVER_TIER_WALL = "p";
            DefaultOptions.URL_RELEASE = "r6";
            DefaultOptions.URL_RELEASE_WALL = DefaultOptions.URL_RELEASE;
            DefaultOptions.USE_CLIENT_METADATA = true;
            DefaultOptions.JSON_NONCE = true;
            DefaultOptions.USE_HTTPS = true;
            DefaultOptions.WALL_HTTPS = true;
        }

        // The wall settings are completed before the URLs are recomputed, so the recomputed URLs
        // reflect both stored indexes.
        int serverConfigWall = AndroidGuiStorageHandler.instance().getServerConfigWall();
        // A separate non-negative wall index then overrides only the wall tier, release and HTTPS
        // flag, leaving the main server settings as set above.
        if (serverConfigWall >=0) {
            AdminSetServerConfigs.ServerConfig config = AdminSetServerConfigs.getServerConfig(serverConfigWall);
            DefaultOptions.URL_SERVER_TIER_WALL = config.getServerTier();
            DefaultOptions.URL_RELEASE_WALL = config.getRelease();
            DefaultOptions.WALL_HTTPS = config.useHttps();
        }
        // recompute the urls actually used
        ((StringProvider)StringProvider.instance()).recomputeUrls();
        AndroidSettings.USE_FAKE_CREDENTIALS = AndroidGuiStorageHandler.instance().useFakeCredentials();
        // Only the alternative-port and HTTP connection modes change protocol settings. Any
        // other value leaves them untouched.
        if (AndroidGuiStorageHandler.instance().getConnectionMode() == AndroidGuiStorageHandler.CONNECTION_MODE_ALT_PORT) {
            DefaultOptions.LOOKUP_PORT = 31010;
        } else if (AndroidGuiStorageHandler.instance().getConnectionMode() == AndroidGuiStorageHandler.CONNECTION_MODE_HTTP) {
            ClientConstants.switchProtocolsInCaseOfProblem = false;
            ClientConstants.initialProtocolMode = Constants.PROTOCOL_MODE_INJECTED_HTTP;
            DefaultOptions.LOOKUP_PORT = 80;
            Logger.log("[BackgroundClient] using http-injection", "st");
        }
    }


    public static byte getAwakeState() {
	return awakeState;
    }

    public static void setAwakeState(byte nuAwakeState) {
	awakeState = nuAwakeState;
    }

    /**
     * Is GPS demanded in this service configuration?
     */
    @Override
    public boolean demandsGPS(Context c) {
	if (c == null) {
	    //No Context available.
	    return false;
	}
	if (!foreground) {
	    //GUI is not in the foreground and cannot issue
	    //queries anyway. Suspend GPS.
	    return false;
	}

	if (GPSControl.instance().getCurrentProfile(c) > 0) {
	    //Has current GPS profile that suggests connection.
	    return true;
	}
	// Otherwise, no GPS.
	return false;
    }

    @Override
    public byte getMinimalAwakeState() {
	return awakeState;
    }

    @Override
    public boolean updateScreenState(boolean nowOn) {
	byte nuState;
	byte oldState = awakeState;
	if (nowOn) {
	    // Turning the screen on keeps the current state if it is numerically at or below
	    // AWAKE_MODE_HIBERNATION and otherwise lowers it to hibernation; turning it off always
	    // sets fully asleep.
	    nuState = (byte) Math.min(awakeState, IPluginController.AWAKE_MODE_HIBERNATION);
	} else {
	    nuState = IPluginController.AWAKE_MODE_FULL_ASLEEP;
	}

	// True only when the state actually moved; repeating the same screen state returns false.
	boolean changedState = (nuState != awakeState);
	awakeState = nuState;
	return changedState;
    }

}
