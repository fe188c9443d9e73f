package com.valtevo.me.client_modules.shared.gui;

/**
 * picture() may return null, so check hasFinishedLoading and hasLoadingFailed before drawing.
 * Register an IPictureChangedListener to learn of status changes instead of polling, and remove it
 * with the same instance.
 */
public interface ILoadedPicture {

    /**
     * Returns the picture, or null.
     *
     * @return picture
     */
    Object picture();

    /**
     * Returns true if loading has failed.
     *
     * @return true, if loading was unsuccessful
     */
    boolean hasLoadingFailed();

    /**
     * True if done loading.
     *
     * @return true if loading has finished
     */
    boolean hasFinishedLoading();

    /**
     * Returns the URL of the picture.
     * @return the URL the picture is from
     */
    String getUrl();

    /**
     * Request the listener to be notified of updates of status of this loaded picture.
     * @param listener listener to be notified of new status
     */
    void addPictureChangedListener(IPictureChangedListener listener);

    /**
     * Remove this listener.
     * @param listener the listener to be removed
     */
    void removePictureChangedListener(IPictureChangedListener listener);
}
