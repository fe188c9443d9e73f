package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.constants.ClientConstants;
import com.valtevo.trax.client.positiontrack.external.ExternalPositionProvider;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointConfigurator;
import com.valtevo.trax.client.positiontrack.simulator.RandomWaypointPositionProvider;
import com.valtevo.trax.client.saps.PositioningConstants;
import com.valtevo.trax.client.saps.PositioningControl;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

/**
 * Handles all {@link PositionProvider}
 * objects. Offers {@link PositionProviderFactory} as well as
 * {@link IPositionProviderFactoryFactory} to create the necessary
 * {@link PositionProvider} instances. Delegates all messages to the one of the
 * managed PositionProvider instances.
 * 
 */
/* TODO: Add something like a CombinedPositionProvider that has its own cache
 * and does return cached values if its children do not deliver and that
 * reports only valid values?
 */
public class PositionProviderManager implements Runnable, PositionProviderHotListener, PositioningControl, PositionProviderFactory, PositionProviderEfficiencyControl {

    /**
     * Types of the providers that init() created, in priority order, reported by reportStatus().
     * Example: priorities {0, 2, 3} with no cell-id provider gives {0, 3}.
     */
    private byte[] availableProviders;
	/**
	 * Array of {@code PositionProvider} objects that this manager can choose
	 * from. The length of the array should always be 7 as for each type a place
	 * in the array is reserved.
	 */
	private PositionProvider[] providersWithPrio = new PositionProvider[ClientConstants.POS_MMGT_MAX_PROVIDERS];
	/**
	 * Array of {@code PositionProviderFactory} objects used by this manager. The
	 * length of the array should always be 7 as for each type a place
	 * in the array is reserved.
	 */
	private PositionProviderFactory[] factories = new PositionProviderFactory[ClientConstants.POS_MMGT_MAX_PROVIDERS];
	
	/**
	 * Array of {@code PositionProviderFactory} objects that have overriden
	 * default behavior of the manager. They should not be asked if there are
	 * PositionProvider objects for a given type available anymore. The length
	 * of the array should always be 7 as for each type a place
	 * in the array is reserved.
	 */
	private PositionProviderFactory[] overridenFactories = new PositionProviderFactory[ClientConstants.POS_MMGT_MAX_PROVIDERS];
	
	/**
	 * Array of available {@code PositionProvider} objects. The length of the
	 * array should always be 7 as for each type a place in the array is
	 * reserved.
	 */
	private PositionProvider[] providers = new PositionProvider[ClientConstants.POS_MMGT_MAX_PROVIDERS];
	/**
	 * Array of timeout values in milliseconds for each type.
	 */
	private int[] timeouts = {
			ClientConstants.POS_MMGT_INTIAL_EMBEDDED_GPS_TIMEOUT, // 0
			ClientConstants.POS_MMGT_INTIAL_BLUETOOTH_GPS_TIMEOUT, // 1
			ClientConstants.POS_MMGT_INTIAL_LOCAL_CELL_ID_TIMEOUT, // 2
			ClientConstants.POS_MMGT_INTIAL_MANUAL_OR_UNSPECIFIED_TIMEOUT, // 3
			ClientConstants.POS_MMGT_INTIAL_SIMULATOR_TIMEOUT, // 4
			60000, // 5
			ClientConstants.POS_MMGT_INTIAL_SKYHOOK // 6
	};

	/**
	 * Index of the {@link PositionProvider} currently in use.
	 */
	private int currentProvider = -1;
	
	/**
	 * Priorities for PositionProvider objects. Lowest index means highest
	 * priority. Number contained in the array is the type of PositionProvider
	 * (see {@link PositionProvider#getType()}).
	 */
	private byte[] priorities = {
			PositioningConstants.POS_SRC_EMBEDDED_GPS,
			PositioningConstants.POS_SRC_LOCAL_CELL_ID,
			PositioningConstants.POS_SRC_MANUAL_OR_UNSPECIFIED
	};
	/**
	 * Flag indicating whether reporting is started or not.
	 */
	private boolean started = false;
	
	private RandomWaypointConfigurator ranConfig = new RandomWaypointConfigurator();
	
	/**
	 * The factory for all PositionProviderFactories.
	 */
	private IPositionProviderFactoryFactory positionProviderFactoryFactory;
	/**
	 * The url for the cell-id lookup server.
	 */
	private String blankCellIdServletURL;

	private SingleCPUThread scheduler;

	private PositionListener listener;

	private TraXClient tc;

	private ExternalPositionProvider epp;
	

	/**
	 * The random waypoint settings go into ranConfig here because factories[4] is still null.
	 * run() is scheduled every 10000 ms.
	 */
	public PositionProviderManager(SingleCPUThread scheduler, PositionListener listener, TraXClient tc, IPositionProviderFactoryFactory positionProviderFactoryFactory, String blankCellIdServletURL) {
		this.positionProviderFactoryFactory = positionProviderFactoryFactory;
		this.blankCellIdServletURL = blankCellIdServletURL;
		configureRandomWaypointSimulator(48d, 49d, 10d, 11d, 300, 1000, 2000, 20000); // somewhere between Stuttgart, Karlsruhe, Munich and Zurich
		this.scheduler = scheduler;
		this.listener = listener;
		this.tc = tc;
		epp = new ExternalPositionProvider(scheduler);
		scheduler.addPeriodicTask(this, 10000);
	}
	
	/**
	 * @param id the id of the PositionProviderFactory. Use the appropriate
	 * constants defined in {@link PositionSource}
	 * @param fac a factory that should not be asked by the manager when looking
	 * for PositionProvider object of the id specified above.
	 */
	public void overridePositionProviderFactory(byte id, PositionProviderFactory fac) {
		// id must be 0..6. This only takes effect for a type whose factory has not been created
		// yet.
		overridenFactories[id] = fac;
	}
	
	/**
	 * Rebuilds providersWithPrio from index 0 in priority order, skipping types without a
	 * provider. pauseAll() must run first so the slot after the last entry is null, since every
	 * loop over the list stops at the first null.
	 */
	private void init() {
		int c = 0;
		for (int i = 0; i < priorities.length; i++) {
			byte id = priorities[i];
			if (createProviderIfNotExisting(id)) {
				providersWithPrio[c++] = providers[id];
			}
		}
		availableProviders = new byte[c];
		for (int i = 0; i < c; i++) {
			availableProviders[i] = providersWithPrio[i].getType();
		}
	}

	/**
	 * A type is looked up only while factories[id] is null. A null factory is stored as null and
	 * retried on the next start. A factory whose createInstance() returned null is stored and
	 * never asked again. The periodic task is registered once, when the provider is created.
	 */
	private boolean createProviderIfNotExisting(byte id) {
		if (factories[id] == null) {
			
			PositionProviderFactory fac = initFactory(id);
			if (fac != null) {
				PositionProvider pp = fac.createInstance();
				if (pp != null) {
					Runnable task = pp.getPeriodicTask();
					if (task != null) {
						scheduler.addPeriodicTask(task, pp.getPeriodicity());
					}
					pp.setPositionListener(listener);
					pp.setHotListener(this);
					providers[id] = pp;
				}
			}
			factories[id] = fac;
		}
		return providers[id] != null;
	}

	private PositionProviderFactory initFactory(byte id) {
		return overridenFactories[id] != null ? overridenFactories[id] : positionProviderFactoryFactory.initFactory(id, this, ranConfig, tc, blankCellIdServletURL);
	}

	/**
	 * Maintenance method that ensures that a {@link PositionProvider}
	 * providing the current location is already selected. If not the method
	 * does it.
	 */
	public void run() {
		// The current provider had no fix within its type's timeout, so it stops reporting and the
		// next lower-priority hot provider takes over. Higher-priority providers come back through
		// positionProviderIsHot().
		if (currentProvider >= 0) {
			PositionProvider p = providersWithPrio[currentProvider];
			if (p.isHot(timeouts[p.getType()]) == false) {
				p.stopReporting();
				startProviders(currentProvider + 1);
				reportStatus();
			}
		}
	}

	/**
	 * Called by the PositionProvider when it got a new fix.
	 * <br/>
	 * If the index of <code>p</code> > {@link #currentProvider} then
	 * {@link PositionProvider#stopTrying()} will be called on <code>p</code>
	 * <br/>
	 * If the index of <code>p</code> < {@link #currentProvider} then
	 * {@link PositionProvider#startReporting()} is called on <code>p</code> and
	 * {@link PositionProvider#stopTrying()} is called on all providers with
	 * lower priority.
	 * 
	 * @param p
	 *            the PositionProvider providing a fresh position fix.
	 */
	public void positionProviderIsHot(PositionProvider p) {
		// Throws a RuntimeException if p is not in providersWithPrio.
		int index = findProviderIndex(p);
		// A lower index means higher priority. All providers after it, including the previous
		// current one, stop trying. An equal index changes nothing.
		if (currentProvider == -1 || index < currentProvider) {
			for (int i = index + 1; i < providersWithPrio.length; i++) {
				if (providersWithPrio[i] == null) {
					break;
				}
				providersWithPrio[i].stopTrying();
			}
			currentProvider = index;
			p.startReporting();
			reportStatus();
		} else if (index > currentProvider) { //NB since the current one should always be hot here
			p.stopTrying();
		}
	}
	
	private int findProviderIndex(PositionProvider p) {
		for (int i = 0; i < providersWithPrio.length; i++) {
			if (providersWithPrio[i] == p) {
				return i;
			}
		}
		throw new RuntimeException("should not happen");
	}


	// PositionProvisoningControl interface implementation
	public byte[] getPriorities() {
		// The manager's own array is returned, not a copy.
		return priorities;
	}

	public int getTimeout(byte positionSource) {
		return timeouts[positionSource];
	}

	public void setManualWGS84Position(double lat, double lng, float z) {
		epp.setManualWGS84Position(lat, lng, z);
	}
	
	/**
	 * positionSource must be 0..6. The new value is used at the next isHot() check.
	 */
	public void setTimeout(byte positionSource, int millis) {
		timeouts[positionSource] = millis;
	}

	public boolean canCreateInstance() {
		return true;
	}

	/**
	 * The manager acts as the factory for the external provider and always returns the same
	 * instance.
	 */
	public PositionProvider createInstance() {
		return epp;
	}

	public void configureRandomWaypointSimulator(
			double minLat, double maxLat, double minLng, double maxLng, int steps,
			int millisPerStep, int minSleepMillis, int maxSleepMillis) {
		// Once the type 4 factory exists, the live provider is updated and millisPerStep is not
		// passed on.
		if (factories[PositioningConstants.POS_SRC_SIMULATOR] != null) {
			((RandomWaypointPositionProvider)providers[PositioningConstants.POS_SRC_SIMULATOR]).updateConfiguration(minLat, maxLat, minLng, maxLng, steps, minSleepMillis, maxSleepMillis);
		}
		else {
			ranConfig.configure(minLat, maxLat, minLng, maxLng, steps, millisPerStep, minSleepMillis, maxSleepMillis);
		}
	}

	public void configureRandomWaypointSimulator(RandomWaypointConfigurator rwc) {
		if (factories[PositioningConstants.POS_SRC_SIMULATOR] != null) {
			// The configurator is handed to the factory when it is created, so it can only be
			// replaced before that.
			throw new RuntimeException("Cannot configure simulator." +
			" Positioning is already started.");
		} else {
			this.ranConfig = rwc;
		}
	}

	/**
	 * Start, stop and priority changes are run by the scheduler, which also runs run().
	 */
	public void startPositioning() {
		scheduler.execute(new Starter());
	}

	public void setPriorities(byte[] priorities) {
		scheduler.execute(new PrioritySetter(priorities));
	}

	/**
	 * True if the lengths differ or any element differs. Example: {0,2,3} against {0,3,2} is true.
	 */
	private boolean prioritiesChanged(byte[] p) {
		boolean z = true;
		int l = p.length;
		if (l == priorities.length) {
			for (int i = 0; i < l; i++) {
				if (p[i] != priorities[i]) {
					return z;
				}
			}
			z = false;
		}
		return z;
	}

	/**
	 * Stops without reporting and restarts, so the status is reported only once. Created providers
	 * and factories stay and are reused for types still listed.
	 */
	private void doSetPriorities(byte[] prior) {
		boolean wasStarted = started;
		if (wasStarted) {
			doStopPositioning(false);
		}
		priorities = prior;
		if (wasStarted) {
			doStartPositioning();
		}
	}
	
	private void doStartPositioning() {
		if (started == false) {
			started = true;
			pauseAll();
			init();
			startProviders(0);
			reportStatus();
		}
	}
	
	private void doStopPositioning() {
		doStopPositioning(true);
	}

	private void doStopPositioning(boolean reportStatus) {
		if (started) {
			started = false;
			pauseAll();
			availableProviders = ReusableObjects.byteArrayDummy;
			if (reportStatus) {
				reportStatus();
			}
		}
	}

	public void stopPositioning() {
		scheduler.execute(new Stopper());
	}

	/**
	 * The returned Runnable stops at once on whatever thread runs it, without going through the
	 * scheduler.
	 */
	public Runnable getStopper() {
		return new Stopper();
	}

	private void pauseAll() {
		pauseNonContained(null);
	}
	
	/**
	 * Stops and removes each provider whose type is not in contained. A null contained removes
	 * all. Among the kept hot providers, the lowest index becomes current.
	 */
	private void pauseNonContained(byte[] contained) {
		int nextCurrentProvider = Integer.MAX_VALUE;
		if (providersWithPrio != null) {
			main:
			for (int i = 0; i < providersWithPrio.length; i++) {
				if (providersWithPrio[i] == null) {
					break;
				}
				int l = -1;
				if (contained != null) {
					l = contained.length;
					for (int c = 0; c < l; c++) {
						PositionProvider pro = providersWithPrio[i];
						byte pt = pro.getType();
						if (pro.getType() == contained[c]) { // check and keep if it has already started
							if (pro.isHot(timeouts[pt])) {
								if (i < nextCurrentProvider) {
									nextCurrentProvider = i;
								}
							}
							continue main;
						}
					}
				}
				providersWithPrio[i].stopTrying();
				providersWithPrio[i] = null;
			}
		}
		// Integer.MAX_VALUE means no kept provider is hot, so there is no current provider.
		if (nextCurrentProvider == Integer.MAX_VALUE) {
			nextCurrentProvider = -1;
		}
		currentProvider = nextCurrentProvider;
	}
	
	private void reportStatus() {
		// 50 is sent as the id while no provider is current.
		byte curProviderId = PositioningConstants.POS_SRC_NONE;
		if (currentProvider >= 0) {
			curProviderId = providersWithPrio[currentProvider].getType();
		}
		tc.positionStatusChanged(curProviderId, availableProviders);
	}

	/**
	 * The first hot provider from startIndex on becomes current. Each cold provider before it is
	 * left trying. currentProvider becomes -1 if none is hot.
	 */
	private void startProviders(int startIndex) {
		for (int i = startIndex; i < providersWithPrio.length; i++) {
			if (providersWithPrio[i] == null) {
				break;
			}
			if (startProvider(i)) {
				// found hot position provider - done
				currentProvider = i;
				return;
			}
		}
		currentProvider = -1;
	}

	private boolean startProvider(int index) {
		PositionProvider nextP = providersWithPrio[index];
		if (nextP.isHot(timeouts[nextP.getType()])) {
			// Hands the listener a position at once instead of waiting for the next fix.
			nextP.reReportLastFix();
			nextP.startReporting();
			return true;
		} else {
			nextP.startTrying();
		}
		return false;
	}
	
	private class PrioritySetter implements Runnable {
		private byte[] prior;
		
		public PrioritySetter(byte[] priorities) {
			this.prior = priorities;
		}

		public void run() {
			if (prioritiesChanged(prior)) {
				doSetPriorities(prior);
			}
		}
	}
	
	private class Starter implements Runnable {
		public void run() {
			doStartPositioning();
		}
	}
	
	private class Stopper implements Runnable {
		public void run() {
			doStopPositioning();
		}
	}

	/**
	 * Forwarded to every listed provider, while isSleeping() only asks the current one.
	 */
	public void sleep(int minDistance, long minTime) {
		for (int i = 0; i < providersWithPrio.length; i++) {
			if (providersWithPrio[i] == null) {
				break;
			}
			providersWithPrio[i].sleep(minDistance, minTime);
		}
	}

	public void wakeup() {
		for (int i = 0; i < providersWithPrio.length; i++) {
			if (providersWithPrio[i] == null) {
				break;
			}
			providersWithPrio[i].wakeup();
		}
	}

	public boolean isSleeping() {
		return currentProvider >= 0 ? providersWithPrio[currentProvider].isSleeping() : false;
	}

	/**
	 * Returns null while no provider is current.
	 */
	public PositionUpdate getLastKnownPosition() {
		return currentProvider >= 0 ? providersWithPrio[currentProvider].getLastKnownPosition() : null;
	}

}
