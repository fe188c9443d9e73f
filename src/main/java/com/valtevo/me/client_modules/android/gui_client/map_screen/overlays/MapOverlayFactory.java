package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.os.Bundle;
import android.util.Log;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;

import java.util.ArrayList;

/**
 * Combines all map overlay factories and check which is responsible for the given
 * extras to create a new map overlay.
 */
public class MapOverlayFactory {

    /**
     * Order matters: the first factory whose isResponsible accepts the extras wins. The built-ins
     * are checked before anything added later.
     */
    private static ArrayList<IMapOverlayFactory> factories = new ArrayList<IMapOverlayFactory>();

    static {
        // add all standard factories
        factories.add(new ChannelOverlayFactory());
        factories.add(new SingleEventOverlayFactory());
		factories.add(new PickFakePositionOverlayFactory());
		factories.add(new PickPostPositionOverlayFactory());
    }

    /**
     * This method gets the matching overlay factory for the extras provided,
     * if no matching factory is found a {@link DummyOverlay} is returned.
     *
     * @param mapScreen
     * @param mapView
     * @param extras    bundle which should be associated to one of the factories
     * @return
     */
    public static ABasicOverlay createOverlay(BasicMapScreen mapScreen, IMapView mapView, Bundle extras) {

        // The lock is held while the chosen factory creates the overlay, so registration waits
        // until then.
        synchronized (factories) {
            for (int i = 0; i < factories.size(); i++) {
                if (factories.get(i).isResponsible(extras)) {
                    return factories.get(i).createOverlay(mapScreen, mapView, extras);
                }
            }

        }

        // No match is logged and answered with a DummyOverlay, never null.
        Log.e("MapPlugin", "[MapOverlayFactory] There was no appropriate factory found for " +
                "these extras: " + extras);
        return new DummyOverlay(mapView);
    }

    /**
     * Adds an overlay factory to the supported overlays.
     *
     * @param toAdd
     */
    public static void addOverlayFactory(IMapOverlayFactory toAdd) {
        synchronized (factories) {
            // Null and factories already present by equals are ignored and logged. Added factories
            // are appended, so a built-in that accepts the same extras still wins.
            if (toAdd != null && !factories.contains(toAdd)) {
                factories.add(toAdd);
            } else {
                Log.d("MapPlugin", "[MapOverlayFactory] Adding of overlay " + toAdd + " ignored!");
            }
        }
    }
}
