/*
 * One shared receiver is registered once on the application context for the screen on and off
 * actions. On each broadcast it records the new state in a static flag. It then informs
 * ValtevoService, and only after that the listeners. Listeners are held in a list guarded by its
 * own monitor. isScreenOn() reports true until the first screen-off broadcast arrives.
 */
package com.valtevo.me.client_modules.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.valtevo.me.client_modules.android.AndroidSettings;

import java.util.ArrayList;

/**
 * Receives screen on/off broadcasts and forwards them to the ValtevoService
 * and all registered {@link ScreenOnOffListener}s.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {
	
	/**
	 * Per-instance flag; since instance() always returns the same object, registration happens at
	 * most once per process.
	 */
	private boolean registered = false;
	/**
	 * Assumed on at start, because no broadcast tells the current state when registering.
	 */
	private static boolean screenOn = true;
	private ArrayList<ScreenOnOffListener> listeners = new ArrayList<ScreenOnOffListener>();
	
	private static ScreenOnOffReceiver theInstance = null;
	
	
	private ScreenOnOffReceiver() {
		Log.d(AndroidSettings.LOG_TAG, "[ScreenOnOffReceiver] <init>!");
		// No initialization necessary here!
	}
	
	public void registerIfNecessary(Context c) {
		if (!registered) {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
			// Registers the shared instance rather than this, so every caller ends up with the
			// same receiver.
			BroadcastReceiver mReceiver = ScreenOnOffReceiver.instance();
			// We need the ApplicationContext as otherwise this throws an IntentReceiverLeaked if the context's destroyed...
			c.getApplicationContext().registerReceiver(mReceiver, intentFilter);
			registered = true;
		}
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		// Any other action is ignored, leaving the state and listeners untouched.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.d(AndroidSettings.LOG_TAG, "Screen OFF");
			screenOn = false;
			ValtevoService.updateScreenState(false);
			updateListeners(c, false);
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.d(AndroidSettings.LOG_TAG, "Screen ON");
			screenOn = true;
			ValtevoService.updateScreenState(true);
			updateListeners(c, true);
		}
	}
	
	public static boolean isScreenOn() {
		return screenOn;
	}
	
	private void updateListeners(Context c, boolean onOrOff) {
		synchronized (listeners) {
			// Walking from the end lets a listener remove itself during its callback without
			// others being skipped; the most recently added listener is notified first.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				listeners.get(i).screenStateChanged(c, onOrOff);
			}
		}
	}
	
	public static synchronized ScreenOnOffReceiver instance() {
		if (theInstance == null) {
			theInstance = new ScreenOnOffReceiver();
		}
		return theInstance;
	}
	
	/**
	 * A listener that is already present (by equals) is not added twice, so it is notified once
	 * per change.
	 */
	public void addScreenOnOffListener(ScreenOnOffListener nuListener) {
		synchronized (listeners) {
			if (!listeners.contains(nuListener)) {
				listeners.add(nuListener);
			}
		}
	}
	
	public void removeScreenOnOffListener(ScreenOnOffListener toRemove) {
		synchronized (listeners) {
			listeners.remove(toRemove);
		}
	}
	
}
