/*
 * Hosts any number of named AServiceClients inside one Android service and merges their demands
 * into a single PushPluginController setup. The static methods add and remove clients under a
 * flag-based init/shutdown lock. That lock may be freed by a different thread from the one that
 * took it. Starting a new service takes the lock in startService. Android then calls onStart,
 * which runs ServiceStartThread to initialise the push plugin from one client. That thread frees
 * the lock and applies the merged GPS and awake settings. Stopping removes the client, waits out
 * any temporary shutdown lock and, once no clients remain, calls shutDown, which releases the lock
 * itself.
 */
package com.valtevo.me.client_modules.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.shared.ITraXClientFactory;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IFavoritesController;
import com.valtevo.trax.client.android.AndroidStorageHandler;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.logging.TraXLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

public class ValtevoService extends Service {
	
	/**
	 * A boolean guarded by this monitor is used instead of holding the monitor itself, so the lock
	 * can be released from another thread.
	 */
	private static Object initShutDownLock = new Object();
	private static boolean initOrShutDownActive = false;
	private static boolean gpsRequested = false;
	private static ValtevoService activeInstance;
	/**
	 * Keyed by getName(); the static state outlives any single service instance.
	 */
	private static Hashtable<String, AServiceClient> activeClients = new Hashtable<>();
	/**
	 * Absolute time in milliseconds; 0 means stopService is never postponed.
	 */
	private static long tempLockUntil = 0;
	
	private static final boolean DEBUG = false;
	
	private boolean shuttingDown = false;
	private ITraXClientFactory traxClientFactory;
	private ServiceStartThread serviceStartThread;
	
	public static ValtevoService getActiveInstance() {
		return activeInstance;
	}
	
	/**
	 * Registers the client and starts the ValteVo-Service if it is not running yet.
	 */
	public static void startService(Context c, AServiceClient toRegister) {
		ScreenOnOffReceiver.instance().registerIfNecessary(c);
		
		// From here on, each path must call freeInitShutdownLock exactly once, either directly or
		// through ServiceStartThread.
		acquireInitShutdownLock();
		synchronized (activeClients) {
			// A duplicate name changes nothing and returns at once after releasing the lock.
			if (activeClients.containsKey(toRegister.getName())) {
				freeInitShutdownLock();
				return;
			}
			activeClients.put(toRegister.getName(), toRegister);
		}
		
		// If the service is not active we start it now
		if (activeInstance != null) {
			// The service is already running, so the new client's GPS and awake demands are merged
			// in immediately.
			configurationUpdated();
			freeInitShutdownLock();
		} else {
			// Do not start the service from the Android main thread
			if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
				Thread t = new Thread(new ServiceStarter(c, toRegister.getServiceClassToStart()));
				t.start();
			} else {
				// Off the main thread the start intent is sent directly; in both branches the lock
				// stays held until ServiceStartThread frees it.
				new ServiceStarter(c, toRegister.getServiceClassToStart()).run();
			}
		}
	}
	
	/**
	 * Stops the service in any case. Use with caution! 
	 */
	public static void forceStopServiceAndReset(Context c) {
		acquireInitShutdownLock();
		synchronized (activeClients) {
			// All clients are dropped so that configurationUpdated and a later startService see
			// none.
			activeClients.clear();
		}
		
		ValtevoService curInstance = getActiveInstance();
		if (curInstance != null) {
			curInstance.shutDown(true);
		} else {
			// Without a running service, storage is initialised and reset here; with one,
			// shutDown(true) resets the database instead.
			AndroidStorageHandler.init(c);
			AndroidStorageHandler.instance().reset();
			freeInitShutdownLock();
		}
	}
	
	/**
	 * Removes the given client and stops the service as soon as no client is active anymore.
	 * 
	 * Returns whether the service was stopped.
	 */
	public static boolean stopService(boolean resetDataBase, String clientName) {
		acquireInitShutdownLock();
		synchronized (activeClients) {
			if (activeClients.containsKey(clientName)) {
				activeClients.remove(clientName);
			}
			// Runs even for an unknown name; with no clients left it sets awake mode 2 and turns
			// GPS off if it was on.
			configurationUpdated();
			
			// Else another client is still active and we do NOT stop the service
			if (activeClients.size() > 0) {
				freeInitShutdownLock();
				return false;
			}
		}
		
		// The lock is released while sleeping so other starts and stops can proceed; e.g. with
		// tempLockUntil 1000 ms ahead, it sleeps about 1050 ms and then checks again.
		while (isTemporarylyLocked()) {
			freeInitShutdownLock();
			try {
				Log.i("ValtevoService", "Postponing shutdown due to temporary lock!");
				Thread.sleep(tempLockUntil - System.currentTimeMillis() + 50);
			} catch (InterruptedException e) {}
			acquireInitShutdownLock();
		}
		
		// Checked again because a client may have registered while the lock was free during the
		// wait.
		synchronized (activeClients) {
			if (activeClients.size() > 0) {
				freeInitShutdownLock();
				return false;
			}
		}
		
		ValtevoService curInstance = getActiveInstance();
		if (curInstance != null) {
			curInstance.shutDown(resetDataBase);
		} else {
			freeInitShutdownLock();
		}
		// Reports true once no clients remain, even when no service instance was running.
		return true;
	}
	
	/**
	 * Only compares the current time with tempLockUntil; it does not change the lock.
	 */
	private static boolean isTemporarylyLocked() {
		Log.d("ValtevoService", "Setting temporary lock!");
		return System.currentTimeMillis() < tempLockUntil;
	}
	
	/**
	 * Messages all {@link AServiceClient}s currently running in the ValtevoService
	 * that the screen has been turned off/ on and adjusts the S2D modes accordingly.
	 * 
	 * This is called by {@link ScreenOnOffReceiver}!
	 */
	public static void updateScreenState(boolean isScreenOn) {
		boolean anyChange = false;
		synchronized (activeClients) {
			Enumeration<AServiceClient> elems = activeClients.elements();
			while (elems.hasMoreElements()) {
				// Compound assignment evaluates the right side every time, so every client is told
				// about the change even after one has reported one.
				anyChange |= elems.nextElement().updateScreenState(isScreenOn);
			}
		}
		if (anyChange) {
			configurationUpdated( );
		}
	}
	
	public static void configurationUpdated() {
		// If any client demands GPS, we use GPS
		boolean useGPS = false;
		// The lowest value wins: clients reporting 3 and 1 give 1, and with no clients the mode
		// stays 2.
		byte effectiveS2D = 2;
		synchronized (activeClients) {
			Enumeration<AServiceClient> elems = activeClients.elements();
			while (elems.hasMoreElements()) {
				AServiceClient currentClient = elems.nextElement();
				// Receives activeInstance as the context, which is null until onStart has run.
				if (currentClient.demandsGPS(activeInstance)) {
					useGPS = true;
				}
				effectiveS2D = (byte)Math.min(effectiveS2D, currentClient.getMinimalAwakeState());
			}
		}
		// The awake mode is pushed on every call, while GPS is switched only when the merged
		// demand differs from the last one sent.
		PushPluginController.instance().setAwakeMode(effectiveS2D);
		
		if (useGPS != gpsRequested) {
			// Configuration has changed between GPS and no GPS!
			PushPluginController.instance().useGps(useGPS);
			gpsRequested = useGPS;
		}
	}
	
	/**
	 * Defines a time stamp until which stopService() postpones shutting down the service.
	 */
	public static void setTemporaryShutdownLock(long millisecs) {
		// Replaces any earlier time stamp, so a shorter value can also shorten an existing lock.
		tempLockUntil = System.currentTimeMillis() + millisecs;
	}
	
	private static void acquireInitShutdownLock() {
		synchronized (initShutDownLock) {
			// Interrupts are swallowed and waiting continues until the flag is cleared.
			while (initOrShutDownActive) {
				try {
					initShutDownLock.wait();
				} catch (InterruptedException e) {
				}
			}
			
			Log.d(AndroidSettings.LOG_TAG, "[ValtevoService] Done waiting.");
			initOrShutDownActive = true;
		}
	}
	
	private static void freeInitShutdownLock() {
		synchronized (initShutDownLock) {
			initOrShutDownActive = false;
			// All waiters wake, but only one gets the lock, because each re-checks the flag under
			// the monitor.
			initShutDownLock.notifyAll();
		}
	}
	
	/**
	 * Called when the Service is started.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Published first, so static calls made during start-up already see a running instance.
		activeInstance = this;
		shuttingDown = false;
		ScreenOnOffReceiver.instance().registerIfNecessary(this);
		PushPluginController.instance().setLogger(Logger.getInstance());
		TraXLog.setLogListener(Logger.getInstance());
		
		// Only one client configures the push plugin: the first in Hashtable enumeration order,
		// which need not be the first one registered.
		AServiceClient firstClient = null;
		synchronized (activeClients) {
			Enumeration<AServiceClient> elems = activeClients.elements();
			while (elems.hasMoreElements()) {
				firstClient = elems.nextElement();
				break;
			}
		}
		
		super.onStart(intent, startId);
		
		// Initialisation runs off the main thread; the thread also frees the lock taken in
		// startService.
		serviceStartThread = new ServiceStartThread(firstClient, this);
		serviceStartThread.start();
	}
	
	/**
	 * Loads the controller class by name through reflection and returns null if it is missing or
	 * cannot be built with a Context.
	 */
	private IFavoritesController getFavoritesController() {
		ClassLoader cl = getClassLoader();
		IFavoritesController controller;
		try {
			Class<?> t = cl.loadClass("com.valtevo.me.client_modules.android.FavoritesController");
			Constructor<?> cons = t.getConstructor(new Class[]{Context.class});
			controller = (IFavoritesController) cons.newInstance(new Object[]{getApplicationContext()});
		} catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException
				| InstantiationException | IllegalAccessException e) {
			controller = null;
		}
		return controller;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Every path frees the init/shutdown lock, which the caller must hold.
	 */
	private void shutDown(boolean resetDataBase) {
		if (shuttingDown) {
			// Shut down only once
			freeInitShutdownLock();
		} else {
			try {
				// Waits for initialisation to finish so the push plugin is never shut down while
				// it is still being initialised.
				serviceStartThread.join();
			} catch (InterruptedException e) {
				Log.e(AndroidSettings.LOG_TAG, "[ValtevoService] InterruptedException during shutDown!");
			}
			shuttingDown = true;
			
			PushPluginController ppc = (PushPluginController) PushPluginController.instance();
			if (resetDataBase) {
				ppc.resetDataBaseAndShutDown();
			} else {
				ppc.shutDown();
			}
			
			// Asks the factory for an HTTP requestor and shuts it down if it is an
			// AndroidHttpRequestor2.
			IHttpRequestor requ = traxClientFactory != null
					? traxClientFactory.createConnectionFactory().createHttpRequestor() : null;
			traxClientFactory = null;
			
			if (requ instanceof AndroidHttpRequestor2) {
				((AndroidHttpRequestor2)requ).shutdown();
			}
			
			// Cleared before the lock is freed, so the next startService() starts a fresh
			// instance, which asks for GPS again.
			activeInstance = null;
			gpsRequested = false;
			freeInitShutdownLock();
			// Called after the lock is freed, so a waiting startService may already see
			// activeInstance as null and start a new service.
			stopSelf();
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Sends a start intent for the client's service class; Android then calls onStart on that
	 * service.
	 */
	private static class ServiceStarter implements Runnable {
		private final Context c;
		private final Class toStart;
		
		public ServiceStarter(Context c, Class toStart) {
			this.c = c;
			this.toStart = toStart;
		}
		
		@Override
		public void run() {
			Intent i = new Intent(c.getApplicationContext(), toStart);
			c.startService(i);
		}
	}
	
	/**
	 * If no client was registered when onStart ran, the push plugin is not initialised, but the
	 * lock is still freed and the configuration still merged.
	 */
	private static class ServiceStartThread extends Thread {
		private final AServiceClient client;
		private final ValtevoService service;
		
		public ServiceStartThread(AServiceClient client, ValtevoService service) {
			this.client = client;
			this.service = service;
		}
		
		@Override
		public void run() {
			if (client != null) {
				Log.d(AndroidSettings.LOG_TAG, "[ValtevoService] ServiceStartThread run!");
				client.applyConfiguration(service);
				
				service.traxClientFactory = client.getTraxClientFactory(service);
				
				((PushPluginController) PushPluginController.instance()).init(
						service.traxClientFactory,
						client.getFakeCoord(service),
						client.getActionIcons(service),
						client.getPackagePictureProvider(service),
						client.getAlienApp(service),
						service.getFavoritesController());
			}
			
			// Freed before configurationUpdated, so a caller blocked in startService or
			// stopService can continue.
			freeInitShutdownLock();
			configurationUpdated();
			Log.d(AndroidSettings.LOG_TAG, "[ValtevoService] ServiceStartThread done!");
		}
	}
}
