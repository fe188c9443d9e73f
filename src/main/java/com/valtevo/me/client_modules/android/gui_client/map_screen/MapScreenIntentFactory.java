/*
 * Builds an explicit Intent that starts the MapScreen activity from the given context; it keeps no
 * state, so each call returns a new Intent.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.gui_client.map_screen_impl.MapScreen;

public class MapScreenIntentFactory {

    public synchronized static Intent createMapScreenIntent(Context context) {
        return new Intent(context, MapScreen.class);
    }
}
