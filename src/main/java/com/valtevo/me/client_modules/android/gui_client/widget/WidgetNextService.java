/*
 * Started from a widget with its id as an extra to move that widget to its next event. It
 * increments the stored event index, records the interaction time and saves the config, then asks
 * the running WidgetControlService to redraw the widget or starts that service if none is running,
 * and finally stops itself.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class WidgetNextService extends Service{
	
	public static final String EXTRA_KEY_WIDGET_ID = "widgetID";
	
	private static final String LOG_TAG = "Valtevo WidgetNext";
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		Bundle extras = intent.getExtras();
		// A missing extra gives Integer.MIN_VALUE; if no config exists for the id, only the redraw
		// step runs.
		int widgetID = extras.getInt(EXTRA_KEY_WIDGET_ID, Integer.MIN_VALUE);
		Log.i(LOG_TAG, "[WidgetNextService] service started for widgetID " + widgetID);
		
		updateFromLiveCore(widgetID);

		stopSelf();
	}
	
	private void updateFromLiveCore(int widgetID)
	{
		// Get current widgetConfig for updating
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(this,
				widgetID);
		if (widgetConfig != null)
		{
			widgetConfig
					.setCurrentEventIndex(widgetConfig.getCurrentEventIndex() + 1);
			widgetConfig.setLastInteractionTime(System.currentTimeMillis());
			WidgetPersistentData.setWidgetConfig(this, widgetID, widgetConfig);
		}

		// Get controlService and update widget, or start service
		WidgetControlService controlService = WidgetControlService
				.getActiveInstance();
		if (controlService != null)
		{
			controlService.updateWidget(widgetID);
		}
		else
		{
			Intent startServiceIntent = new Intent(this, WidgetControlService.class);
			// A fresh start runs a full update cycle that queues every configured widget, this one
			// included.
			startService(startServiceIntent);
		}
	}

}
