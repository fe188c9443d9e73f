/*
 * Listens to plugin status updates and reacts to hibernation and recommended shutdowns.
 * registerHibernateShutdownListenerIfNecessary adds at most one instance to the
 * PushPluginController, guarded by a static flag and monitor. When AUTO_STOP_BACKEND is on, a
 * recommended shutdown closes all activities once per instance and stops the service on a new
 * thread. Hibernation sends the UI back to the main deck. A status whose busy state is
 * SHUTDOWN_BUSY removes the listener and clears the flag.
 */
package com.valtevo.me.client_modules.android.gui_client;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;

public class HibernateShutdownTrigger implements IPluginStatusListener {

    private static final boolean DEBUG = false;

    /**
     * Set while hibernating, so that the end of hibernation can be recognised later; cleared only
     * by a status that is neither hibernating nor in sleep mode.
     */
    private boolean wasHibernating = false;
    /**
     * Makes sure the shutdown is passed on only once per instance, however many recommendations
     * arrive.
     */
    private boolean shutdownTriggered = false;

    /**
     * Read and written only under regMonitor, so concurrent registration calls add a single
     * listener.
     */
    private static boolean alreadyListening = false;

    private static Object regMonitor = new Object();

    private HibernateShutdownTrigger() {
	shutdownTriggered = false;
    }

    public static void registerHibernateShutdownListenerIfNecessary() {
	synchronized (regMonitor) {
	    if (!alreadyListening) {
		alreadyListening = true;
		PushPluginController.instance().addPluginStatusListener(
			new HibernateShutdownTrigger());
	    }
	}
    }

    public void receiveStatusUpdate(IPluginStatus newStatus) {

	if (DEBUG)
	    android.util.Log
		    .d("Navora",
			    "[HibernateShutdownTrigger] status update: "
				    + newStatus.isInSleepMode() + ", "
				    + newStatus.isHibernating() + 
				    ", recommended shutDown: " + newStatus.isShutDownRecommended());

	// With auto-stop off, every update is ignored, SHUTDOWN_BUSY included, so the listener also
	// stays registered.
	if (PluginOptions.AUTO_STOP_BACKEND == false) {
	    return;
	}
	
	if (newStatus.isShutDownRecommended()) {

	    if(DEBUG) {
		android.util.Log.d("Navora", "[HibernateShutDownTrigger] Received shutDownRequest.");
	    }

	    if (shutdownTriggered) {
		//We have already passed the shutdown signal on.
		return;
	    }

	    if (DEBUG) {
		android.util.Log.d("Navora", "[HibernateShutDownTrigger] Grace period over, issuing shutdown.");
	    }
	    shutdownTriggered = true;
	    // Activities are closed first; the service stop then runs on its own thread rather than on
	    // the thread delivering the status update.
	    ValtevoActivity.closeAllActivities();
	    // Not actually awaiting a reply. go ahead and shutdown here
	    new Thread(new ServiceStopper(false)).start();

	} else if (newStatus.isHibernating()) {

	    if (DEBUG)
		android.util.Log.d("Navora", "[HibernateShutDownTrigger] Hibernating!");
	    wasHibernating = true;
	    ValtevoActivity.returnToMainDeck();

	} else if (wasHibernating && !newStatus.isInSleepMode()) {
	    if (DEBUG)
		android.util.Log
			.d("Navora", "[HibernateShutDownTrigger] Hibernating Over!");
	    wasHibernating = false;
	}

	// SHUTDOWN_BUSY unregisters this instance and clears the flag, so a later registration call can
	// add a fresh one.
	if (newStatus.getBusyState() == IPluginStatus.SHUTDOWN_BUSY) {
	    synchronized (regMonitor) {
		PushPluginController.instance().removePluginStatusListener(this);
		alreadyListening = false;
	    }
	}
    }

    /**
     * Stops the service under the GUI configuration's name; the trigger always creates it with
     * reset false.
     */
    private static class ServiceStopper implements Runnable {

	private final boolean reset;

	public ServiceStopper(boolean reset) {
	    this.reset = reset;
	}

	public void run() {
	    // The process exits with -67 only if the stop call returns true and the settings ask for
	    // exit on service end.
	    if (ValtevoService.stopService(reset, GuiServiceConfiguration.NAME)
		    && AndroidSettings.SYSTEM_EXIT_ON_SERVICE_END) {
		System.exit(-67);
	    }
	}
    }
}
