package com.valtevo.me.client_modules.shared.gui;

/**
 * The changed picture is passed in, so one listener can serve several pictures.
 */
public interface IPictureChangedListener {

    /**
     * Called when a loaded picture changes.
     * 
     * @param loadedPicture picture that changed
     */
    public void pictureChanged( ILoadedPicture loadedPicture );
}
