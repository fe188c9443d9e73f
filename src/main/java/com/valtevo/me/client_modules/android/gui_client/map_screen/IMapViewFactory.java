/*
 * Builds the map view implementation for a given activity.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;

public interface IMapViewFactory {

    public IMapView createMapView(Activity activity);
}
