/*
 * Opens the single-event overlay when the intent carries the show key. The long extra "service" is
 * resolved to a service through the controller, then the string extra "pushEvent" to an event of
 * that service. An unknown service gives no overlay (null). An unknown event is still passed on,
 * because the overlay shows a null event as an empty title at a default coordinate.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.os.Bundle;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Creates the overlay drawing a single event on the map.
 */
public class SingleEventOverlayFactory implements IMapOverlayFactory {

	public static final String	EXTRA_KEY_SHOW_EVENT	= "showEvent";

	/** {@inheritDoc} */
	@Override
	public boolean isResponsible(final Bundle mapIntentExtras) {
		return mapIntentExtras.containsKey(EXTRA_KEY_SHOW_EVENT);
	}

	/** {@inheritDoc} */
	@Override
	public ABasicOverlay createOverlay(final BasicMapScreen mapScreen, final IMapView mapView, final Bundle mapIntentExtras) {
		// A missing service extra reads as 0, Bundle's default.
		long serviceId = mapIntentExtras.getLong("service");
		IService service = PushPluginController.instance().getServiceToId(serviceId);
		if (service == null) {
			return null;
		}
		IPushEvent event = service.getEvent(mapIntentExtras.getString("pushEvent"));
		return new SingleEventOverlay(mapScreen, mapView, event);
	}
}
