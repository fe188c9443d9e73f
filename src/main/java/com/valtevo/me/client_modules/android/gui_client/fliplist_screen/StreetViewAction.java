package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import com.valtevo.me.shared.events.ShowOnMapAction;

/**
 * A show-on-map action (type 7) that shows the event in Street View instead of on the map.
 */
public class StreetViewAction extends ShowOnMapAction {
}
