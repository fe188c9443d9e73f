/*
 * Keeps the data-connection flag in the controller's PluginStatus up to date and notifies status
 * listeners only when that flag flips. Evidence comes from a periodic platform network poll, from
 * attempts and successes reported by callers, and from connected/disconnected edges in incoming
 * status updates. An attempt does not mark the link down at once: it schedules a timeout check
 * that compares the attempt time with the last success. init must run first, because every later
 * call posts work to ppcThread.
 */
package com.valtevo.me.client_modules.shared.connection_monitor;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PluginStatus;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

public class ConnectivityMonitor implements IPluginStatusListener {
	private long lastConnectionEvidence = 0;
	private long lastConnectionAttempt = 0;

	private PushPluginController ppc;
	private SingleCPUThread ppcThread;
	private IPlatformHandler platformHandler;

	private boolean traxConnectedInLastUpdate = false;

	public void init(
			PushPluginController ppc,
			SingleCPUThread ppcThread,
			IPlatformHandler platformHandler)
	{
		this.ppc = ppc;
		this.ppcThread = ppcThread;
		this.platformHandler = platformHandler;

		// The first check runs after one second instead of waiting a full period.
		ppcThread.executeLater(periodicChecker, 1000);
		ppcThread.addPeriodicTask(periodicChecker, DefaultOptions.CONNECTIVITY_CHECK_PERIODICITY);
	}

	private Runnable periodicChecker = new Runnable() {
		@Override
		public void run() {
			// The handler may be null at init, so it is fetched from the controller on each run
			// until one is available; nothing is polled before then.
			if (platformHandler == null)
				platformHandler = ppc.getPlatformHandler();
			if (platformHandler != null) {
				boolean wasAvailable = ppc.getCurrentStatus().isDataConnectionAvailable();
				boolean networkAvailable = platformHandler.isMobileNetworkAccessAvailable();
				// Only transitions are acted on, and refreshing the evidence time on reconnect
				// keeps an already scheduled timeout check from flipping the status back to
				// disconnected.
				if (networkAvailable && !wasAvailable) {
					lastConnectionEvidence = System.currentTimeMillis();
					setConnected(true);
				}
				else if (!networkAvailable && wasAvailable)
					setConnected(false);
			}
		}
	};

	public void connectionAttempt() {
		lastConnectionAttempt = System.currentTimeMillis();
		ppcThread.executeLater(timeoutChecker, DefaultOptions.CONNECTIVITY_TIMEOUT);
	}

	private Runnable timeoutChecker = new Runnable() {
		@Override
		public void run() {
			// Uses the latest attempt time, not the current time: with evidence at 0 and an
			// attempt at 15000 under a 10000 ms timeout, 15000 > 10000 marks disconnected, while
			// any success after the attempt makes the difference negative.
			if (lastConnectionAttempt - lastConnectionEvidence > DefaultOptions.CONNECTIVITY_TIMEOUT) {
				if (CoreLog.canLogV()) CoreLog.v("[ConnectivityMonitor] timeout -> disconnected");
				setConnected(false);
			}
		}
	};

	public void connectionSuccessful() {
		lastConnectionEvidence = System.currentTimeMillis();
		ppcThread.execute(connectedNotifier);
	}

	private Runnable connectedNotifier = new Runnable() {
		@Override
		public void run() {
			setConnected(true);
		}
	};

	private void setConnected(boolean connected) {
		PluginStatus ps = (PluginStatus) ppc.getCurrentStatus();
		if (ps.isDataConnectionAvailable() != connected) {
			if (CoreLog.canLogV()) CoreLog.v("[ConnectivityMonitor] now connected: " + connected);
			ps.setDataConnectionAvailable(connected);
			ppc.notifyStatusEventListeners();
		}
	}

	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		boolean nowConnected = newStatus.getConnected();
		if (!traxConnectedInLastUpdate && nowConnected) {
			connectionSuccessful();
			traxConnectedInLastUpdate = nowConnected;
		}
		else if (traxConnectedInLastUpdate && !nowConnected) {
			connectionAttempt();
			traxConnectedInLastUpdate = nowConnected;
		}
	}
}
