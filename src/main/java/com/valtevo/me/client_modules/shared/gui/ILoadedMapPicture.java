package com.valtevo.me.client_modules.shared.gui;

/**
 * A loaded map picture with user and event positions.
 */
public interface ILoadedMapPicture extends ILoadedPicture {

    /**
     * Returns user position information.
     *
     * @return user position on the picture
     */
    int[] getUserPosition();

    /**
     * Returns event position information.
     *
     * @return event position on the picture
     */
    int[] getEventPosition();
}
