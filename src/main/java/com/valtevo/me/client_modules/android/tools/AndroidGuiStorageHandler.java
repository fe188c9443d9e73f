/*
 * Persists GUI-level settings for the Android client. Branding, the fake-credential and
 * fake-position switches, a fake coordinate, the connection mode, the user name, server config
 * numbers and per-tip shown flags go into one private SharedPreferences file. The EULA flag and
 * raw blobs go through AndroidStorageHandler instead. A single instance is created by
 * init(Context) and later fetched by instance(). Every getter supplies a default when its key is
 * absent, mostly taken from AndroidSettings or DefaultOptions. Every write except storeBranding
 * commits synchronously on the calling thread.
 */
package com.valtevo.me.client_modules.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.shared.shape.Coord;

public class AndroidGuiStorageHandler {
    /**
     * Used only by the EULA methods together with AndroidStorageHandler, not as a key in the
     * SharedPreferences file.
     */
    private static final String STORAGE_KEY_EULA_ACCEPTED = "com.valtevo.me.client_modules.shared.StorageAdapter.pb_eula_accepted";
    private static final String SERVER_CONFIG = "server_config";
    private static final String CUSTOM_PRESERVED_BRANDING = "branding";
    private static final String USER_NAME = "user_name";
    private static final String USE_FAKE_CREDENTIALS = "use_fake_credentials";
    private static final String CONNECTION_MODE = "connMode";
    private static final String SERVER_CONFIG_WALL = "server_config_wall";
    private static final String FAKE_COORDS_X = "fake_coords_x";
    private static final String FAKE_COORDS_Y = "fake_coords_y";
    private static final String USE_FAKE_POSITION = "use_fake_position";

    /**
     * Values written by setConnectionMode; getConnectionMode falls back to CONNECTION_MODE_NORMAL
     * when no mode has been stored.
     */
    public static final byte CONNECTION_MODE_NORMAL = 0;
    public static final byte CONNECTION_MODE_ALT_PORT = 1;
    public static final byte CONNECTION_MODE_HTTP = 2;


    /**
     * Name of the one preferences file that every SharedPreferences read and write in this class
     * opens in MODE_PRIVATE.
     */
    public static final String SHARED_PREFERENCES_FILE = "PushPlugin_preferences";


    private Context context;
    private static AndroidGuiStorageHandler instance;

    private AndroidGuiStorageHandler(Context context) {
        // Keeps the application context rather than the passed one, so the long-lived singleton
        // holds no reference to a shorter-lived Activity or Service context.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the stored branding. The default branding
     * is defined in the DefaultOptions class.
     */
    public String getBranding() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sp.getString(CUSTOM_PRESERVED_BRANDING, DefaultOptions.BRANDING);
    }

    /**
     * Asynchronously stores the branding.
     */
    public void storeBranding(String branding) {
        // The write runs on an AsyncTask worker thread, so a getBranding call made right after
        // this returns may still see the previous value.
        AsyncTask<String, Void, Void> storeBrading = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(CUSTOM_PRESERVED_BRANDING, params[0]);
                // commit writes synchronously, which here blocks only the background thread, not
                // the caller.
                editor.commit();
                return null;
            }
        };
        storeBrading.execute(branding);
    }

    /**
     * Returns whether fake credentials shall be used for the app. See
     * AndroidSettings.USE_FAKE_CREDENTIALS for details.
     */
    public boolean useFakeCredentials() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // The AndroidSettings default applies until setUseFakeCredentials stores an explicit
        // value.
        return sp.getBoolean(USE_FAKE_CREDENTIALS, AndroidSettings.USE_FAKE_CREDENTIALS);
    }

    /**
     * Sets whether fake credentials shall be used for the app.
     */
    public void setUseFakeCredentials(boolean useFakeCredentials) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(USE_FAKE_CREDENTIALS, useFakeCredentials);
        editor.commit();
    }

    /**
     * On an emulator this returns true whatever was stored. Otherwise it returns the stored
     * switch, or, if none was stored, whether Build.DEVICE is "generic".
     */
    public boolean useFakePosition() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);

        // Android emulator always set property ro.kernel.qemu to 1
        if ("1".equals(readSystemProperty("ro.kernel.qemu"))) {
            return true;
        }

        // Reached on non-emulator devices or when the property can't be read; a stored false
        // overrides what isSimulator would say.
        return sp.getBoolean(USE_FAKE_POSITION, isSimulator());
    }

    private boolean isSimulator() {
        // The match is case-insensitive and exact, so "GENERIC" matches but a name such as
        // "generic_x86" does not.
        return Build.DEVICE.equalsIgnoreCase("generic");
    }

    /**
     * Calls the get method of android.os.SystemProperties through reflection. Any failure, such as
     * the class or method being unavailable, yields null, which useFakePosition treats as not
     * running on an emulator.
     */
    private static String readSystemProperty(String name) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            return (String) systemProperties.getMethod("get", String.class).invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }


    public void setUseFakePosition(boolean useFakePosition) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(USE_FAKE_POSITION, useFakePosition);
        editor.commit();
    }

    public Coord getFakePosition() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Builds the coordinate from the two stored floats with 0f as the third component; each
        // axis falls back to its own AndroidSettings default independently.
        return new Coord(sp.getFloat(FAKE_COORDS_X, AndroidSettings.DEFAULT_FAKE_POSITION_X),
                sp.getFloat(FAKE_COORDS_Y, AndroidSettings.DEFAULT_FAKE_POSITION_Y),
                0f);
    }

    public void setFakePosition(Coord position) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Both coordinates are narrowed to float for storage, so digits beyond float precision are
        // lost, and getFakePosition later returns the narrowed values.
        editor.putFloat(FAKE_COORDS_X, (float) position.getX());
        editor.putFloat(FAKE_COORDS_Y, (float) position.getY());
        editor.commit();
    }

    public void setConnectionMode(byte connMode) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Stored as an int and cast back to byte on read, so the values 0 to 2 round-trip
        // unchanged.
        editor.putInt(CONNECTION_MODE, connMode);
        editor.commit();
    }

    public byte getConnectionMode() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // With nothing stored this yields CONNECTION_MODE_NORMAL, which is 0.
        return (byte) sp.getInt(CONNECTION_MODE, CONNECTION_MODE_NORMAL);
    }

    /**
     * @return last user name set via GUI
     */
    public String getUserName() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sp.getString(USER_NAME, AndroidSettings.DEFAULT_USER_NAME);
    }

    /**
     * saves user name after setting it via GUI
     */
    public void setUserName(String newUserName) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(USER_NAME, newUserName);
        editor.commit();
    }

    /**
     * saves the number of the last used server config
     */
    public void setServerConfig(int serverConfig) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVER_CONFIG, serverConfig);
        editor.commit();
    }

    /**
     * @return stored server config (number of the config or -1)
     */
    public int getServerConfig() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sp.getInt(SERVER_CONFIG, -1);
    }

    /**
     * saves the number of the last used wall server config
     */
    public void setServerConfigWall(int serverConfig) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SERVER_CONFIG_WALL, serverConfig);
        editor.commit();
    }

    /**
     * @return stored wall server config (number of the config or -1)
     */
    public int getServerConfigWall() {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        return sp.getInt(SERVER_CONFIG_WALL, -1);
    }


    /**
     * @return if quicktip was already shown to the user
     */
    public boolean getQuickTipShown(byte quicktip) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // Each tip has its own key, so a tip that was never marked reads as false regardless of
        // the others.
        return sp.getBoolean(buildQuickTipKey(quicktip), false);
    }

    /**
     * marks a quicktip as shown
     */
    public void setQuickTipShown(byte quicktip) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        editor.putBoolean(buildQuickTipKey(quicktip), true);
        editor.commit();
    }

    /**
     * assembles quicktipkey from bytecode
     */
    private String buildQuickTipKey(byte quicktip) {
        // For example, tip 3 gives the key "qt_3" and tip -2 gives "qt_-2", so every byte value
        // maps to a distinct key.
        return "qt_" + quicktip;
    }


    public boolean getEulaAccepted() {
        boolean result = false;

        // If AndroidStorageHandler.init returns null, nothing is read and the result stays false.
        AndroidStorageHandler storageHandler = AndroidStorageHandler.init(context);

        byte[] value = storageHandler == null
                ? null
                : storageHandler.read(STORAGE_KEY_EULA_ACCEPTED, (byte) 0);

        // The EULA counts as accepted only when data exists and its first byte is positive.
        // Because setEulaAccepted writes 1 or 0, a stored false reads back as not accepted.
        if (value != null && value.length > 0 && value[0] > 0) {
            result = true;
        }
        return result;
    }

    public void setEulaAccepted(boolean accepted) {
        AndroidStorageHandler storageHandler = AndroidStorageHandler.init(context);

        // Stores a one-byte array holding 1 for accepted and 0 otherwise.
        storageHandler.store(STORAGE_KEY_EULA_ACCEPTED, new byte[] {(byte) (accepted ? 1 : 0)});
    }


    // Reads raw data from internal storage.
    public byte[] readRawFromInternal(String key) {
        // Skips the SharedPreferences file and hands the key and context to
        // AndroidStorageHandler's internal storage.
        return AndroidStorageHandler.readFromInternal(key, context);
    }

    // Writes raw data to internal storage.
    public void writeRawToInternal(String key, byte[] data) {
        AndroidStorageHandler.storeToInternal(key, data, context);
    }

    /**
     * Initializes the instance of this singleton and returns it.
     * Uses the passed context to extract user SharedPreferences.
     *
     * @return instance The instance of AndroidGuiStorageHandler
     */
    public static synchronized AndroidGuiStorageHandler init(Context context) {
        // Only the first call creates the instance; later calls return it unchanged and ignore
        // their context. Making the method synchronized keeps two concurrent first calls from
        // creating two instances.
        if (instance == null) {
            instance = new AndroidGuiStorageHandler(context);
        }
        return instance;
    }

    /**
     * Returns the initialized instance of the singleton. Might return null, if
     * the instance has not been initialized before.
     */
    public static AndroidGuiStorageHandler instance() {
        // Unlike init, this never creates the instance.
        return instance;
    }

}
