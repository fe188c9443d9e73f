/*
 * Runs a repeating ten-second broadcast alarm that, while the screen is on, advances each placed
 * widget's stored event index and then refreshes the widgets. One shared instance is both the
 * alarm's receiver and a screen listener: screen-on calls restartIfNecessary and screen-off calls
 * stopRollating. Both post to a main-looper handler, so start and stop run in the order they were
 * posted. Each tick re-arms the alarm, saves the cycled configs, clears stored configs of widgets
 * that no longer exist, and then either updates the widgets on a worker thread or starts the
 * control service.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.service.ScreenOnOffListener;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.android.tools.AqLog;

import java.util.Enumeration;
import java.util.Hashtable;

public class WidgetRollator extends BroadcastReceiver implements
		ScreenOnOffListener {

	/*** DEBUGING ***/
	private static final boolean DEBUG = true;

	/**
	 * The constructor replaces this with the package name plus ".WID_ROLL", so the receiver filter
	 * and the alarm intent use the same package-specific action.
	 */
	private static String ROLLATE_BROADCAST_NAME = "com.valtevo.me.client_modules.android.WID_ROLL";
	private static WidgetRollator theInstance = null;
	/**
	 * The same PendingIntent is set in doRestartIfNecessary and onReceive and cancelled in
	 * doStopRollating, so cancel matches the alarm that is armed.
	 */
	private static PendingIntent pendingIntent;

	/**
	 * True from a start until the next stop; it keeps the receiver from being registered twice or
	 * unregistered when it is not registered.
	 */
	private boolean rollating = false;
	private Intent broadCastIntent;
	private AlarmManager alarmManager;

	// **** Singleton stuff *****
	private WidgetRollator() {
		Context c = ValtevoApplication.getAppContext();
		ROLLATE_BROADCAST_NAME = c.getPackageName() + ".WID_ROLL";
		broadCastIntent = new Intent(ROLLATE_BROADCAST_NAME);
		pendingIntent = PendingIntent.getBroadcast(c, 0, broadCastIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		uiHandler = new Handler(Looper.getMainLooper());
	}

	public static WidgetRollator getInstance() {
		if (theInstance == null)
			theInstance = new WidgetRollator();
		return theInstance;
	}

	// *****

	private Handler uiHandler;

	public void restartIfNecessary(Context c) {
		// The Context argument is not used; the posted step takes the application context.
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				doRestartIfNecessary(ValtevoApplication.getAppContext());
			}
		});
	}

	private void doRestartIfNecessary(Context c) {
		
		// With the screen off, a stop is posted even when nothing runs, and doStopRollating then
		// only logs.
		if (!ScreenOnOffReceiver.isScreenOn()) {
			if (DEBUG) {
				AqLog.i(this, "Screen is off: Not starting rollation");
			}
			stopRollating(c);
			return;
		}

		if (!this.rollating) {
			if (DEBUG) {
				Log.e("DemoWidget",
						"'''''' Registering ALARM '''''''''''");
				
			}
			// Removing before adding keeps the listener from being registered twice.
			ScreenOnOffReceiver.instance().removeScreenOnOffListener(this);
			ScreenOnOffReceiver.instance().addScreenOnOffListener(this);

			// The receiver is registered before the alarm is set, so it is in place for the first
			// tick ten seconds later; ELAPSED_REALTIME does not wake the device.
			c.registerReceiver(this, new IntentFilter(ROLLATE_BROADCAST_NAME));
			this.alarmManager.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 10000, pendingIntent);

			this.rollating = true;
		} else {
			if (DEBUG) {
				Log.e("DemoWidget", "'''''' ALREADY ROLLATING - NOT Registering ALARM '''''''''''");
			}
		}
	}

	/**
	 * Posts the stop to the same handler as the restart, so start and stop
	 * requests are executed in order on the same thread.
	 */
	private void stopRollating(Context c) {
		uiHandler.post(new Runnable() {

			@Override
			public void run() {
				doStopRollating(ValtevoApplication.getAppContext());
			}
		});
	}

	private void doStopRollating(Context c) {
		if (this.rollating) {
			// The rollating flag ensures unregisterReceiver is reached only after a matching
			// registerReceiver.
			this.alarmManager.cancel(pendingIntent);
			c.unregisterReceiver(this);
			if (DEBUG) {
				Log.e("DemoWidget",
						"'''''' Cancelled ALARM '''''''''''");
			}

			this.rollating = false;
		} else {
			if (DEBUG) {
				Log.e("DemoWidget",
						"'''''' stopRollating: not rollating -> not stopping :) '''''''''''");
			}
		}
	}

	public void quit(Context c) {
		// The listener is removed first so a later screen-on event cannot restart rollating; the
		// stop itself is posted and runs later.
		ScreenOnOffReceiver.instance().removeScreenOnOffListener(this);
		try {
			stopRollating(c);
		} catch (IllegalArgumentException e) {
			// ignored
		}
	}

	@Override
	public void onReceive(Context c, Intent i) {

		if (DEBUG) {
			Log.e("DemoWidget",
					"'''''' ROLLATING RECEIVED'''''''''''");
						
		}

		// If the screen is off when an alarm arrives, the alarm is not re-armed, so the chain of
		// ticks ends here.
		if (!ScreenOnOffReceiver.isScreenOn()) {
			Log.e("DemoApp", "[WidgetRollator] alarm received althoug screen off. Aborted. - " + i.filterEquals(broadCastIntent));
			stopRollating(c);
			return;
		}

		// Restart alarmrollator
		this.alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 10000, pendingIntent);

		AppWidgetManager vAppWidgetManager = AppWidgetManager.getInstance(c);
		int widgetIdList[] = vAppWidgetManager.getAppWidgetIds(new ComponentName(c,
				ValtevoAppWidgetProvider.class));
		
		// Collect all stored configurations by widget id.
		Hashtable<Integer, WidgetConfig> prevConfigs = new Hashtable<Integer, WidgetConfig>();
		// Ids still placed are removed from the table below, and what is left belongs to widgets
		// that are gone. Example: stored 3, 5, 7 and placed 3, 7 leave 5, whose config is set to
		// null.
		WidgetConfig[] prevConfs = WidgetPersistentData.getAllWidgetConfigs(c);
		WidgetConfig config = null;
		
		for(int k = prevConfs.length - 1; k >= 0 ; k--){
			prevConfigs.put(prevConfs[k].getWidgetID(), prevConfs[k]);
		}
		
		for (int k = widgetIdList.length - 1; k >= 0 ; k--) {
			
			int widgetId =  widgetIdList[k];
			prevConfigs.remove(widgetId); // widget still exists, keep its config
			// When this returns null, increaseConfig skips it and null is passed to
			// setWidgetConfig.
			config = WidgetPersistentData.getWidgetConfig(c, widgetId);
			
			
			// Cycle
			increaseConfig(config);
			WidgetPersistentData.setWidgetConfig(c, widgetId, config);
		}
		
		if(prevConfigs.size() > 0){
			// clean removed widgets.
			Enumeration<WidgetConfig> cleanupList = prevConfigs.elements();
			
			while(cleanupList.hasMoreElements()){
				config = cleanupList.nextElement();
				WidgetPersistentData.setWidgetConfig(c, config.getWidgetID(),null);
			}
			
		}
		
		// Update Widget-List!
		// Widgets are updated on a separate thread if the control service is active.
		WidgetControlService ctrl = WidgetControlService.getActiveInstance();
		// The static flag allows at most one updater thread at a time. If an updater is still
		// running, or no control service is active, the control service is started instead.
		if (ctrl != null && !WidgetUpdater.widgetUpdaterPending) {
			WidgetUpdater.widgetUpdaterPending = true;
			Thread t = new Thread(new WidgetUpdater(c, widgetIdList));
			t.start();
		} else {
			Intent intent = new Intent(c, WidgetControlService.class);
			c.startService(intent);
		}

		if (DEBUG) {
			Log.e("DemoWidget",
					"'''''' ROLLATING DONE'''''''''''");
		}

	}

	private void increaseConfig(WidgetConfig config) {
		if (config != null) {
			// The index advances only when the last interaction is more than 30 seconds old.
			// Example: an interaction 20 s ago leaves index 4, and one 40 s ago moves it to 5.
			if (System.currentTimeMillis() - config.getLastInteractionTime() > 30000) {
				// increase config index.
				config.setCurrentEventIndex(config.getCurrentEventIndex() + 1);
			}
		}
	}

	private static class WidgetUpdater implements Runnable {

		/**
		 * Set by onReceive before the thread starts and cleared at the end of run.
		 */
		protected static boolean widgetUpdaterPending = false;
		private final Context c;
		private final int[] appWidgetIds;

		public WidgetUpdater(Context c, int[] appWidgetIds) {
			this.c = c;
			this.appWidgetIds = appWidgetIds;
		}

		@Override
		public void run() {
			WidgetControlService ctrl = WidgetControlService.getActiveInstance();
			if (ctrl != null) {
				for (int i = appWidgetIds.length - 1; i >= 0; i--) {
					WidgetConfig c = WidgetPersistentData.getWidgetConfig(this.c, appWidgetIds[i]);

					// Only configs with a positive service id are updated. The local c hides the
					// field, so the context is read as this.c.
					if (c != null && c.getServiceID() > 0) {
						ctrl.updateWidget(appWidgetIds[i]);
					}
				}
			}
			// Cleared also when the control service is gone, so later ticks update again.
			WidgetUpdater.widgetUpdaterPending = false;
		}
	}

	@Override
	public void screenStateChanged(Context c, boolean screenOn) {
		if(screenOn){
			restartIfNecessary(c);
		} else {
			stopRollating(c);
		}
		
	}


}
