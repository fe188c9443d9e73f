/*
 * Routes widget broadcasts to background services: a NEXT action starts WidgetNextService with the
 * widget id taken from the port of the intent's data URI, and every other action starts
 * WidgetControlService.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Will receive all widget generated intents and start a service performing work
 * for the widgets.
 */
public class WidgetReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(final Context context, final Intent intent) {
    if (intent.getAction().equals("com.valtevo.me.client_modules.android.widget.NEXT_ACTION")) {
      // start service WidgetNextService with the widget id as parameter
      final int widgetID = intent.getData().getPort();
      Log.i("ValtevoWidget", "[WidgetReceiver] NEXT pressed for " + widgetID + ". Starting service...");

      final Intent nextIntent;
      nextIntent = new Intent(context, WidgetNextService.class);
      nextIntent.putExtra("widgetID", widgetID);

      // Per the Android API, startService returns the started component, or null if no such
      // service exists, so the log shows whether the start was delivered.
      final ComponentName startService = context.startService(nextIntent);
      Log.i("ValtevoWidget", "[WidgetReceiver] NEXT pressed. Starting service... DONE (" + startService + ")");
    } else {
      // This label only affects the log text; alarm and unknown actions both start the same
      // service.
      String received = "* UNKNOWN *";
      if (intent.getAction().equals("com.valtevo.me.client_modules.android.widget.ALARM_ACTION")) {
        received = "UPDATE ALARM";
      }
      Log.i("ValtevoWidget", "[WidgetReceiver] " + received + ". Starting service again.");
      // start widgetControlService
      final Intent startIntent = new Intent(context, WidgetControlService.class);
      // No extras are added here, so WidgetControlService starts without a widget id.
      final ComponentName startService = context.startService(startIntent);
      Log.i("ValtevoWidget", "[WidgetReceiver] " + received + " done. Service hopefully started. Delivered: "
          + startService);
    }
  }
}
