/*
 * Builds the overlay that shows one channel's events on the map screen. The map overlay registry
 * asks isResponsible whether a set of extras belongs here, and then calls createOverlay. That
 * method reads the service id from the "service" long extra, looks the service up through the push
 * plugin controller, creates the overlay with a new legend and installs that legend as the
 * screen's footer.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.os.Bundle;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

/**
 * Factory for an ChannelOverlay.
 */
public class ChannelOverlayFactory implements IMapOverlayFactory {

    /**
     * the constant key when an service id is given.
     */
    public static final String EXTRA_KEY_SHOW_CHANNEL = "showService";

    @Override
    public boolean isResponsible(Bundle extras) {
        // Only the presence of the "showService" key is checked; its value is never read.
        return extras.containsKey(EXTRA_KEY_SHOW_CHANNEL);
    }

    @Override
    public ABasicOverlay createOverlay(BasicMapScreen mapScreen, IMapView mapView, Bundle extras) {
        long serviceId = extras.getLong("service");
        IService service = PushPluginController.instance().getServiceToId(serviceId);

        ChannelMapLegend legend = new ChannelMapLegend(mapView.getContext());
        ChannelOverlay ret = new ChannelOverlay(mapScreen, service, legend, mapView);
        // With the overlay as the legend's click listener, tapping the legend runs
        // ChannelOverlay.onClick, which opens the detail screen for the current marker.
        legend.setOnClickListener(ret);
        mapScreen.setContentFooter(legend);
        return ret;
    }
}
