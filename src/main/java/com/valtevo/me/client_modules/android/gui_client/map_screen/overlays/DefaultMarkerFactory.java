package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;

/**
 * This class is a default implementation of the {@link IMapPushEventFactory}.
 * It simply creates MapPushEvent instances and returns them.
 */
public class DefaultMarkerFactory implements IMapPushEventFactory {

    @Override
    public ChannelOverlay.MapPushEvent buildMapPushEvent(Context c) {
        // No start interpolator, so the marker size stays at SMALL_MARKER_COLORDISK_SIZE.
        return new ChannelOverlay.MapPushEvent(c, null);
    }

}
