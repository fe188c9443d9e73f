package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;

/**
 * Interface for a factory implementation which builds MapPushEvent instances.
 */
public interface IMapPushEventFactory {

    /**
     * Builds a new map push event
     * @param c
     * @return created MapPushEvent
     */
    ChannelOverlay.MapPushEvent buildMapPushEvent(Context c);
}
