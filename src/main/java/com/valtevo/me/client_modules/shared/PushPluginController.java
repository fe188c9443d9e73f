/*
 * Acts as the single controller between the GUI and the client core: the constructor prepares the
 * status and the module fields, an init overload runs basicInit on the caller's thread and then
 * doInit on a new thread, and shutDown tears everything down again. A static flag guarded by
 * initShutdownLock, together with the ordered coreState values, keeps the init and shutdown of
 * instances from overlapping and keeps the life cycle moving forward only. Position fixes from the
 * TraX client pass through a manual override into newPositionFix, which filters them by distance
 * and passes them on to listeners, and the credential retrieval blocks until the first fix has
 * arrived. Most GUI calls are handed on to the content controller, background work runs on the ppc
 * SingleCPUThread or on the TraX client's own thread, and each change of the shared PluginStatus
 * is pushed to the status listeners.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.alien_app.IAlienApp;
import com.valtevo.me.client_modules.shared.connection_monitor.ConnectivityMonitor;
import com.valtevo.me.client_modules.shared.connection_monitor.ConnectivityMonitorHttpRequestor;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_core.AContentController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.geocoding.GatewayGeocoder;
import com.valtevo.me.client_modules.shared.geocoding.LocationStringCache;
import com.valtevo.me.client_modules.shared.geocoding.ReverseGeocodeCache;
import com.valtevo.me.client_modules.shared.gui.IAnalyticsReporter;
import com.valtevo.me.client_modules.shared.gui.IFavoritesController;
import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.IRegistrationListener;
import com.valtevo.me.client_modules.shared.gui.IShortUrlCache;
import com.valtevo.me.client_modules.shared.gui.IStringCache;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.ISynchingListener;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPartneringProgram;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeCache;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldLogin;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFormField;
import com.valtevo.me.client_modules.shared.gui.promo.IPromoController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.input_form.InputFieldLogin;
import com.valtevo.me.client_modules.shared.input_form.InputFieldSourceIdentifier;
import com.valtevo.me.client_modules.shared.input_form.InputForm;
import com.valtevo.me.client_modules.shared.picture_handling.PictureController;
import com.valtevo.me.client_modules.shared.promo.PromoController;
import com.valtevo.me.client_modules.shared.register_jobs.ARegisterJob;
import com.valtevo.me.client_modules.shared.register_jobs.AddPreviewKeyJob;
import com.valtevo.me.client_modules.shared.register_jobs.AlienRegisterJob;
import com.valtevo.me.client_modules.shared.register_jobs.CreateRegisterJob;
import com.valtevo.me.client_modules.shared.register_jobs.LoginRegisterJob;
import com.valtevo.me.client_modules.shared.shop.ShopController;
import com.valtevo.me.client_modules.shared.shop.ShopManInTheMiddle;
import com.valtevo.me.client_modules.shared.social.Login;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.client_modules.shared.string_cache.StringCache;
import com.valtevo.me.client_modules.shared.url_shortening.BitlyUrlShortener;
import com.valtevo.me.client_modules.shared.url_shortening.ShortUrlCache;
import com.valtevo.me.shared.constants.InputFormConstants;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.InputFormWebActionProperties;
import com.valtevo.me.shared.events.SignalAction;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.io.IConnectionFactory;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.positiontrack.external.PositionManualOverride;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;
import com.valtevo.trax.client.saps.ConnectionParameters;
import com.valtevo.trax.client.saps.PositioningControl;
import com.valtevo.trax.client.saps.TraXStatus;
import com.valtevo.trax.client.saps.TraXStatusListener;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.HttpResponseException;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.saps.TraXHandle;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.Semaphor;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Central controller of the core: creates and wires all modules and is the
 * entry point for the calls from the GUI.
 */
public class PushPluginController implements TraXStatusListener, IPluginController, PositionListener,
		IPluginController_SAP_Protocol {

	// --------------------- INNER CLASS ---------------

	private class EventCompletionRequestor implements Runnable {

		/**
		 * The event handed to both the content controller and the social controller when this job
		 * runs on ppcThread.
		 */
		private final IPushEvent toComplete;

		public EventCompletionRequestor(IPushEvent toComplete) {

			this.toComplete = toComplete;
		}

		@Override
		public void run() {

			// The content controller is asked to complete the event first, and only then is its
			// social info refreshed, with false as the second argument.
			contentController.requestPushEventCompletion(toComplete);
			socialController.updateSocialInfo(toComplete, false);
		}

	}

	/**
	 * helper class for asynch init
	 * 
	 */
	private class InitStarter implements Runnable {
		/**
		 * Only one of rwc and fakeCoord is set, depending on the constructor used; the other stays
		 * null, and initPositioning picks simulator, fake or normal positioning from which of them
		 * is non-null.
		 */
		private ITraXClientFactory traxClientFactory;
		private RandomWaypointConfigurator rwc;
		private IPackagePictureProvider picturePack;
		private Coord fakeCoord;

		/**
		 * Constructor for the random waypoint simulator: fakeCoord stays null, so initPositioning
		 * takes the simulator branch.
		 */
		public InitStarter(final ITraXClientFactory traxFactory, final RandomWaypointConfigurator rwc,
				final IPackagePictureProvider optionalPicturePack) {
			this.traxClientFactory = traxFactory;
			this.rwc = rwc;
			this.picturePack = optionalPicturePack;
		}

		/**
		 * Constructor for fake or normal positioning: rwc stays null, and a null fakeCoord gives
		 * normal positioning.
		 */
		public InitStarter(final ITraXClientFactory traxFactory, final Coord fakeCoord,
				final IPackagePictureProvider optionalPicturePack) {
			this.traxClientFactory = traxFactory;
			this.fakeCoord = fakeCoord;
			this.picturePack = optionalPicturePack;
		}

		@Override
		public void run() {
			// Any exception from doInit releases the init/shutdown lock, so a basicInit or
			// shutDown of another caller waiting on it does not block forever; coreState stays
			// INIT_STARTED, so a later basicInit on this object skips the init.
			try {
				doInit(traxClientFactory, fakeCoord, rwc, picturePack);
			} catch (final Exception e) {
				CoreLog.log(ILogger.ERROR, "[PushPluginController] Exception during initiating: " + e.getMessage());
				freeInitShutdownLock();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delays reports of the synching state by SYNCH_DELAY_TIME, so that short flickers do not
	 * reach the status listeners.
	 */
	private class SynchUpdater implements Runnable {

		/**
		 * The synching value last pushed into the status; starts false, matching the status set in
		 * the constructor.
		 */
		private boolean lastNotified = false;

		/**
		 * The value requested by the latest update call; the delayed run compares it with
		 * lastNotified.
		 */
		private boolean toNotify = true;

		@Override
		public void run() {

			// Example: update(true) then update(false) within 150 ms; both scheduled runs see
			// toNotify false, equal to lastNotified false, so no report is made and the flicker is
			// dropped.
			synchronized (this) {
				if (toNotify != lastNotified) {
					notifyUpdate(toNotify);
				}
			}
		}

		/**
		 * Does nothing once ppcThread is null, that is after doShutDown; otherwise it records the
		 * latest value and schedules a check on ppcThread SYNCH_DELAY_TIME ms later.
		 */
		public void update(final boolean synching) {

			synchronized (this) {
				if (ppcThread != null) {
					toNotify = synching;

					ppcThread.executeLater(this, SYNCH_DELAY_TIME);
				}
			}

		}

		/**
		 * Writes the value into the shared status, notifies all status listeners and records what
		 * was reported, so the next run only reports a real change.
		 */
		private void notifyUpdate(final boolean synching) {

			status.setSynching(synching);
			notifyStatusEventListeners();
			lastNotified = toNotify;
		}

	}

	// -------------------- CONSTANTS --------------------

	/**
	 * delay in ms before a change of the synching state is reported
	 */
	private static final int SYNCH_DELAY_TIME = 150;

	/**
	 * the core is not yet initiated or stopped
	 */
	private static final byte CORE_STATE_NOT_STARTED = 0;

	/**
	 * the core is initiating
	 */
	private static final byte CORE_STATE_INIT_STARTED = 1;

	/**
	 * the core is running now (second phase)
	 */
	private static final byte CORE_STATE_RUNNING = 2;

	/**
	 * the core is currently shutting down (not yet dead...)
	 */
	private static final byte CORE_STATE_SHUT_DOWN_STARTED = 3;

	/**
	 * the core has shut down, the controller object is dead now
	 */
	private static final byte CORE_STATE_SHUT_DOWN_COMPLETE = 4;

	/**
	 * Minimum distance, in the units returned by WGS84.getDistance, that a fix must lie from the
	 * last accepted position to be passed on while the standby handler is awake or does not exist
	 * yet.
	 */
	private static final float MIN_POSITION_UPDATE_DELTA_AWAKE = 30;

	/**
	 * The same threshold while the standby handler reports that it is not awake; the larger value
	 * lets fewer fixes through.
	 */
	private static final float MIN_POSITION_UPDATE_DELTA_ASLEEP = 100;

	/**
	 * Public and mutable: while true, the constructor throws if theInstance is already set.
	 */
	public static boolean ENFORCE_ONLY_ONE_INSTANCE = true;

	/**
	 * Assigned only in createInstance and cleared in shutDown and doShutDown; the public
	 * constructor checks it but does not set it.
	 */
	private static PushPluginController theInstance;

	/**
	 * If minimum this time in ms has passed since the last TraX storing: store
	 * TraX! Done in synch update section requested by data layer
	 */
	private static final int TRAX_STORAGE_MIN_INTERVAL = 5 * 60000;

	/**
	 * sleep time in ms between two trials to obtain the credentials
	 */
	private static final int CREDENTIALS_RETRY_SLEEP = 15000;

	/**
	 * max number of submit-trials for a form
	 */
	private static final int MAX_SUBMIT_RETRIALS = 5;

	/**
	 * true: we have and instance initing/shutting down in another thread
	 */
	private static boolean instanceInitingOrShuttingDown = false;

	/**
	 * used to wait until the init is over
	 */
	private static Semaphor initShutdownLock = new Semaphor();

	// ------------------- MODULES --------------

	private Thread initThread;
	/**
	 * Set in basicInit; initCredentials reads the fake credentials from it and newPositionFix
	 * creates a localization handler from it.
	 */
	private ITraXClientFactory traxClientFactory;
	/**
	 * Created in initTraX during doInit and set to null in doShutDown, which is why many public
	 * methods test it for null first.
	 */
	private TraXClient traxClient;
	/**
	 * The factory's requestor wrapped together with the connectivity monitor; it is passed to
	 * every module that makes HTTP requests.
	 */
	private IHttpRequestor httpRequestor;
	/**
	 * Wraps storageHandler and reads and writes the stored settings: locale, metric flag,
	 * credentials, first start, clean exit and update version.
	 */
	private StorageAdapter storageAdapter;
	private IStorageHandler storageHandler;
	/**
	 * Created near the end of doInit; while it is null, awake mode requests are kept in
	 * preInitAwakeMode and the position filter uses the awake threshold.
	 */
	private StandbyHandler standbyHandler;
	/**
	 * The controller's own worker thread, started in doInit on a thread named "ppc"; doShutDown
	 * stops it and sets the field to null.
	 */
	private SingleCPUThread ppcThread = new SingleCPUThread();

	// ------------------ VARIABLES --------------------

	private long startTime;

	/**
	 * the core's state, to avoid illegal states, etc.
	 */
	private byte coreState = CORE_STATE_NOT_STARTED;

	/**
	 * Set by shutDown and checked at several points in doInit, in the credential retry loop and in
	 * the wait for the first fix, so that a running init stops early.
	 */
	private boolean shutDownRequested = false;

	/**
	 * Set by traXStatusChanged once TraX reports its shutdown, so doShutDown can skip its wait.
	 */
	private boolean traxShutDownComplete = false;

	/**
	 * Filled by initCredentials and reset to an empty string on a TraX authentication error.
	 */
	private String userName;

	private String password;

	/**
	 * Chooses between the two non-sleeping positioning priority lists; stored by useGps when
	 * storage is ready.
	 */
	private boolean useGps = false;

	/**
	 * Position filter placed in the TraX pipeline; it holds the latest manual or real update read
	 * by getLatestPosition, the accuracy getters and replaceWildCards.
	 */
	private PositionManualOverride manualPositionOverride = new PositionManualOverride();

	private SynchUpdater synchUpdater = new SynchUpdater();

	/**
	 * Starts at 0, so the first end of a synching phase while running always stores TraX.
	 */
	private long lastTraxStorageTime = 0;

	/**
	 * obtainTraXCredentialsJSON waits on this until the first fix; newPositionFix and shutDown
	 * wake it.
	 */
	private Semaphor positionWaitLock = new Semaphor();

	/**
	 * for waiting for TraX shutdown complete
	 */
	private Semaphor shutDownLock = new Semaphor();

	/**
	 * awake mode requested before the standby handler exists
	 */
	private byte preInitAwakeMode = 0;

	// --------------- MODULES ------------
	private ValtevoMeContentController contentController = new ValtevoMeContentController(this);

	/**
	 * Optional; when set it is added to the channel annotator, placed in the content stack between
	 * the shop man in the middle and Protocol, and initialised and shut down together with the
	 * content controller.
	 */
	private IAlienApp alienContentFork;

	/**
	 * The top layer of the content-stack
	 */
	private IContentStackElement topContentLayer;

	/**
	 * Updated in place by newPositionFix; the same object is handed to the single external
	 * position listener.
	 */
	private Coord lastAcceptedPosition = new Coord();

	/**
	 * Created once in the constructor and changed by many methods; every status notification hands
	 * this same object to the listeners.
	 */
	private PluginStatus status;

	/**
	 * Selects the storage handler created by the factory and, with
	 * useInstanceKeyAsDefaultUserName, serves as the user name when fake credentials are used.
	 */
	private String instanceKey;
	private boolean useInstanceKeyAsDefaultUserName;

	/**
	 * Optional; setEventAsFavorite mirrors favorite changes to it when it is not null.
	 */
	private IFavoritesController favoritesController;

	/**
	 * has we got a first postion fix after start?
	 */
	private boolean firstPostionFixAvailable = false;

	/**
	 * have we processed our first new event?
	 */
	private boolean firstEventReceived = false;

	/**
	 * Set by setServices; the delayed job scheduled in doInit reports a missing TraX connection
	 * while it is still false.
	 */
	private boolean firstDashboardReceived = false;

	/**
	 * Not synchronized; added to without duplicates and walked by index in
	 * notifyStatusEventListeners.
	 */
	private Vector statusEventListeners = new Vector();

	/**
	 * Notified from the last added to the first by notifySleepModeListeners.
	 */
	private Vector sleepModeListener = new Vector();

	/**
	 * the regular positon listeners, but for internal use only! Will get all
	 * updates!
	 */
	private Vector internPositionUpdateListeners = new Vector();

	/**
	 * external listeners for accepted position updates
	 */
	private Vector externalPositionUpdateListeners = new Vector();

	/**
	 * SINGLE listener for positiion updates
	 */
	private IPositionUpdateListener externalSinglePositionUpdateListener;

	/**
	 * Newest version last given to setUpdateAvailable; starts at the client's own version.
	 */
	private long latestUpdateVersion = DefaultOptions.VERSION;

	/**
	 * register jobs waiting to be executed
	 */
	private Vector pendingRegisterJobs = new Vector();

	/**
	 * instantiates the PPC. Only one instance is allowed if
	 * ENFORCE_ONLY_ONE_INSTANCE is set. The instance key is used to flag the
	 * storage folder to use.
	 */
	public PushPluginController(final String instanceKey, final boolean useInstanceKeyAsDefaultUserName) {
		// The check only guards against a second instance while theInstance is set, which happens
		// through instance() or createInstance.
		if (theInstance != null && ENFORCE_ONLY_ONE_INSTANCE) {
			throw new RuntimeException("[PushPluginController] Tried to create second instance! Not allowed!");
		}

		this.instanceKey = instanceKey;
		this.useInstanceKeyAsDefaultUserName = useInstanceKeyAsDefaultUserName;

		coreState = CORE_STATE_NOT_STARTED;

		// The content controller is the first internal position listener, so it receives each fix
		// that passes the distance filter.
		internPositionUpdateListeners.addElement(contentController);

		// The initial status: not connected, not synching, no position, activated.
		status = new PluginStatus();

		status.setConnected(false);
		status.setSynching(false);
		status.setPositionAvailable(false);
		status.setActivated(true);
	}

	/**
	 * fully initiates the controller. Do not call twice!
	 * 
	 * @param fakeCoord
	 *            fake position, or null to start the normal positioning
	 */
	public void init(final ITraXClientFactory traxFactory, final Coord fakeCoord, final Object[] actionIcons,
			final IPackagePictureProvider optionalPicturePack, final IAlienApp optionalContentFork,
			final IFavoritesController favController) {
		// Stored before basicInit, so favorite changes are mirrored to it even while init is still
		// running.
		this.favoritesController = favController;

		// basicInit returns false when this core was already started; then no second init thread
		// is spawned.
		if (basicInit(traxFactory, actionIcons, optionalContentFork, optionalPicturePack)) {
			// start the real init in own thread
			initThread = new Thread(new InitStarter(traxFactory, fakeCoord, optionalPicturePack));
			initThread.start();
		}
	}

	/**
	 * fully initiates the controller. Do not call twice!
	 * 
	 * @param fakeCoord
	 *            fake position, or null to start the normal positioning
	 */
	public void init(final ITraXClientFactory traxFactory, final Coord fakeCoord, final Object[] actionIcons,
			final IPackagePictureProvider optionalPicturePack, final IAlienApp optionalContentFork) {
		// Same as the full overload, without a favorites controller.
		init(traxFactory, fakeCoord, actionIcons, optionalPicturePack, optionalContentFork, null);
	}

	@Override
	public void init(final ITraXClientFactory traxFactory, final Coord fakeCoord, final Object[] actionIcons,
			final IPackagePictureProvider optionalPicturePack) {

		// This overload has no alien content fork and leaves favoritesController unchanged.
		if (basicInit(traxFactory, actionIcons, null, optionalPicturePack)) {
			// start the real init in own thread
			initThread = new Thread(new InitStarter(traxFactory, fakeCoord, optionalPicturePack));
			initThread.start();
		}
	}

	/**
	 * Simulator variant: passes rwc to InitStarter, so initPositioning configures the random
	 * waypoint simulator instead of a fake or real position.
	 */
	public void init(final ITraXClientFactory traxFactory, final RandomWaypointConfigurator rwc,
			final Object[] actionIcons, final IPackagePictureProvider optionalPicturePack) {

		if (basicInit(traxFactory, actionIcons, null, optionalPicturePack)) {
			// start the real init in own thread
			initThread = new Thread(new InitStarter(traxFactory, rwc, optionalPicturePack));
			initThread.start();
		}
	}

	/**
	 * Runs synchronously on the caller's thread: waits on the global lock, marks an init in
	 * progress, then, only for a core that is not started yet, sets up storage, locale,
	 * connectivity, HTTP, nonce and pictures; returns whether doInit should be started.
	 */
	private boolean basicInit(final ITraXClientFactory traxFactory, final Object[] actionIcons,
			final IAlienApp optionalContentFork, final IPackagePictureProvider optionalPicturePack) {
		boolean started = false; // are we marked at started at the end?

		// ------ GLOBAL INIT LOCK ---------
		synchronized (initShutdownLock) {
			// Waits while another init or shutdown holds the global flag and this core has not
			// started; an interrupt frees the lock itself, which clears the flag and ends the
			// loop.
			while (instanceInitingOrShuttingDown && coreState <= CORE_STATE_NOT_STARTED) {
				try {
					CoreLog.v("[PushPluginController] Waiting for init...");
					initShutdownLock.wait();
					CoreLog.v("[PushPluginController] Waiting for init: DONE");
				} catch (final InterruptedException e) {
					e.printStackTrace();
					freeInitShutdownLock();
				}
			}
			// Released by freeInitShutdownLock at the end of doInit, on its early returns, on an
			// init exception, or in the else branch below.
			instanceInitingOrShuttingDown = true;
		}

		if (CoreLog.canLogW()) {
			CoreLog.w("----------- Core started -------------");
		}

		// Synchronizes on this, the same monitor as changeCoreState, so the state test and the
		// move to INIT_STARTED are not interleaved with another state change.
		synchronized (this) {
			if (coreState <= CORE_STATE_NOT_STARTED) {
				changeCoreState(CORE_STATE_INIT_STARTED);

				startTime = System.currentTimeMillis();

				// set the factory right now, we need it
				traxClientFactory = traxFactory;

				// storage handler (used by core)
				storageHandler = traxFactory.createStorageHandler(instanceKey);

				storageAdapter = new StorageAdapter(storageHandler);

				alienContentFork = optionalContentFork;

				// The platform geocoder replaces the default GatewayGeocoder only when the factory
				// offers one; initGeocoding later gives the requestor only to a GatewayGeocoder.
				final IGeoCoder platformGeocoder = traxClientFactory.getGeocoder();
				if (platformGeocoder != null) {
					geoCoder = platformGeocoder;
				}

				((ActionIconProvider) ActionIconProvider.instance()).setIconSet(actionIcons);

				// Use metric system?
				if (storageAdapter.metricSystemStored()) {
					// Overrides the default metric flag only when a value was stored; otherwise
					// newPositionFix decides it from the first fix.
					DefaultOptions.USE_METRIC_SYSTEM = storageAdapter.useMetricSystem();
				}

				// Localization
				if (storageAdapter.localeStored()) {
					// A stored locale wins over the operating system's; the URLs are recomputed
					// because they contain the language code.
					DefaultOptions.LANGUAGE_CODE = storageAdapter.getStoredLanguageCode();
					DefaultOptions.COUNTRY_CODE = storageAdapter.getStoredCountryCode();
					// recompute the URLs to include the language code!
					((StringProvider) StringProvider.instance()).recomputeUrls();
				} else {
					// fetch OS language code and store it
					final ILocalizationHandler locHandler = traxFactory.createLocalizationHandler();

					// The OS is asked with a null position; only a non-empty language code is
					// taken, and only the language is stored here, while the country code is set
					// but not stored.
					final String languageCodeTrial = locHandler.getLanguageCode(null);

					if ((languageCodeTrial != null) && (languageCodeTrial.length() > 0)) {
						DefaultOptions.LANGUAGE_CODE = locHandler.getLanguageCode(null);
						DefaultOptions.COUNTRY_CODE = locHandler.getCountryCode(null);
						// recompute the URLs to include the language code!
						((StringProvider) StringProvider.instance()).recomputeUrls();

						storageAdapter.storeLanguage((byte) 0, DefaultOptions.LANGUAGE_CODE);
					}
				}

				// Clears errors left in the status from an earlier run of this object.
				status.unsetAllErrors();

				// the monitor
				connectivityMonitor = new ConnectivityMonitor();
				// traxClient does not exist yet at this point, so getPlatformHandler passes null
				// to the monitor.
				connectivityMonitor.init(this, ppcThread, getPlatformHandler());

				// the HTTP REquestor
				final IHttpRequestor httpReq = traxFactory.createConnectionFactory().createHttpRequestor();
				// Every HTTP request made by the modules goes through this wrapper, so the monitor
				// is involved in all of them.
				httpRequestor = new ConnectivityMonitorHttpRequestor(connectivityMonitor, httpReq);

				// From here the status reports the init as busy; the busy string names the step
				// that waits for the first position.
				status.setBusy(IPluginStatus.INITIATION_BUSY);
				status.setBusyString(StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_POSITION));

				// Needs the requestor created just above.
				initNonceProvider(httpRequestor);

				notifyStatusEventListeners();

				if (CoreLog.canLogV()) {
					CoreLog.v("[PPC] Basic init complete.");
				}

				// The picture controller gets its own storage handler from the factory, is a
				// service listener only when service icons are preloaded, and is always a sleep
				// mode listener.
				initPictureController(traxFactory, optionalPicturePack);

				started = true;

			} else {
				if (CoreLog.canLogW()) {
					CoreLog.w("[PushPluginController] The core was already started. New call to init ignored.");
				}
				// The flag was set above, so it must be released here as well, or the next init or
				// shutdown would wait forever.
				freeInitShutdownLock();
			}

			return started;
		}
	}

	// declared after contentController, which some of them need on creation
	private ConnectivityMonitor connectivityMonitor;

	private NotificationController notificationController = new NotificationController(contentController);

	private AnalyticsReporter analyticsReporter = new AnalyticsReporter();

	private PictureController pictureController = new PictureController(this);

	private ChannelAnnotator channelAnnotator = new ChannelAnnotator(this);

	private ShopController shopController = new ShopController(this, contentController);

	private ClientMetadataController metaDataController = new ClientMetadataController(this);

	private CoreMetaDataInterpreter metaDataInterpreter = new CoreMetaDataInterpreter();

	private IGeoCoder geoCoder = new GatewayGeocoder();

	private NonceProvider nonceProvider = new NonceProvider(this);

	private LocationStringCache locationStringCache = new LocationStringCache();

	private ShortUrlCache shortUrlCache = new ShortUrlCache();

	private ReverseGeocodeCache reverseGeocodeCache = new ReverseGeocodeCache();

	private StringCache stringCache = new StringCache(this);

	private SocialController socialController = new SocialController(this);

	private PromoController promoController = new PromoController(this);

	/**
	 * Runs on the init thread after basicInit and starts the modules in an order set by their
	 * dependencies, with shutdown checkpoints after the credentials; ends in RUNNING with the
	 * global lock released.
	 */
	private void doInit(final ITraXClientFactory traxFactory, final Coord fakeCoord, final RandomWaypointConfigurator rwc,
			final IPackagePictureProvider optionalPicturePack) {

		// Guards against a second run once this core has moved past INIT_STARTED.
		if (coreState > CORE_STATE_INIT_STARTED) {
			CoreLog.log(ILogger.ERROR,
					"[PushPluginController] ** init called again although already running! aborted... **");
			return;
		}

		InfoCollector.CORE_START_TIME = System.currentTimeMillis();

		// ok, here we go, init ALL the stuff
		final Thread ppcHostThread = new Thread(ppcThread, "ppc");
		// From here ppcThread runs on its own thread one step below normal priority; the modules
		// initialised below use it as their worker.
		ppcHostThread.setPriority(Thread.NORM_PRIORITY - 1);
		ppcHostThread.start();

		// The short URL cache, the channel annotator, the geocoding caches and the string cache
		// only need the requestor and ppcThread, so they start before TraX.
		initShortUrlCache(traxFactory);

		initChannelAnnotator(traxFactory);

		initGeocoding(traxFactory);

		stringCache.init(storageHandler, httpRequestor, ppcThread);

		// check for first start.
		checkForFirstStart();

		// check for clean end
		checkForCleanExit();

		// Creates traxClient; initAnalytics, initPositioning and everything below use it, so it
		// must run first.
		initTraX(traxFactory);

		initAnalytics();

		// Positioning starts before the credentials because obtainTraXCredentialsJSON blocks until
		// the first fix.
		initPositioning(fakeCoord, rwc);

		// might need updated URL (for string cache)
		((StringProvider) StringProvider.instance()).recomputeUrls();

		status.setBusyString(StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_POSITION));
		notifyStatusEventListeners();

		// May block for a long time: without fake or stored credentials it retries every
		// CREDENTIALS_RETRY_SLEEP ms until it gets them or a shutdown is requested.
		initCredentials();

		// Checkpoint: a shutdown requested during the credential wait ends the init here and hands
		// the lock to shutDown.
		if (shutDownRequested) {
			freeInitShutdownLock();
			return;
		}

		// The core is still INIT_STARTED here, so the job runner returns without taking jobs; the
		// call after the move to RUNNING is the one that runs them.
		executePendingRegisterJobs();

		initShop(traxFactory);

		traxClient.setStorageHandler(storageHandler);
		// initCredentials is run a second time when no user name was obtained.
		if ((userName == null) || (userName.length() < 1)) {
			initCredentials();
		}
		traxClient.setUser("valtevo-me", userName);

		// Needs traxClient and the initialised promo and shop modules, so it comes after initTraX
		// and initShop.
		buildContentStack();

		if (alienContentFork != null) {
			alienContentFork.init(this, ppcThread, traxClient.getSingleCPUThread(), storageHandler);
		}

		// The content controller is initialised after the stack is built, with both worker threads
		// and the storage handler.
		contentController.init(this, ppcThread, traxClient.getSingleCPUThread(), storageHandler);

		initMetadata();

		initSocialController(traxFactory);

		// Second checkpoint before connecting; a shutdown requested meanwhile ends the init
		// without connecting.
		if (shutDownRequested) {
			freeInitShutdownLock();
			return;
		} else {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PPC] Starting connecting ...");
			}
		}

		final ConnectionParameters con = new ConnectionParameters(password);

		// Starts connecting with the password from initCredentials.
		traxClient.getConnectionControl().startConnecting(con);

		// if no dashboard arrived in time, report a connection error
		ppcThread.executeLater(new Runnable() {

			@Override
			public void run() {
				// Runs once after the configured timeout; if no dashboard has arrived through
				// setServices by then, the possible missing TraX connection is reported.
				if (!firstDashboardReceived) {
					status.setErrorCode(IPluginStatus.ERROR_CODE_POSSIBLY_NO_TRAX_CONNECTION_AVAILABLE);
					notifyStatusEventListeners();
				}
			}
		}, DefaultOptions.TIME_TO_SHOW_MISSING_TRAX_CONNECTION_WARNING);

		CoreLog.w("----------- Core init complete -------------");

		// The awake mode requested before init, kept in preInitAwakeMode, is handed to the new
		// standby handler.
		standbyHandler = new StandbyHandler(this, traxClient.getSingleCPUThread(), preInitAwakeMode);

		// The state becomes RUNNING before the lock is released, so a shutDown waiting on the lock
		// finds a running core to shut down.
		changeCoreState(CORE_STATE_RUNNING);
		freeInitShutdownLock();

		// Now RUNNING, so jobs queued during init by the register methods are executed.
		executePendingRegisterJobs();

		notifyStatusEventListeners();

		// do we have a new version?
		checkForUpdate();

	}

	/**
	 * gets the newest version from the updates web-side (async)
	 */
	private void checkForUpdate() {
		// Runs the update check on ppcThread, so doInit does not wait for it.
		ppcThread.execute(new UpdateCheckJob(this, httpRequestor));
	}

	/**
	 * executes all pending Register jobs
	 */
	private void executePendingRegisterJobs() {
		// All register jobs are run on ppcThread, one after another.
		ppcThread.execute(pendingRegisterJobExecuter);
	}

	/**
	 * Drains pendingRegisterJobs; the queue lock is held only to read the size and take the head,
	 * so jobs added while one runs are seen when the size is read again.
	 */
	private Runnable pendingRegisterJobExecuter = new Runnable() {

		@Override
		public void run() {

			// Outside RUNNING the jobs stay queued; they are run by the next call made once the
			// core is running.
			if (coreState != CORE_STATE_RUNNING) {
				if (CoreLog.canLogV()) {
					CoreLog.v("[PPC] pending register request processing aborted: too early");
				}
				return;
			}

			int requestCount;

			synchronized (pendingRegisterJobs) {
				requestCount = pendingRegisterJobs.size();
			}

			while (requestCount > 0) {
				ARegisterJob currentJob;

				synchronized (pendingRegisterJobs) {
					currentJob = (ARegisterJob) pendingRegisterJobs.get(0);
					pendingRegisterJobs.remove(0);
				}

				// The job is run with the nonce provider, the requestor and the current user name;
				// a null response is logged as a completed registration, other responses as the
				// failure text.
				final String response = currentJob.execute(nonceProvider, httpRequestor, userName);

				if (currentJob.getListener() != null) {
					// The listener receives the raw response, null on success.
					currentJob.getListener().registrationComplete(response);
					// release the listener, so it isn't kept alive by the job
					currentJob.setListener(null);
				}

				System.out.println("[PPC] " + (response == null ? " Registration complete! "
						: ("Registration failed: " + response)));

				synchronized (pendingRegisterJobs) {
					requestCount = pendingRegisterJobs.size();
				}
			}

			if (CoreLog.canLogV()) {
				CoreLog.v("[PPC] pending register request processing aborted: no more requests");
			}
		}
	};

	/**
	 * once per client version: re-pulls the update channels that are already
	 * subscribed and subscribes the others
	 */
	private void executeUpdateSubscriptions() {
		// Runs at most once per client version: the version is compared with the one stored after
		// the last run.
		if (storageAdapter.getUpdateExecuted() == DefaultOptions.VERSION) {
			return;
		}

		// The version is stored before the loop, so a later call within the same version returns
		// at once.
		storageAdapter.storeUpdateExecuted(DefaultOptions.VERSION);

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] executeUpdateSubscriptions...");
		}

		// Channels already subscribed are re-pulled; the others are subscribed with a negative
		// short ID derived from the index, e.g. index 0 gives -1 and index 2 gives -3.
		for (int i = 0; i < DefaultOptions.UPDATE_SUBSCRIPTIONS.length; i++) {
			final long nowFeedID = DefaultOptions.UPDATE_SUBSCRIPTIONS[i];

			final CoreChannel prevChannel = contentController.findServiceByFeedID(nowFeedID);

			if (prevChannel != null) {
				channelAnnotator.forceRepull(prevChannel);
			} else {
				// force subscribe with ID
				shopController.forceSubscribeChannel(nowFeedID, (short) (-i - 1));
			}
		}
	}

	private void initShortUrlCache(final ITraXClientFactory traxFactory) {
		// The URL shortener shares the requestor and runs on ppcThread.
		shortUrlCache.init(new BitlyUrlShortener(httpRequestor), ppcThread);
	}

	private void initGeocoding(final ITraXClientFactory traxFactory) {
		// Only a GatewayGeocoder needs the requestor; a platform geocoder set in basicInit is used
		// as it is.
		if (geoCoder instanceof GatewayGeocoder) {
			((GatewayGeocoder) geoCoder).init(httpRequestor);
		}

		locationStringCache.init(geoCoder, ppcThread);
		// Both caches share the same geocoder and ppcThread.
		reverseGeocodeCache.init(geoCoder, ppcThread);
	}

	/**
	 * inits the nonce provider to fetch the sessionID used for personalizing,
	 * etc...
	 * 
	 * @param requestor
	 */
	private void initNonceProvider(final IHttpRequestor requestor) {
		nonceProvider.init(requestor);
	}

	private void initChannelAnnotator(final ITraXClientFactory traxFactory) {
		// The annotator serves the main content controller, the optional alien fork and the promo
		// controller.
		channelAnnotator.init(httpRequestor, ppcThread);
		channelAnnotator.addContentController(contentController);
		if (alienContentFork != null) {
			channelAnnotator.addContentController(alienContentFork);
		}
		channelAnnotator.addContentController(promoController);
	}

	private void initShop(final ITraXClientFactory traxFactory) {
		// The shop works on both the TraX thread and ppcThread, and is also registered as a
		// service listener of the content controller.
		shopController.init(httpRequestor, storageHandler, traxClient.getSingleCPUThread(), ppcThread);
		addServiceListener(shopController);
	}

	private void initSocialController(final ITraXClientFactory traxFactory) {
		// The social controller is initialised only when the facebook module option is set.
		if (DefaultOptions.ACTIVATE_FACEBOOK_MODULE) {
			socialController.init(httpRequestor, contentController, storageHandler, ppcThread);
		}
	}

	/**
	 * Chooses one of three positioning modes, starts positioning and schedules the warning shown
	 * when no fix arrives in time.
	 */
	private void initPositioning(final Coord fakeCoord, final RandomWaypointConfigurator rwc) {
		// =========== POSITIONING
		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Initiating Positioning... ");
		}

		if (fakeCoord != null) {
			// we have a fake position: feed it manually

			manualPositionOverride.setManualPosition(fakeCoord);

			// fake the real system next in line by putting in a fake fix.
			PositionUpdate tmpUp = manualPositionOverride.getLatestManualPosition().clonePositionUpdate();
			// The fix is a clone of the latest manual update whose position is replaced by a new
			// Coord built from fakeCoord.
			tmpUp.setPosition(new Coord(fakeCoord));

			manualPositionOverride.newPositionFix(tmpUp);

			// no real positioning needed: sleeping priorities
			traxClient.getPositioningControl().setPriorities(DefaultOptions.POSITIONING_PRIORITIES_SLEEPING);
			manualPositionOverride.setManualMode(true);
			status.setManuallyPositioning(true);

		} else if (rwc != null) {
			// custom prio-list...
			final byte[] tmp = { 3, 4 };

			// All three static priority lists get the same array here, so later changes by
			// changeSleepMode, useGps and refreshPositioningPriorities keep the simulator's list.
			DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS = tmp;
			DefaultOptions.POSITIONING_PRIORITIES_SLEEPING = tmp;
			DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING = tmp;

			traxClient.getPositioningControl().configureRandomWaypointSimulator(rwc);

			traxClient.getPositioningControl().setPriorities(DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING);

		} else {

			// Normal positioning: the non-sleeping list is chosen by useGps.
			traxClient.getPositioningControl().setPriorities(
					useGps ? DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING
							: DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS);
		}

		// The override forwards the fixes it lets through to this object's newPositionFix.
		manualPositionOverride.setForkPositionListener(this);

		traxClient.getPositioningControl().startPositioning();

		if (fakeCoord != null) {
			// In fake mode the first fix is delivered directly, so firstPostionFixAvailable is set
			// and the credential wait does not block.
			newPositionFix(manualPositionOverride.getLatestManualPosition());
		}

		manualPositionOverride.notifyNextInPipelineAsynch();

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Initiating Positioning... done, waiting for first fix.");
		}

		// The no-position-source error is shown if there is still no fix after the timeout. Every
		// valid fix clears it again in newPositionFix.
		traxClient.getSingleCPUThread().executeLater(new Runnable() {

			@Override
			public void run() {
				if (!firstPostionFixAvailable) {
					status.setErrorCode(IPluginStatus.ERROR_CODE_POSSIBLY_NO_POSITION_SOURCE);
					notifyStatusEventListeners();
				}
			}
		}, DefaultOptions.TIME_TO_SHOW_MISSING_LOCATION_WARNING);
	}

	private void initAnalytics() {
		// Analytics gets the TraX event queue and the first-start flag, and becomes a status
		// listener so it receives every status update after this point.
		analyticsReporter.doInit(traxClient.getAnalyticsEventQueue(), this, storageAdapter.isFirstStart());

		addPluginStatusListener(analyticsReporter);
	}

	private void initTraX(final ITraXClientFactory traxFactory) {
		// ================= TRAX

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Initiating TraX... ");
		}

		// The lookup port and host are set in the shared constants before the TraX client is
		// created.
		Constants.setLookupPort(DefaultOptions.LOOKUP_PORT);
		Constants.setLookupHost(StringProvider.instance().getURL(IStringProvider.URL_LOOKUP));
		InfoCollector.LOOKUP_SERVER = StringProvider.instance().getURL(IStringProvider.URL_LOOKUP);
		InfoCollector.MIDDLEWARE_SERVER = StringProvider.instance().getURL(IStringProvider.URL_MIDDLEWARE);

		traxClient = traxFactory.createTraXClient();

		// The override runs on the TraX thread and is added as a position filter, so the TraX
		// fixes pass through it before reaching this controller.
		manualPositionOverride.init(traxClient.getSingleCPUThread());
		traxClient.addPositionFilter(manualPositionOverride);

		if (traxClient.getPlatformHandler() != null) {
			((StringProvider) StringProvider.instance()).setPlatformString(traxClient.getPlatformHandler()
					.getPlatformIdentification());
		}

		// From here on TraX status changes reach traXStatusChanged.
		traxClient.setStatusListener(this);

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Initiating TraX... DONE");
		}
	}

	private void checkForCleanExit() {
		// was the app shut down cleanly? The flag is set in doShutDown()

		final boolean cleanExit = storageAdapter.getCleanExit();

		if (!cleanExit) {
			analyticsReporter.reportDirtyRestart();
		}

		// invalidate the flag
		storageAdapter.setCleanExit(false);
	}

	private void checkForFirstStart() {
		if (storageAdapter.isFirstStart()) {
			// On the first start the status shows FIRST_START_BUSY until firstEventAccepted ends
			// it.
			status.setBusy(IPluginStatus.FIRST_START_BUSY);

		}
		notifyStatusEventListeners();
	}

	private void initPictureController(final ITraXClientFactory traxFactory, final IPackagePictureProvider optionalPicturePack) {
		pictureController.init(traxFactory.createPictureFactory(), httpRequestor, optionalPicturePack,
				traxFactory.createStorageHandler(instanceKey));

		if (DefaultOptions.PRELOAD_SERVICE_ICONS) {
			this.addServiceListener(pictureController);
		}

		this.addSleepModeListener(pictureController);
	}

	private void initMetadata() {
		// The interpreter is always registered, but the metadata controller is initialised only
		// when client metadata is enabled.
		metaDataController.addMetaDataInterpreter(metaDataInterpreter);

		if (DefaultOptions.USE_CLIENT_METADATA) {
			metaDataController.init(this, httpRequestor, ppcThread, storageHandler);
		}

		// The metadata controller listens to dashboard field 10, added asynchronously by the
		// content controller.
		contentController.addDashboardFieldListenerAsynch(new short[] { 10 }, metaDataController);
	}

	/**
	 * builds the content-stack below this layer. Has to be called after
	 * initTraX(), because the TraX client is needed.
	 */
	private void buildContentStack() {
		// The resulting chain from top to bottom is: this controller, content controller, promo
		// controller, shop man in the middle, optional alien fork, Protocol; each link is set in
		// both directions.
		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Building content stack ...");
		}

		// 0) ME ON TOP!
		topContentLayer = contentController;
		topContentLayer.setElementAtop(this);

		// 0.1) promo module
		topContentLayer.setElementBelow(promoController);
		promoController.setElementAtop(topContentLayer);
		// The promo controller is initialised only after it is linked into the stack.
		promoController.init(this, ppcThread, traxClient.getSingleCPUThread(), storageHandler);

		// 1) shop man in the middle
		final ShopManInTheMiddle manInTheMiddle = shopController.getManInTheMiddle();

		// The man in the middle is seeded with the content controller's current child services.
		manInTheMiddle.setInitialServices(contentController.getAllChildServices());

		promoController.setElementBelow(manInTheMiddle);
		manInTheMiddle.setElementAtop(promoController);

		IContentStackElement elementAboveProtocol = manInTheMiddle;

		// 2) Alien content
		if (alienContentFork != null) {
			manInTheMiddle.setElementBelow(alienContentFork);
			alienContentFork.setElementAtop(manInTheMiddle);
			elementAboveProtocol = alienContentFork;
		}

		// 3) TraX on bottom!
		final TraXHandle traxHandle = traxClient.getHandleManager().createHandle();

		// Protocol is the bottom layer: it talks to the TraX app API with the new handle's ID and
		// passes content up to the element directly above it.
		final Protocol protocol = new Protocol(traxClient.getNonBlockingOrBlockingTraXAPI_SAP_App(), traxHandle.getId(),
				elementAboveProtocol, storageHandler, traxClient.getSingleCPUThread());

		// if no position there yet: seek in cache!
		protocol.setSynchFromCacheIfNoPosition(true);

		// Protocol is registered as the handle's app, as the connection notification client and as
		// the content delivery client, so TraX data enters the stack only through it.
		traxHandle.setApp(protocol);

		traxClient.getConnectionControl().setNotificationClient(protocol);

		traxClient.setContentDeliveryClient(protocol);

		// Closes the chain downwards from the element above Protocol.
		elementAboveProtocol.setElementBelow(protocol);

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Building content stack ... DONE");
		}
	}

	/**
	 * gets the TraX credentials from EITHER the fake strings set in the
	 * ClientFactory, OR the storage, OR the web-service, in that priority
	 * 
	 */
	private void initCredentials() {

		// Scheduled before the possibly long retrieval below. If the user name, the password or
		// the client metadata is still missing when it fires, the no-HTTP-connection error is
		// shown.
		traxClient.getSingleCPUThread().executeLater(new Runnable() {

			@Override
			public void run() {
				if ((userName == null || userName.equals("")) || (password == null || password.equals(""))
						|| !metaDataController.initiated()) {
					status.setErrorCode(IPluginStatus.ERROR_CODE_POSSIBLY_NO_HTTP_CONNECTION_AVAILABLE);
					notifyStatusEventListeners();
				}
			}
		}, DefaultOptions.TIME_TO_SHOW_MISSING_HTTP_CONNECTION_WARNING);

		// Both values are cleared first, so the delayed warning sees them missing until this run
		// fills them in.
		userName = null;
		password = null;
		// Credentials are taken from the factory's fake values first, then from storage, then from
		// the web service.
		if (traxClientFactory.useFakeCredentials()) {
			// we have fake TraX credentials! Use these!
			userName = useInstanceKeyAsDefaultUserName ? instanceKey : traxClientFactory.getUserName();
			password = traxClientFactory.getPassword();

			if (CoreLog.canLogV()) {
				CoreLog.v("[PushPluginController] using fake TraXcredentials: " + userName);
			}
		} else {
			// is there a user name already????
			userName = storageAdapter.getUserName();
			password = storageAdapter.getPassword();

			// A missing or empty user name or password triggers a fresh retrieval from the server.
			if ((userName == null) || (userName.length() < 1) || (password == null) || (password.length() < 1)) {
				// no user name found, retrieve it now!

				final IConnectionFactory conFac = traxClientFactory.createConnectionFactory();

				// The loop ends only on a two-element answer or on a shutdown request. A
				// one-element answer is the server's error text. It is shown as a server failure and
				// then dropped, so the loop keeps retrying.
				String[] credentials = null;

				// retry retrieval while failing
				while (!shutDownRequested && ((credentials == null) || (credentials.length != 2))) {

					try {
						// Blocks until the first position fix before making the request.
						credentials = obtainTraXCredentialsJSON(conFac);

						// A one-element answer is the server's error text: the status error and
						// its text are written and listeners notified when the server-failure bit
						// is already set or the text differs from the stored one.
						if ((credentials != null) && (credentials.length == 1)) {
							// that's the error message -> report it
							if (((status.getErrorCode() & IPluginStatus.ERROR_CODE_SERVER_FAILURE) != 0)
									|| !credentials[0].equals(status.getErrorMessage(IPluginStatus.ERROR_CODE_SERVER_FAILURE))) {
								status.setErrorCode(IPluginStatus.ERROR_CODE_SERVER_FAILURE);
								status.setErrorMessage(IPluginStatus.ERROR_CODE_SERVER_FAILURE, credentials[0]);

								notifyStatusEventListeners();

							}
							credentials = null;

						} else if ((credentials != null) && (credentials.length == 2) && (credentials[0] != null)
								&& (credentials[0].length() > 0) && (credentials[1] != null)
								&& (credentials[1].length() > 0)) {
							// Only two non-empty values end the loop early.
							break;
						}
					} catch (final IOException e) {
						CoreLog.v("[PushPluginController] Obtaining credentials failed: IOException " + e.getMessage()
								+ ". Retrying...");
						// On an IOException the credentials are treated as missing and the request
						// is tried again.
						credentials = null;
					}

					if (shutDownRequested) {
						// A shutdown ends the method before the credentials are set or stored.
						return;
					}

					// the obtaining/parsing failed: without credentials we
					// can't continue, so retry
					CoreLog.w("[PushPluginController] <initCredentials> obtaining failed, new trial in "
							+ (CREDENTIALS_RETRY_SLEEP / 1000) + " seconds.");

					try {
						// Sleeps 15000 ms, i.e. 15 s, between trials; an interrupt just shortens
						// the wait.
						Thread.sleep(CREDENTIALS_RETRY_SLEEP);
					} catch (final InterruptedException e1) {
						// ignore
					}
				}

				if (shutDownRequested) {
					return;
				}

				// got them, cool, can continue
				if ((status.getErrorCode() & IPluginStatus.ERROR_CODE_SERVER_FAILURE) != 0) {
					// The server-failure bit set by an earlier trial is cleared once valid
					// credentials arrive.
					status.unsetErrorCode(IPluginStatus.ERROR_CODE_SERVER_FAILURE);
				}

				userName = credentials[0];
				password = credentials[1];

				// The new credentials are stored, so the next start loads them instead of asking
				// the server.
				storageAdapter.storeUserName(userName);
				storageAdapter.storePassword(password);

				if (CoreLog.canLogM()) {
					CoreLog.m("[PushPluginController] obtaining new TraXCredentials ... done and stored: " + userName);
				}

			} else {
				if (CoreLog.canLogM()) {
					CoreLog.m("[PushPluginController] successfully loaded TraXCredentials: " + userName);
				}
			}
		}

		// Clears every error, including any the delayed warning set while waiting, and moves the
		// busy text to the step before the dashboard.
		status.unsetAllErrors();
		status.setBusyString(StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_DASHBOARD));
		notifyStatusEventListeners();
	}

	/**
	 * retrieves the username and password for TraX. Synchron, two-field JSON
	 * answer from server is expected
	 * 
	 * 
	 * @param conFac
	 * @return new String[]{userName, password}, the server's error message
	 *         alone, or null
	 * @throws IOException
	 */
	private String[] obtainTraXCredentialsJSON(final IConnectionFactory conFac) throws IOException {
		String[] credentials = null;

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Obtaining new credentials...");
		}

		// to have a valid position!
		synchronized (positionWaitLock) {
			// Waits until newPositionFix reports the first fix or shutDown wakes the lock; an
			// interrupt just loops back to the check.
			while (!shutDownRequested && !firstPostionFixAvailable) {
				try {
					positionWaitLock.waitS();
				} catch (final InterruptedException e) {
				}
			}
		}

		if (!shutDownRequested) {
			status.setBusyString(StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_CREDENTIALS));
			notifyStatusEventListeners();

			// The latest position supplies the lat and lon parameters of the request.
			final Coord lastPosition = getLatestPosition();

			final StringBuffer requestStringBuilder = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_CREATE_CREDENTIALS));

			// The query has the form ?clientVersion=…&branding=…&language=…&lat=…&lon=…, with the
			// numbers written delocalized; a device parameter is appended when a platform handler
			// exists.
			requestStringBuilder.append('?').append("clientVersion").append("=")
					.append(DefaultOptions.VERSION).append('&').append("branding").append("=")
					.append(DefaultOptions.BRANDING).append('&').append("language").append("=")
					.append(DefaultOptions.LANGUAGE_CODE).append('&').append("lat").append("=")
					.append(Utilities.getDelocalizedNumberString(lastPosition.getLat())).append('&')
					.append("lon").append("=")
					.append(Utilities.getDelocalizedNumberString(lastPosition.getLon()));

			if (traxClient.getPlatformHandler() != null) {
				requestStringBuilder.append('&').append("device").append("=")
						.append(traxClient.getPlatformHandler().getDeviceIdentification());
			}

			if (!shutDownRequested) {
				if (CoreLog.canLogM()) {
					CoreLog.m("[PushPluginController] Pulling credentials with url " + requestStringBuilder);
				}

				// The GET answer comes back as an array of lines, which are joined below without
				// separators before parsing.
				final String[] response = httpRequestor.httpRequestGET(requestStringBuilder.toString());

				if (response != null) {
					final StringBuffer sb = new StringBuffer();

					for (int i = 0, l = response.length; i < l; i++) {
						sb.append(response[i]);
					}

					// =================== PARSE JSON ===================
					try {
						final JSONObject responseObject = new JSONObject(sb.toString());

						// resp-succ false gives a one-element array with resp-err; otherwise user
						// name and password are read, and the user name is read from the lowercase
						// key "username" when "userName" is absent.
						if (!responseObject.getBoolean("resp-succ")) {
							credentials = new String[] { responseObject.getString("resp-err") };
						} else if (!responseObject.has("userName")) {
							credentials = new String[] { responseObject.getString("userName".toLowerCase()),
									responseObject.getString("password") };
						} else {
							credentials = new String[] { responseObject.getString("userName"),
									responseObject.getString("password") };
						}
					} catch (final JSONException e) {
						// A JSON error leaves credentials null, so the caller retries; null is
						// also returned for a null response or a shutdown.
						CoreLog.e("[PPC] Obtaining credentials failed: JSONException " + e.getMessage());
					}
				}
			}

		}
		return credentials;
	}

	public void addInternalLocationListener(final PositionListener nuListener) {
		// Duplicates are ignored; the listeners are called from newPositionFix only for fixes that
		// pass the distance filter.
		synchronized (internPositionUpdateListeners) {
			if (!internPositionUpdateListeners.contains(nuListener)) {
				internPositionUpdateListeners.addElement(nuListener);
			}
		}
	}

	public void removeInternalLocationListener(final PositionListener toRemove) {
		synchronized (internPositionUpdateListeners) {
			if (internPositionUpdateListeners.contains(toRemove)) {
				internPositionUpdateListeners.removeElement(toRemove);
			}
		}
	}

	/**
	 * @return the TraX user name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Called by shutDown and by resetDataBaseAndShutDown
	 */
	private void doShutDown() {

		// The modules that use ppcThread or storage are shut down before ppcThread itself is
		// stopped.
		pictureController.shutDown();
		channelAnnotator.shutDown();
		shopController.shutDown(storageHandler);
		socialController.shutDown();
		metaDataController.shutDown();

		if (standbyHandler != null) {
			// The standby handler exists only after a completed doInit.
			standbyHandler.shutDown(this);
		}

		// kill my threads!
		ppcThread.die();

		if (traxClient != null) {
			final PositioningControl positioningControl = traxClient.getPositioningControl();
			if (positioningControl != null) {
				// Positioning stops before the TraX client is shut down.
				positioningControl.stopPositioning();
			}

			traxClient.shutdown(false);
		}

		try {
			// Waits at most 5000 ms for traXStatusChanged to report the TraX shutdown, unless it
			// already has.
			if ((traxClient != null) && !traxShutDownComplete) {
				shutDownLock.waitS(5000);
			}
		} catch (final InterruptedException e) {
			// ignore
		}

		// The content controller and the alien fork are shut down only after TraX, so no more
		// content arrives from below while they close.
		contentController.shutDown(this);

		if (alienContentFork != null) {
			alienContentFork.shutDown(this);
		}

		if (storageHandler != null) {
			// The clean-exit flag is written only when a storage handler exists, so the next
			// start's checkForCleanExit sees this shutdown as clean.
			storageAdapter.setCleanExit(true);
		}

		CoreLog.log(ILogger.VERBOSE, "[PushPluginController] *** ShutDown complete! ***");

		((ActionIconProvider) ActionIconProvider.instance()).reset();

		// After this the getters return null for these modules, and the methods that test
		// traxClient or ppcThread do nothing.
		analyticsReporter = null;
		ppcThread = null;
		notificationController = null;
		pictureController = null;
		externalSinglePositionUpdateListener = null;
		traxClient = null;
		standbyHandler = null;
		locationStringCache = null;
		shortUrlCache = null;

		externalPositionUpdateListeners.removeAllElements();
		externalSinglePositionUpdateListener = null;

		// The final state; changeCoreState refuses to move back from here.
		changeCoreState(CORE_STATE_SHUT_DOWN_COMPLETE);

		// release the singleton
		theInstance = null;
	}

	/**
	 * shuts down and resets the storage. Only for very SPECIAL use-cases!
	 * 
	 * @apiviz.exclude
	 * 
	 * 
	 */
	public void resetDataBaseAndShutDown() {

		// kill TraX, too
		doShutDown();

		// Unlike shutDown, this calls doShutDown directly without setting shutDownRequested or
		// taking the init/shutdown lock, then resets storage; without a storage handler one is
		// created only when the factory and a user name exist.
		if (storageHandler != null) {
			storageHandler.reset();
		} else if ((traxClientFactory != null) && (userName != null)) {
			// if storageHandler hasn't been created yet, create one and reset
			// it
			traxClientFactory.createStorageHandler(instanceKey).reset();
		}
	}

	/**
	 * shuts down synchronously. Wakes up an init waiting for the first position
	 * fix and waits for a running init or shutdown to free the lock.
	 */
	@Override
	public void shutDown() {
		// first, maybe we're even still initiating, waiting for credentials or
		// whatever
		shutDownRequested = true;

		// Set first, so a running init stops at its next checkpoint and the status shows the
		// shutdown.
		status.setBusy(IPluginStatus.SHUTDOWN_BUSY);
		notifyStatusEventListeners();

		// Wakes obtainTraXCredentialsJSON if it is waiting for the first fix, so the init thread
		// can see the request and finish.
		synchronized (positionWaitLock) {
			// notifies the init to die, too!
			positionWaitLock.notifyAllS();
		}

		synchronized (initShutdownLock) {
			// Waits while an init or another shutdown holds the flag and this core has not started
			// shutting down.
			while (instanceInitingOrShuttingDown && (coreState < CORE_STATE_SHUT_DOWN_STARTED)) {
				try {
					CoreLog.v("[PushPluginController] Waiting for shutdown...");
					initShutdownLock.wait();
					CoreLog.v("[PushPluginController] Waiting for shutdown: DONE!");
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}

			// A core already past RUNNING is being or has been shut down by another caller.
			if (coreState > CORE_STATE_RUNNING) {
				// someone else is already shutting down
				return;
			}

			// remove the global reference before doing anything else
			theInstance = null;

			// good, we're allowed to shut down
			instanceInitingOrShuttingDown = true;
		}

		// Moves to SHUT_DOWN_STARTED before any module is stopped.
		changeCoreState(CORE_STATE_SHUT_DOWN_STARTED);

		if ((initThread != null) && initThread.isAlive()) {
			// Interrupts the init thread, which cuts short a sleep in the credential retry loop so
			// it reaches its shutdown check sooner.
			initThread.interrupt();
		}

		doShutDown();

		// Releases the global flag, letting a later init of a new instance go ahead.
		freeInitShutdownLock();
	}

	private void freeInitShutdownLock() {
		// Clears the global flag and wakes every caller waiting in basicInit or shutDown, which
		// then recheck their loop conditions.
		synchronized (initShutdownLock) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PushPluginController] freeing init/shutdown lock.");
			}
			instanceInitingOrShuttingDown = false;

			initShutdownLock.notifyAll();
		}
	}

	/**
	 * The states are ordered numbers: e.g. a move from RUNNING (2) to INIT_STARTED (1) is refused
	 * and logged, while a move to the same or a higher value is applied.
	 */
	private synchronized void changeCoreState(final byte nuState) {
		// the life-cycle can't be reverted
		if (nuState < coreState) {
			CoreLog.w("[PushPluginController] Illegal state-change: Can't revert in life-cycle");
		} else {
			coreState = nuState;
		}
	}

	/**
	 * Adds a manual wildcard replacement used by replaceWildCards. Key and
	 * value must not be null.
	 * 
	 * @param key
	 * @param value
	 */
	public void addWildcardReplacement(final String key, final String value) {
		if ((key == null) || (value == null)) {
			throw new RuntimeException("[PPC] Invalid wildcard replacement");
		}
		// The pair is kept by the metadata interpreter and applied in the last step of
		// replaceWildCards.
		metaDataInterpreter.addManualReplacement(new String[] { key, value });
	}

	/**
	 * Removes a manual wildcard replacement. The key must not be null.
	 * 
	 * @param key
	 * @param value
	 */
	public void removeWildcardReplacement(final String key, final String value) {
		if (key == null) {
			throw new RuntimeException("[PPC] Invalid wildcard replacement: Missing key.");
		}
		// The value may be null here; only the key is required.
		metaDataInterpreter.removeManualReplacement(new String[] { key, value });
	}

	/**
	 * injects a position for the manual positioning. The position is clamped
	 * first.
	 * 
	 * @param nuPosition
	 */
	@Override
	public void feedPosition(final Coord nuPosition) {

		final Coord clampedPosition = new Coord(nuPosition);

		// The new Coord built from the argument is clamped before it becomes the manual position.
		Utilities.clampPosition(clampedPosition);

		manualPositionOverride.setManualPosition(clampedPosition);

	}

	/**
	 * turns the manual positioning on or off, if the mode changes
	 * 
	 * @param manualPositioningOn
	 */
	@Override
	public void toggleManualPositioning(final boolean manualPositioningOn) {
		// Acts only when the mode really changes, so repeated calls report to analytics and notify
		// listeners once.
		if (manualPositionOverride.isInManualMode() != manualPositioningOn) {
			manualPositionOverride.setManualMode(manualPositioningOn);
			status.setManuallyPositioning(manualPositioningOn);

			analyticsReporter.reportManualPositioning(manualPositioningOn);
			notifyStatusEventListeners();
		}
	}

	@Override
	public IService[] getServicesCopy() {
		return (Service[]) contentController.getTopLevelChannels();
	}

	@Override
	public IService getServiceToId(final long ID) {
		return (Service) contentController.getChannelToId(ID);
	}

	@Override
	public IService[] getServicesWithTag(final String tag) {
		return (Service[]) contentController.getServicesWithTag(tag);
	}

	@Override
	public IPushEvent[] getPinnedEvents(final byte[] optionalSortingPriorities) {
		return contentController.getPinnedEvents(optionalSortingPriorities);
	}

	@Override
	public IPushEvent[] getRecentEvents(final byte[] optionalSortingPriorities) {
		return contentController.getRecentEvents(optionalSortingPriorities);
	}

	public IService getFavoritesService() {
		return contentController.getFavoritesService();
	}

	@Override
	public void setServicesSorting(final IService bundleParent, final long[] services, final short[] positions) {
		// Sorting requests made before init starts are ignored.
		if (coreState >= CORE_STATE_INIT_STARTED) {
			contentController.setSorting((CoreChannel) bundleParent, services, positions);
		}
	}

	@Override
	public void setServiceState(final IService serviceToChange, final byte nuState, final boolean finished) {
		if (serviceToChange == null) {
			CoreLog.log(ILogger.WARNING, "[PushPluginController] Tried to set state of \"null\" service! Ignored.");
		} else {
			contentController.setServiceState(serviceToChange, nuState, finished);
		}
	}

	@Override
	public boolean removeFromRecentEventChannel(final String eventID) {
		return contentController.removeFromRecentEventChannel(eventID);
	}

	@Override
	public void addEventToRecentEventChannel(final IPushEvent toAdd) {
		contentController.addEventToRecentEventChannel(toAdd);
	}

	@Override
	public void setEventAsFavorite(final IPushEvent nuFavorite, final boolean favorite) {
		// The content controller is updated first, then the optional favorites controller gets the
		// same change.
		contentController.setEventAsFavorite(nuFavorite, favorite);

		if (favoritesController != null) {
			if (favorite) {
				favoritesController.saveEventAsFavorite(nuFavorite);
			} else {
				favoritesController.removeEventFromFavorites(nuFavorite);
			}
		}
	}

	@Override
	public void setEventRead(final IPushEvent toSetRead) {
		contentController.setEventRead(toSetRead);
	}

	@Override
	public void requestPushEventCompletion(final IPushEvent toComplete) {
		// Null events are ignored; completion runs later on ppcThread through
		// EventCompletionRequestor.
		if (toComplete != null) {
			ppcThread.execute(new EventCompletionRequestor(toComplete));
		}
	}

	@Override
	public void setServiceRead(final IService nowRead) {
		// Null is ignored; the service must be a Service for the cast.
		if (nowRead != null) {
			((Service) nowRead).setRead(true);
		}
	}

	@Override
	public byte getMaximumAlertAllowance(final IPushEvent toNotify) {
		return notificationController.getMaximumAlertAllowance((PushEvent) toNotify);
	}

	@Override
	public void useGps(final boolean useGps) {
		// Acts only on a change: stores the flag when storage exists and switches the live
		// priorities while awake or before a standby handler exists.
		if (this.useGps != useGps) {
			this.useGps = useGps;

			if (storageAdapter != null) {
				storageAdapter.storeUseGPS(useGps);
			}

			if ((traxClient != null) && ((standbyHandler == null) || (standbyHandler.getSleepState() == StandbyHandler.SLEEP_STATE_AWAKE))) {
				// live-refresh positioning if awake
				traxClient.getPositioningControl().setPriorities(
						useGps ? DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING
								: DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS);
			}
		}
	}

	@Override
	public void refreshPositioningPriorities() {
		if (traxClient != null) {
			// Reapplies the non-sleeping list chosen by useGps, whatever the current sleep state.
			traxClient.getPositioningControl().setPriorities(
					useGps ? DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING
							: DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS);
		}
	}

	@Override
	public boolean usesGPS() {
		return useGps;
	}

	@Override
	public String getCurrentPositionAccuracyString() {
		// Builds a string such as "±" followed by the meters text; the second argument asks for
		// imperial units when the metric option is off.
		return "\u00B1" + Utilities.metersToString(getLatestPositionAccuracy(), !DefaultOptions.USE_METRIC_SYSTEM);
	}

	/**
	 * @return the latest position, or null if no position has been found yet
	 */
	@Override
	public Coord getLatestPosition() {

		// The latest update from the override, which in manual mode is the manual position; null
		// before any update.
		final PositionUpdate latestPositionUpdate = manualPositionOverride.getLatestPositionUpdate();

		return latestPositionUpdate == null ? null : latestPositionUpdate.getPosition();
	}

	@Override
	public Coord getLatestRealPosition() {

		// Reads the latest real fix kept by the override, regardless of manual mode.
		final PositionUpdate latestRealPositionUpdate = manualPositionOverride.getLatestRealPositionUpdate();

		return latestRealPositionUpdate == null ? null : latestRealPositionUpdate.getPosition();
	}

	@Override
	public float getLatestPositionAccuracy() {

		return getAccuracy(manualPositionOverride.getLatestPositionUpdate());
	}

	@Override
	public float getLatestRealPositionAccuracy() {
		return getAccuracy(manualPositionOverride.getLatestRealPositionUpdate());
	}

	private float getAccuracy(final PositionUpdate pu) {
		// Stays 0 when there is no TraX client, no update or no confidence field in the update.
		float accuracy = 0;

		if ((traxClient != null) && (pu != null)) {
			final IntField intField = PositionUpdateFieldManager.getConfidenceMeters(pu);

			if (intField != null) {
				accuracy = intField.getValue();
			}
		}

		return accuracy;
	}

	@Override
	public void pinEvent(final IPushEvent toPin, final boolean nowPinned) {
		contentController.pinEvent(toPin, nowPinned);
	}

	/**
	 * only logs: synching messages for single services should have been
	 * consumed by the content stack
	 */
	@Override
	public void setSynchingContent(final long serviceID, @SuppressWarnings("unused") final boolean synching) {
		if (CoreLog.canLogW()) {
			CoreLog.w("[PushPluginController] Got a not-consumed synching message for " + (serviceID));
		}
	}

	/**
	 * Returns null if the action is not convertible to a form
	 * 
	 * @param event
	 * 
	 * @param action
	 * @return
	 */
	@Override
	public IInputForm getInputFormForUrlAction(final IPushEvent event, final UrlAction action) {
		IInputForm form;

		if ((action != null) && (event != null)) {
			// Only a browser action with a form web action type yields a form. The casts below rely
			// on this.
			if ((action.getActionType() == PBConstants.ACTION_OPEN_BROWSER) && (((WebAction) action).getWebActionType() == PBConstants.WEB_ACTION_FORMULAR)) {
				try {
					// yes, create form;)
					form = new InputForm(((InputFormWebActionProperties) ((WebAction) action).getWebActionProperties())
							.getJsonFormDefinition());

					final IInputFormField[] inputFields = form.getInputFields();

					// Walks the fields from the last to the first and prepares two field types;
					// other fields are left as parsed.
					for (int i = inputFields.length - 1; i >= 0; i--) {
						final IInputFormField nowField = inputFields[i];

						if (nowField.getFieldType() == InputFormConstants.TYPE_LOGIN) {
							((InputFieldLogin) nowField).setLoginType(socialController.getStatus().getLastLogin());
							((InputFieldLogin) nowField).recheckLogin();
						} else if (nowField.getFieldType() == InputFormConstants.TYPE_SOURCE_IDENTIFIER_ESF_BOX) {

							final InputFieldSourceIdentifier sourceIdField = (InputFieldSourceIdentifier) nowField;

							// Source identifier fields get the event ID, the subscription ID as a
							// string and, when the subscription resolves to a service, that
							// service's feed ID.
							sourceIdField.setEventID(event.getID());
							final long subscriptionId = event.getSubscriptionId();

							sourceIdField.setSubscriptionID("" + subscriptionId);

							// also, try to get the feed ID
							final Service serviceToId = (Service) getServiceToId(subscriptionId);

							if (serviceToId != null) {
								sourceIdField.setFeedID("" + serviceToId.getFeedID());
							}
						}
					}

				} catch (final JSONException je) {
					if (CoreLog.canLogW()) {
						CoreLog.w("[PPC] JSONException when creating InputForm: " + je.getMessage()
								+ ". Fallback to simple webAction.");
					}

					form = null;
				}

			} else {
				form = null;
			}
		} else {
			form = null;
		}
		return form;
	}

	/**
	 * submits the form to the action's URL, with up to MAX_SUBMIT_RETRIALS
	 * trials.
	 * 
	 * @return the success message, or the error message and an empty string
	 * 
	 * @apiviz.exclude
	 * 
	 * 
	 */
	@Override
	public String[] submitInputForm(final IInputForm form, final IPushEvent event, final UrlAction action) {
		// The login type chosen in the form is stored before the form is sent.
		updateLastLogin(form);
		final String postParameters = ((InputForm) form).getPostParameters(this);

		String[] ret = null;
		// Used when the server sends no resp-err and when all trials fail.
		String errorResponse = "Submission failed :(";

		int trials = 0;
		boolean requeued;

		do {
			requeued = false;

			try {

				// trials counts up from 0, so values 0 to 4 pass: five attempts at most; e.g.
				// after five IOExceptions the sixth round returns the error pair.
				if (trials++ < MAX_SUBMIT_RETRIALS) {
					final String url = getUrlToUrlAction(event, action);
					if (CoreLog.canLogV()) {
						CoreLog.v("[PPC] Trying to submit form " + form + " to url " + url);
						CoreLog.v("[PPC] ... with postParameters: " + postParameters);
					}
					// The form is posted as raw bytes of its parameters to the URL resolved for
					// the event and action.
					final byte[] response = httpRequestor.httpRequestRawPOST(url, postParameters.getBytes());

					if (CoreLog.canLogV()) {
						CoreLog.v("[PPC] submission response: " + (response == null ? "null" : new String(response)));
					}

					final JSONObject responseObject = new JSONObject((new String(response)));

					// Either resp-succ or success set to true counts as success; otherwise a
					// two-element array with the error text and an empty string is returned.
					if (!responseObject.optBoolean("resp-succ", false)
							&& !responseObject.optBoolean("success", false)) {
						// error... that's it
						ret = new String[] { responseObject.optString("resp-err", errorResponse), "" };
					} else {
						if (CoreLog.canLogV()) {
							CoreLog.v("[PPC] Form-submission successful!");
						}
						// execute code, get next actions, show message
						((InputForm) form).setResponse(responseObject);

						try {
							((InputForm) form).execute();
						} catch (final Exception ex) {
							if (CoreLog.canLogW()) {
								CoreLog.w("[PPC] Exception when executing form " + form
										+ ". Aborted, continuing with submission.");
							}
						}

						// Success returns a single element, the succ-mes text or "Success!".
						ret = new String[] { responseObject.optString("succ-mes", "Success!") };
					}
				} else {
					if (CoreLog.canLogW()) {
						CoreLog.w("[PPC] Submit has too many trials, aborted.");
					}
					ret = new String[] { errorResponse, "" };
				}
			} catch (final HttpResponseException e) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[PPC] Submit HttpResponseException " + e.getResponseCode() + ": " + e + ". Rescheduled.");
				}
				// retry, the trial limit is checked at the start of the loop
				requeued = true;
			} catch (final IOException e) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[PPC] Submit IOException: " + e + ". Rescheduled.");
				}
				requeued = true;
			} catch (final JSONException e) {
				if (CoreLog.canLogW()) {
					CoreLog.w("[PPC] Submit JSONException: " + e + ". Rescheduled.");
				}
				requeued = true;
			}
		} while (requeued);

		return ret;
	}

	private void updateLastLogin(final IInputForm form) {
		final IInputFormField[] inputFields = form.getInputFields();

		// Each login field's current type is stored through the social controller.
		for (int i = 0; i < inputFields.length; i++) {
			if (inputFields[i].getFieldType() == InputFormConstants.TYPE_LOGIN) {
				socialController.updateAndStoreLastLoginType(((IInputFieldLogin) inputFields[i]).getCurrentLoginType());
			}
		}
	}

	@Override
	public void setBatteryState(final byte batteryState) {

	}

	/**
	 * called by StandbyHandler from another thread to change sleep mode
	 * 
	 * @param oldMode
	 * @param newSleepMode
	 */
	protected void changeSleepMode(final byte oldMode, final byte newSleepMode) {

		// Ignored without a TraX client or outside RUNNING.
		if ((traxClient == null) || (coreState != CORE_STATE_RUNNING)) {
			return;
		}

		if (CoreLog.canLogV()) {
			CoreLog.v("[PPC] Sleep mode changed: " + oldMode + "->" + newSleepMode);
		}

		status.setSleepState(newSleepMode);

		// Leaving mode 3 reopens the connection and restarts positioning, which were stopped on
		// entering it.
		if (oldMode == 3) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PPC] reopening connection: oldSleepMode : " + oldMode + ", newMode: " + newSleepMode);
			}

			// re-open connection: we were in deep hibernation!
			traxClient.getConnectionControl().startConnecting(new ConnectionParameters(password));

			// re-init positioning
			traxClient.getPositioningControl().startPositioning();

			// 500 ms later, on the TraX thread, the override reports its position again.
			traxClient.getSingleCPUThread().executeLater(new Runnable() {

				@Override
				public void run() {

					manualPositionOverride.reReportPosition();
				}
			}, 500);

			CoreLog.w("Re-initing connection!");
		}

		// Mode 0 restores the non-sleeping priorities chosen by useGps and clears the standby
		// counters.
		if (newSleepMode == 0) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PushPluginController]: Waking up!");
			}

			// re-start positioning
			traxClient.getPositioningControl().setPriorities(
					useGps ? DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING
							: DefaultOptions.POSITIONING_PRIORITIES_NON_SLEEPING_NO_GPS);

			status.setActiveStandbyServices(0);
			status.setShutDownRecommended(false);
		}

		else if (newSleepMode == 1) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PushPluginController]: Entering standby!");
			}
			emptyServiceAndEventCashes();

			traxClient.getPositioningControl().setPriorities(DefaultOptions.POSITIONING_PRIORITIES_SLEEPING);

			status.setActiveStandbyServices(contentController.getActiveTopLevelServiceCount());
			status.setShutDownRecommended(false);
		} else if (newSleepMode == 2) {

			if (CoreLog.canLogV()) {
				CoreLog.v("[PushPluginController]: Entering hibernation");
			}

			emptyServiceAndEventCashes();

			// check for shutDown reccomendation

			status.setShutDownRecommended(contentController.hasActiveChannelsInHibernationMode() ? false
					: ((alienContentFork == null) || alienContentFork.mayShutDownInHibernate()));
			// In mode 2 the service scopes are reset after the caches are emptied.
			contentController.resetAllServiceScopes();

		} else if (newSleepMode == 3) {

			CoreLog.e("[PushPluginController]: Entering DEEP hibernation...");

			// Mode 3 stops both the connection and positioning; leaving it restarts them.
			traxClient.getConnectionControl().stopConnection();
			traxClient.getPositioningControl().stopPositioning();

			CoreLog.e("[PushPluginController]: Entering DEEP hibernation... DONE");
		} else {
			// unknown mode, ignore
			return;
		}

		// Sleep mode listeners are notified before the status listeners.
		notifySleepModeListeners(newSleepMode);
		notifyStatusEventListeners();
	}

	@Override
	public void setAwakeMode(final byte nuAwakeMode) {
		if (CoreLog.canLogV()) {
			// The log names 0 AWAKE, 2 FULL ASLEEP and every other value HIBERNATE.
			CoreLog.v("[PPC] NEW awake-mode: "
					+ ((nuAwakeMode == 0) ? "AWAKE" : (nuAwakeMode == 2) ? "FULL ASLEEP"
							: "HIBERNATE") + " ppc=" + this.hashCode());
		}

		// Before the standby handler exists, the mode is kept and handed to it by doInit.
		if (standbyHandler != null) {
			standbyHandler.setAwakeMode(nuAwakeMode);
		} else {
			preInitAwakeMode = nuAwakeMode;
		}

	}

	@Override
	public void setPhoneIsAsleep(final boolean nowSleeping) {
		// Sleeping maps to hibernation and awake maps to fully awake.
		setAwakeMode(nowSleeping ? IPluginController.AWAKE_MODE_HIBERNATION : IPluginController.AWAKE_MODE_FULLY_AWAKE);
	}

	/**
	 * flushes the content controller's caches
	 */
	public void emptyServiceAndEventCashes() {
		contentController.emptyCashes();
	}

	/**
	 * called from the data layer from outside...
	 * 
	 * 
	 */
	@Override
	public void lowOnMemory() {

		CoreLog.log(ILogger.WARNING, "[PushPluginController] LOW ON MEMORY called! cleaning...");

		// Frees picture memory and then the content controller's service and event caches.
		pictureController.freeMemory();
		emptyServiceAndEventCashes();
	}

	/**
	 * called when a call is accepted
	 */
	@Override
	public void callAccepted(final IPushEvent correspondingEvent, @SuppressWarnings("unused") final boolean accepted) {
		// A null event is only logged; otherwise the event's receive action becomes a high-urgency
		// signal action, whatever the accepted flag says.
		if (correspondingEvent == null) {
			CoreLog.log(ILogger.ERROR, "Controller: callAccepted called for 'null' event!");
		} else {
			((PushEvent) correspondingEvent).setOnReceive(new SignalAction(PBConstants.URGENCY_LEVEL_HIGH));
		}
	}

	@Override
	public void changeServiceScope(final IService toModify, final int nuScopeIndex) {
		contentController.changeServiceScope(toModify, nuScopeIndex);
	}

	/**
	 * creates the reactive query URL of the service with its wildcards
	 * replaced
	 * 
	 * @param service
	 * @return
	 */
	@Override
	public String getReactiveQueryURL(final IService service) {
		// The service's reactive query string goes through the same wildcard replacement as other
		// URLs, with this service supplying the user token.
		final String tmpStr = ((Service) service).getReactiveQueryString();

		return replaceWildCards(tmpStr, (Service) service);
	}

	/**
	 * queues a job adding a preview code
	 * 
	 * @param name
	 * @param previewCode
	 * @param optionalListener
	 *            optional: is informed when the registration is complete
	 */
	@Override
	public void addPreviewCode(final String name, final String previewCode, final IRegistrationListener optionalListener) {

		// Queued under the queue lock and then handed to the ppcThread runner, which runs it only
		// once the core is RUNNING.
		synchronized (pendingRegisterJobs) {

			pendingRegisterJobs.add(new AddPreviewKeyJob(name, previewCode, optionalListener));
		}

		executePendingRegisterJobs();
	}

	/**
	 * tries to register the current phone for the given account
	 * 
	 * @apiviz.exclude
	 */
	@Override
	public void registerLogin(final String email, final String pw) {
		// Same queueing as addPreviewCode, without a listener.
		synchronized (pendingRegisterJobs) {

			pendingRegisterJobs.add(new LoginRegisterJob(email, pw));
		}
		executePendingRegisterJobs();
	}

	@Override
	public void registerAlienAccount(final String alienID) {
		synchronized (pendingRegisterJobs) {
			// Same queueing pattern for an alien account registration.
			pendingRegisterJobs.add(new AlienRegisterJob(alienID));
		}
		executePendingRegisterJobs();
	}

	/**
	 * registers the current device with a newly created account
	 * 
	 * @apiviz.exclude
	 * 
	 */
	@Override
	public void registerCreateAccount(final String email, final String pw, final String firstName, final String lastName, final byte gender, final int birthYear) {

		// Same queueing pattern; all account data travels with the job.
		synchronized (pendingRegisterJobs) {

			pendingRegisterJobs.add(new CreateRegisterJob(email, pw, firstName, lastName, gender, birthYear));
		}

		executePendingRegisterJobs();
	}

	/**
	 * sends a personalization request (synchron) with the TraX user name and a
	 * hashed nonce and session ID.
	 * 
	 * @param path
	 *            the URL
	 * @param consumer
	 *            the consumer ID
	 * @param payLoad
	 *            further parameters appended to the URL
	 * @return true on success, i.e. no exception and a successful server
	 *         response with a valid nonce
	 */
	public boolean personalize(final String path, final String consumer, final String payLoad) {

		boolean success;

		// Without a TraX user name no request is made and false is returned.
		if ((userName == null) || userName.equals("")) {
			CoreLog.w("[PushPluginController] TraX username is empty, personalizing aborted...");
			success = false;
		} else {

			final PushPluginController ppc = (PushPluginController) PushPluginController.instance();
			// A null result means no valid session, so no request is made.
			final String[] hashAndSessionID = nonceProvider.fetchHashedNonceAndSessionID();

			if (hashAndSessionID == null) {
				// no valid session id for request! Sorry...
				success = false;
			} else {

				final StringBuffer urlBuffer = new StringBuffer(path);

				// The URL has the form
				// path?consumerId=…&traxUsername=…&hashedNonce=…&sessionId=…&payload, with the
				// user name read through instance().
				urlBuffer.append('?').append("consumerId").append('=')
						.append(consumer)

						.append('&').append("traxUsername").append('=')
						.append(ppc.getUserName())

						.append('&').append("hashedNonce")
						.append('=').append(hashAndSessionID[0]).append('&')
						.append("sessionId").append('=')
						.append(hashAndSessionID[1])

						// the payload
						.append('&').append(payLoad);

				try {
					// the URL contains the session data, so only the path is
					// logged
					CoreLog.w("[PushPluginController] " + path);

					final String[] response = httpRequestor.httpRequestGET(urlBuffer.toString());

					// A null or empty answer counts as failure.
					if ((response == null) || (response.length < 1)) {
						if (CoreLog.canLogW()) {
							CoreLog.w("[PushPluginController] Empty response personalizing. Aborted.");
						}
						success = false;
					} else {
						// parse the answer
						final StringBuffer combined = new StringBuffer(response[0]);
						for (int i = 1; i < response.length; i++) {
							combined.append(response[i]);
						}

						final JSONObject jsonResponse = new JSONObject(combined.toString());

						// An invalid nonce gives false whatever resp-succ says; a missing
						// resp-succ raises a JSONException, which also gives false.
						if (nonceProvider.checkForInvalidNonce(jsonResponse)) {
							success = false;
						} else {
							success = jsonResponse.getBoolean("resp-succ");
						}

						if (!success && CoreLog.canLogW()) {

							CoreLog.w("[PushPluginController] "
									+ ("personalize failed!" + (jsonResponse.has("resp-err") ? " Message: "
											+ jsonResponse.getString("resp-err") : "")));
						}
					}
				} catch (final IOException e) {
					if (CoreLog.canLogW()) {
						CoreLog.w("[PushPluginController] IOException when sending personalizing: " + e.getMessage()
								+ ". Aborted.");
						e.printStackTrace();
					}
					success = false;
				} catch (final JSONException e) {
					if (CoreLog.canLogW()) {
						CoreLog.w("[PushPluginController] JSONException when sending personalizing: " + e.getMessage()
								+ ". Aborted.");
						e.printStackTrace();
					}
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Replaces the wildcares
	 */
	public String replaceWildCards(final String original, final Service optionalService) {
		String ret = original;

		// === position ===
		if (manualPositionOverride.getLatestPositionUpdate() != null) {
			final Coord lastPosition = manualPositionOverride.getLatestPositionUpdate().getPosition();

			// lat/lon
			ret = Utilities.replaceWildcard(ret, "${lat}",
					Utilities.getDelocalizedNumberString(lastPosition.getLat()));
			ret = Utilities.replaceWildcard(ret, "${lon}",
					Utilities.getDelocalizedNumberString(lastPosition.getLon()));
		}

		// === other stuff ===

		// branding
		ret = Utilities.replaceWildcard(ret, "${branding}", DefaultOptions.BRANDING);

		// usertoken
		if (optionalService != null) {
			// The user token is replaced only when a service is given.
			ret = Utilities.replaceWildcard(ret, "${usertoken}", "" + optionalService.getUserToken());
		}

		// language code
		ret = Utilities.replaceWildcard(ret, "${lang}", DefaultOptions.LANGUAGE_CODE);

		// country code
		ret = Utilities.replaceWildcard(ret, "${cunt}", DefaultOptions.COUNTRY_CODE);

		// The social controller's local contact supplies both the ID and the access token
		// wildcards.
		final Login fbLogin = (Login) socialController.getLocalFbContact();

		// FB ID
		ret = Utilities.replaceWildcard(ret, "${fb_id}", fbLogin.getID());

		// trax id
		ret = Utilities.replaceWildcard(ret, "$(trx_id)", userName);

		ret = Utilities.replaceWildcard(ret, "${fb_at}", fbLogin.getAccessToken());

		// metadata
		ret = metaDataInterpreter.replaceWildCards(ret);

		return ret;
	}

	@Override
	public String getUrlToUrlAction(final IPushEvent event, final Action action) {
		return contentController.getUrlToUrlAction(event, action);
	}

	@Override
	public String[] createEmailSubjectAndText(final IPushEvent currentEvent, final EMailAction selected) {
		return contentController.createEmailSubjectTexts(currentEvent, selected);
	}

	@Override
	public void setAwakeLocks(final IService service, final byte locks) {
		contentController.setAwakeLocks((Service) service, locks);
	}

	@Override
	public void clearAwakeLocks(final IService service, final byte locks) {
		contentController.clearAwakeLocks((Service) service, locks);
	}

	@Override
	public void deleteUserEvent(final long serviceID, final String eventID) {
		contentController.deleteUserEvent(serviceID, eventID);
	}

	@Override
	public void postUserEvent(final long subscriptionID, final ClientUserEvent newUserEvent) {
		// Only logs; the event is not posted from here.
		CoreLog.log(ILogger.ERROR, "!!! postUserEvent");
	}

	/**
	 * called when an incoming event is accepted. Ends the busy state on the
	 * first event and reports the time to the first event.
	 */
	public void firstEventAccepted() {
		boolean firstTimeUsage = false;
		// first event after start of client
		if (status.getBusyState() != IPluginStatus.NOT_BUSY) {
			status.setBusy(IPluginStatus.NOT_BUSY);
			notifyStatusEventListeners();
			storageAdapter.storeFirstStartDone(true);

			firstTimeUsage = true;

			executeUpdateSubscriptions();
		}

		if (!firstEventReceived) {
			// Reported once per run: the milliseconds since basicInit, the device identification
			// or an empty string, and whether the busy state was ended just now.
			analyticsReporter.reportTimeToFirstEvent((int) (System.currentTimeMillis() - startTime),
					traxClient.getPlatformHandler() == null ? "" : traxClient.getPlatformHandler()
							.getDeviceIdentification(), firstTimeUsage);

			firstEventReceived = true;
		}
	}

	/**
	 * @apiviz.exclude
	 */
	@Override
	public void replaceEvents(final long subscriptionID, final ClientUserEvent[] allReplaceEvents) {
		CoreLog.e("!!! replaceEvents in PushPluginController. Should have been caught by the ContentStack!");
	}

	@Override
	public void setServices(final PersonalServices personalServices) {
		// Dashboards arriving before init has started are ignored.
		if (coreState < CORE_STATE_INIT_STARTED) {
			// ignore, we're not initiated
			return;
		}

		// dashboard is in, therefore the client is connected!
		firstDashboardReceived = true;
		// Pending errors are cleared here only while the busy state is FIRST_START_BUSY.
		if ((status.getBusyState() == IPluginStatus.FIRST_START_BUSY) && (status.getErrorCode() != IPluginStatus.ERROR_CODE_NO_ERROR)) {
			if (CoreLog.canLogV()) {
				CoreLog.v("[PPC] Starting connecting ... DONE (First dashboard)");
			}

			status.unsetAllErrors();

			notifyStatusEventListeners();
		}

		// With at least one service the status waits for channel metadata until
		// lastAnnotationComplete clears it.
		if (personalServices.getServices().length > 0) {
			status.setWaitingForChannelMetadata(true);
		} else {
			status.setWaitingForChannelMetadata(false);
		}
		notifyStatusEventListeners();
		// The services are handed to the annotator with null as the second argument.
		channelAnnotator.addChannelsToAnnotate(personalServices.getServices(), null);
	}

	public void setClientActivated(final boolean isNowActivated) {
		status.setActivated(isNowActivated);
		notifyStatusEventListeners();
	}

	@Override
	public void setSynchingContent(final boolean synching) {
		// Ignored outside RUNNING, because synchUpdater and traxClient are not ready yet or gone.
		if (coreState == CORE_STATE_RUNNING) { // prevent init crashes
			// The synching state goes through the delayed SynchUpdater.
			synchUpdater.update(synching);

			final long currentSysMills = System.currentTimeMillis();

			// When synching ends, TraX is stored only if more than 300000 ms, i.e. five minutes,
			// have passed since the last store.
			if (!synching && ((currentSysMills - lastTraxStorageTime) > TRAX_STORAGE_MIN_INTERVAL)) {
				traxClient.saveToStorage();
				lastTraxStorageTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * to be called by anyone at any time.
	 */
	public void setUpdateAvailable(final int newestVersionAvailable, final String optionalUpdateUrl) {
		// Always recorded; e.g. with own version 100, 101 sets the flag and 100 or less clears it.
		latestUpdateVersion = newestVersionAvailable;

		boolean updateAvailable;

		if (newestVersionAvailable > DefaultOptions.VERSION) {
			updateAvailable = true;
		} else {
			updateAvailable = false;
		}

		// The status and listeners change only when the flag flips, so the URL and version in the
		// status keep their values from the last flip.
		if (updateAvailable != status.isUpdateAvailable()) {
			status.setUpdateAvailable(updateAvailable);
			status.setOptionalUpdateUrl(optionalUpdateUrl);
			status.setUpdateVersion(newestVersionAvailable);

			notifyStatusEventListeners();
		}
	}

	public void firstAnnotationComplete() {
		// Acts only the first time: the busy text moves to the pre-content step and the errors are
		// cleared.
		if (!status.getBusyString().equals(
				StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_CONTENT))) {
			status.setBusyString(StringProvider.instance().getString(IStringProvider.STRING_INIT_PRE_CONTENT));
			status.unsetAllErrors();
			notifyStatusEventListeners();
		}
	}

	public void lastAnnotationComplete() {

		// Clears the waiting flag set by setServices and notifies once.
		if (status.isWaitingForChannelMetadata()) {
			status.setWaitingForChannelMetadata(false);

			notifyStatusEventListeners();
		}
	}

	@Override
	public String getNotificationString(final IPushEvent newEvent, final IService inChildService) {
		final String ret = ((Service) inChildService).getNotificationString();

		// The service's notification text with ${eventtitle} replaced by the event headline.
		return Utilities.replaceAll(ret, "${eventtitle}", newEvent.getHeadline());
	}

	/**
	 * @return true, if mobile network access is available according to the
	 *         platform handler; true if there is none yet
	 */
	@Override
	public boolean isNetworkAvailable() {
		// Without a TraX client or platform handler this returns true.
		return (traxClient != null) && (traxClient.getPlatformHandler() != null) ? traxClient.getPlatformHandler()
				.isMobileNetworkAccessAvailable() : true;
	}

	@Override
	public void addSynchingListener(final ISynchingListener nuSynchingListener) {
		contentController.addSynchingListener(nuSynchingListener);
	}

	@Override
	public void removeSynchingListener(final ISynchingListener toRemove) {
		contentController.removeSynchingListener(toRemove);
	}

	@Override
	public void setPositionUpdateListener(final IPositionUpdateListener toSet) {
		// Replaces any previous single listener; null removes it.
		externalSinglePositionUpdateListener = toSet;

	}

	@Override
	public void addPositionUpdateListener(final IPositionUpdateListener toAdd) {
		if (!externalPositionUpdateListeners.contains(toAdd)) {
			synchronized (externalPositionUpdateListeners) {
				externalPositionUpdateListeners.addElement(toAdd);
			}
		}
	}

	@Override
	public void removePositionUpdateListener(final IPositionUpdateListener toRemove) {
		if (externalPositionUpdateListeners.contains(toRemove)) {
			synchronized (externalPositionUpdateListeners) {
				externalPositionUpdateListeners.removeElement(toRemove);
			}
		}
	}

	/**
	 * Clears only the external list; the single listener stays.
	 */
	public void removeAllPositionUpdateListener() {
		synchronized (externalPositionUpdateListeners) {
			externalPositionUpdateListeners.clear();
		}
	}

	@Override
	public void addEventListener(final IEventListener nuListener, final IService service) {
		contentController.addEventListener(nuListener, service);
	}

	@Override
	public void removeEventListener(final IEventListener toRemove) {
		contentController.removeEventListener(toRemove);
	}

	@Override
	public void addServiceListener(final IServiceListener nuListener) {
		contentController.addServiceListener(nuListener);
	}

	@Override
	public void removeServiceListener(final IServiceListener toRemove) {

		contentController.removeServiceListener(toRemove);

	}

	@Override
	public void addPluginStatusListener(final IPluginStatusListener toAdd) {
		// Duplicates are ignored; the listeners are called in order of addition.
		if (!statusEventListeners.contains(toAdd)) {
			statusEventListeners.addElement(toAdd);
		}
	}

	@Override
	public void removePluginStatusListener(final IPluginStatusListener toRemove) {
		if (statusEventListeners.contains(toRemove)) {
			statusEventListeners.removeElement(toRemove);
		}

	}

	@Override
	public void addEventSortingListener(final IEventSortingListener nuListener, final IService service) {
		contentController.addEventSortingListener(nuListener, service);
	}

	@Override
	public void removeEventSortingListener(final IEventSortingListener toRemove) {
		contentController.removeEventSortingListener(toRemove);

	}

	/**
	 * @apiviz.exclude
	 */
	public void addSleepModeListener(final ISleepModeListener nuListener) {
		// Duplicates are ignored.
		if (!sleepModeListener.contains(nuListener)) {
			sleepModeListener.addElement(nuListener);
		}
	}

	/**
	 * @apiviz.exclude
	 */
	public void removeSleepModeListener(final ISleepModeListener toRemove) {
		if (sleepModeListener.removeElement(toRemove)) {
		}
	}

	@Override
	public IPluginStatus getCurrentStatus() {
		return status;
	}

	@Override
	public void setLogger(final ILogger nuLogger) {
		CoreLog.setLogger(nuLogger);
	}

	protected String getDeviceString() {
		String ret;
		// Null before initTraX, after doShutDown or without a platform handler.
		if ((traxClient == null) || (traxClient.getPlatformHandler() == null)) {
			ret = null;
		} else {
			ret = traxClient.getPlatformHandler().getDeviceIdentification();
		}

		return ret;
	}

	public IPlatformHandler getPlatformHandler() {
		return traxClient == null ? null : traxClient.getPlatformHandler();
	}

	/**
	 * @return the client
	 */
	public TraXClient getTraXClient() {
		return traxClient;
	}

	public void notifyStatusEventListeners() {
		// Each listener receives the same shared status object, in order of addition.
		for (int i = 0; i < statusEventListeners.size(); i++) {
			((IPluginStatusListener) statusEventListeners.elementAt(i)).receiveStatusUpdate(status);
		}
	}

	public void notifySleepModeListeners(final byte nuMode) {

		// Walks from the last added listener to the first.
		for (int i = sleepModeListener.size() - 1; i >= 0; i--) {
			((ISleepModeListener) sleepModeListener.elementAt(i)).handleSleepModeChanged(nuMode);
		}
	}

	// ================================= TRAX METHODS ======================================

	@Override
	public void traXStatusChanged(final TraXStatus newStatus) {

		// An authentication error discards the credentials, also the stored ones, runs
		// initCredentials again inside this callback and connects with the new user and password.
		if (newStatus.isAuthenticationError()) {
			// The callback itself blocks while initCredentials runs its retry loop, then switches
			// the TraX user and reconnects with the new password.
			userName = "";
			password = "";
			storageAdapter.storeUserName(userName);
			storageAdapter.storePassword(password);
			initCredentials();
			traxClient.changeUser(userName);
			traxClient.getConnectionControl().startConnecting(new ConnectionParameters(password));
		}

		// The TraX status is merged into the plugin status; in manual mode a position is reported
		// as available regardless.
		status.update(newStatus);

		if (manualPositionOverride.isInManualMode()) {
			status.setPositionAvailable(true);
		}

		notifyStatusEventListeners();

		if (newStatus.isShutDown()) {
			// Under the lock the shutdown is recorded, the listener is detached and a doShutDown
			// waiting on shutDownLock is woken.
			synchronized (shutDownLock) {
				traxShutDownComplete = true;

				final TraXClient client = traxClient;
				if (client != null) {
					client.setStatusListener(null);
				}

				shutDownLock.notifyS();
			}
		}
	}

	// ======================= POSITION LISTENER ============================

	@Override
	public void newPositionFix(final PositionUpdate pu) {

		// drop invalid fixes
		final Coord nuPosition = pu.getPosition();
		// A fix at latitude 0 and longitude 0 is dropped and changes nothing here.
		if ((nuPosition.getLat() != 0) || (nuPosition.getLon() != 0)) {

			// only accept positions that moved far enough
			if (WGS84.getInstance().getDistance(lastAcceptedPosition, pu.getPosition()) > ((standbyHandler == null)
					|| standbyHandler.isAwake() ? MIN_POSITION_UPDATE_DELTA_AWAKE : MIN_POSITION_UPDATE_DELTA_ASLEEP)) {

				// accept position!
				final Coord tmpCoord = pu.getPosition();
				// The components are copied into the existing object, so holders of
				// lastAcceptedPosition see the new values.
				lastAcceptedPosition.setX(tmpCoord.getX());
				lastAcceptedPosition.setY(tmpCoord.getY());
				lastAcceptedPosition.setZ(tmpCoord.getZ());

				InfoCollector.positionAccepted(pu);

				// Internal listeners, the content controller among them, get the full update, from
				// the last added to the first.
				for (int i = internPositionUpdateListeners.size() - 1; i >= 0; i--) {
					((PositionListener) internPositionUpdateListeners.elementAt(i)).newPositionFix(pu);
				}

				if (externalSinglePositionUpdateListener != null) {
					// The single external listener gets the shared lastAcceptedPosition object,
					// while the listeners in the list get the fix's own Coord.
					externalSinglePositionUpdateListener.handlePositionUpdate(lastAcceptedPosition);
				}

				synchronized (externalPositionUpdateListeners) {
					for (int i = externalPositionUpdateListeners.size() - 1; i >= 0; i--) {

						((IPositionUpdateListener) externalPositionUpdateListeners.elementAt(i))
								.handlePositionUpdate(nuPosition);
					}
				}
			}

			// The first non-zero fix, accepted or not, sets the units, language and country from
			// the position and stores them, then recomputes the URLs.
			if (!firstPostionFixAvailable) {
				// first update, we can determine three things:
				// 1) use metric or imperial,
				// 2) language code
				// 3) country code
				final ILocalizationHandler locHandler = traxClientFactory.createLocalizationHandler();

				DefaultOptions.USE_METRIC_SYSTEM = locHandler.useMetricSystem(pu);
				storageAdapter.storeUseMetricSystem(DefaultOptions.USE_METRIC_SYSTEM);

				DefaultOptions.LANGUAGE_CODE = locHandler.getLanguageCode(pu);
				DefaultOptions.COUNTRY_CODE = locHandler.getCountryCode(pu);

				((StringProvider) StringProvider.instance()).recomputeUrls();

				storageAdapter.storeLanguage((byte) 0, DefaultOptions.LANGUAGE_CODE);
				storageAdapter.storeCountryCode(DefaultOptions.COUNTRY_CODE);
			}

			// Each non-zero fix clears the possible missing position source error.
			status.unsetErrorCode(IPluginStatus.ERROR_CODE_POSSIBLY_NO_POSITION_SOURCE);

			synchronized (positionWaitLock) { // firstPostionFixAvailable must
												// not be flipped/tested
												// while doing
												// positionWaitLock.notifyAll
				if (!firstPostionFixAvailable) {
					// Set and signalled under the lock, so a waiter cannot test the flag between
					// the set and the wake-up.
					firstPostionFixAvailable = true;
					positionWaitLock.notifyAllS();

					if (CoreLog.canLogV()) {
						CoreLog.v("[PPC] Initiating Positioning... DONE, first fix.");
					}
				}
			}
		}
	}

	public boolean isShutDownRequested() {
		return shutDownRequested;
	}

	@Override
	public IPartneringProgram getPartneringProgram(final short id) {
		return contentController.getPartneringProgram(id);
	}

	/**
	 * stops the TraX connection
	 * 
	 * @apiviz.exclude
	 * 
	 * 
	 */
	@Override
	public void forceDisconnect() {
		CoreLog.w("[PPC] disconnect called!");

		if (traxClient != null) {
			// Stops the TraX connection without touching positioning.
			traxClient.getConnectionControl().stopConnection();
		} else {
			CoreLog.v("[PPC] disconnect aborted, no traxclient yet");
		}
	}

	@Override
	public void forceReconnect() {
		CoreLog.w("[PPC] re-connect called!");

		if (traxClient != null) {
			// Reconnects with the password currently held, which may be empty after an
			// authentication error.
			traxClient.getConnectionControl().startConnecting(new ConnectionParameters(password));
		} else {
			CoreLog.v("[PPC] re-connect aborted, no traxclient yet");
		}
	}

	@Override
	public void storeForShutDown() {
		// Stores the channels and the shop jobs and frees picture memory, without shutting
		// anything down.
		if (contentController != null) {
			contentController.storeChannels();
			pictureController.freeMemory();
			shopController.storeJobs(storageHandler);
		}
	}

	public SingleCPUThread getPPCThread() {
		// Null after doShutDown.
		return ppcThread;
	}

	public void DEBUG_randomPositionUpdate() {
		if (CoreLog.canLogW()) {
			CoreLog.w("[PPC] random position update called.");
		}

		// Outside manual mode this only logs, since the override then ignores the manual position.
		if (!manualPositionOverride.isInManualMode()) {
			CoreLog.e("[PPC] Not in manual mode! This will have no effect!");
		}

		final Coord nuPos = new Coord(getLatestPosition());

		final Random r = new Random();

		// Adds a random offset in [0, 0.05) to each of lat and lon, so the position only moves
		// north and east.
		nuPos.setLat(nuPos.getLat() + (r.nextDouble() * 0.05));
		nuPos.setLon(nuPos.getLon() + (r.nextDouble() * 0.05));

		manualPositionOverride.setManualPosition(nuPos);

	}

	public AContentController getContentController() {
		return contentController;
	}

	public ClientMetadataController getMetaDataController() {
		return metaDataController;
	}

	@Override
	public IPictureController getPictureController() {
		return this.pictureController;
	}

	@Override
	public IAnalyticsReporter getAnalyticsReporter() {
		return analyticsReporter;
	}

	@Override
	public IShopController getShopController() {
		return shopController;
	}

	/**
	 * @return the nonceProvider
	 */
	public NonceProvider getNonceProvider() {
		return nonceProvider;
	}

	@Override
	public IStorageHandler getStorageHandler() {
		return storageHandler;
	}

	@Override
	public ILocationStringCache getLocationStringCache() {
		return locationStringCache;
	}

	@Override
	public IReverseGeocodeCache getReverseGeocodeCache() {
		return reverseGeocodeCache;
	}

	@Override
	public IShortUrlCache getShortUrlCache() {
		return shortUrlCache;
	}

	@Override
	public IStringCache getStringCache() {
		return stringCache;
	}

	@Override
	public IGeoCoder getGeoCoder() {
		return geoCoder;
	}

	@Override
	public ISocialController getSocialController() {
		return socialController;
	}

	@Override
	public IPromoController getPromoController() {
		return promoController;
	}

	/**
	 * @return the favoritesController
	 */
	public IFavoritesController getFavoritesController() {
		return favoritesController;
	}

	// ---------------------- SINGLETON -------------------

	/**
	 * @apiviz.landmark
	 */
	public static IPluginController instance() {

		// Returns the current instance, creating one on first use.
		return theInstance != null ? theInstance : createInstance();
	}

	private synchronized static IPluginController createInstance() {
		// Synchronized and checked again, so parallel first calls create one instance with the key
		// "com.valtevo" and without the instance key as user name.
		if (theInstance == null) {
			theInstance = new PushPluginController("com.valtevo", false);
		}

		return theInstance;
	}
}
