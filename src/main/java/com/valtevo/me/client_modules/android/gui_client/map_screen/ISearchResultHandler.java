/*
 * Callback receiving an array of geocoder addresses together with a clearRealtimes flag.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

public interface ISearchResultHandler {

    public void handleResults(final IAddress[] results, boolean clearRealtimes);
}
