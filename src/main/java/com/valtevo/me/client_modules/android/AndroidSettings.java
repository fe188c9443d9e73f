package com.valtevo.me.client_modules.android;

/**
 * Static settings holder. The private constructor prevents instances.
 */
public class AndroidSettings {

	/*********************************************************************************************
	 * Fake data for experiments
	 *
	 * TODO: the current solution is to ugly. for building release we should use a seperate Settings class!
	 *
	 */
    public static final boolean DEFAULT_USE_FAKE_POSITION = false;
    /**
     * Fake coordinates paired with DEFAULT_USE_FAKE_POSITION.
     */
    public static final float DEFAULT_FAKE_POSITION_X = 42.353977f;
    public static final float DEFAULT_FAKE_POSITION_Y = -71.048584f;


	/*********************************************************************************************
	 * User Data
	 *
	 * Used for pre-filling user fields and user data persistence.
	 */
    public static final String GUI_STORAGE_FILE = "valtevo_gui_storage";
    public static int INFO_MAGIC_KEY = 37;
    /**
     * Read by AndroidTraXClientFactory.useFakeCredentials(), together with the default user name
     * and password below.
     */
    public static boolean USE_FAKE_CREDENTIALS = false;
	public static String DEFAULT_USER_NAME = "";
    public static String DEFAULT_PASSWORD = "<default-password>";

	/*********************************************************************************************
	 * Emulator Testing/Profiling
	 */

    private AndroidSettings() {
        super();
    }

	/** Interesting for Profilers (call System.exit() in case that the service is 'silently' killed) */
	public static boolean SYSTEM_EXIT_ON_SERVICE_END = false;



	/*********************************************************************************************
	 * General cross location data
	 */

	public static String LOG_TAG = "valtevo";
}
