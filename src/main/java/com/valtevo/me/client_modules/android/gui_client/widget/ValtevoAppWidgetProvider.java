/*
 * Answers the system's widget broadcasts. An update request starts WidgetControlService. Deleting
 * widgets clears, for each id, the widget awake locks on its configured service and erases its
 * stored config.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget's provider. Updates are drawn by WidgetControlService; a deleted
 * widget's stored config is dropped.
 */
public class ValtevoAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The widget ids are not passed on; the service is started once for the whole batch.
		context.startService(new Intent(context, WidgetControlService.class));
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		IPluginController ppc = PushPluginController.instance();
		for (int i = 0; i < appWidgetIds.length; i++) {
			WidgetConfig config = WidgetPersistentData.getWidgetConfig(context, appWidgetIds[i]);
			// Without a config or a known service, no locks are cleared, but the config is still
			// erased.
			IService service = config == null ? null : ppc.getServiceToId(config.getServiceID());
			if (service != null) {
				ppc.clearAwakeLocks(service, GuiSettings.WIDGET_AWAKE_LOCK);
			}
			// Storing null erases this id's config.
			WidgetPersistentData.setWidgetConfig(context, appWidgetIds[i], null);
		}
	}
}
