/*
 * Creates overlays for a map screen from launch arguments, and isResponsible lets a caller ask
 * whether this factory handles a given Bundle.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.os.Bundle;

public interface IMapOverlayFactory {

    public static final String EXTRA_KEY_PUSH_EVENT_ID = "pushEvent";
    public ABasicOverlay createOverlay(BasicMapScreen mapScreen, IMapView mapView, Bundle args);
    public boolean isResponsible(Bundle args);
}
