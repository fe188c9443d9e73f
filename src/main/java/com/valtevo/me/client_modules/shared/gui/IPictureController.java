package com.valtevo.me.client_modules.shared.gui;

import com.valtevo.trax.shared.shape.Coord;

/**
 * Pictures and placeholders are plain Objects, so callers must pass and expect the image type
 * their own GUI draws. pauseLoading stops the loader until resumeLoading is called, so pair the
 * two calls. The getPicture overload with a listener suits pictures still loading; with the plain
 * one, poll the returned picture's status. Map pictures are sized in pixels by the caller.
 */
public interface IPictureController {

    /**
     * Pauses loading process of picture loader.
     */
    void pauseLoading( );

    /**
     * Resumes loading process of picture loader.
     */
    void resumeLoading( );

    /**
     * Returns a picture object for the URL.
     *
     * @param url of the picture
     * @return the picture
     */
    public ILoadedPicture getPicture( String url );

    /**
     * Returns a picture object for the URL.
     *
     * @param url of the picture
     * @param listener to call after loading
     * @return the picture
     */
    public ILoadedPicture getPicture( String url, IPictureChangedListener listener );

    /**
     * Returns a map picture object.
     *
     * @param mapPictureCenter Map center point
     * @param widthInPixels Desired width of the image.
     * @param heightInPixels Desired height of the image.
     * @param listener is notified when picture gets updated
     * @return the map picture
     */
    ILoadedMapPicture getMapPicture( Coord mapPictureCenter, final int widthInPixels, final int heightInPixels, IPictureChangedListener listener );

    /**
     * Sets picture shown during loading.
     *
     * @param loadingPicture to display while loading
     */
    public void setLoadingPicture( Object loadingPicture );

    /**
     * Sets map picture shown during loading.
     *
     * @param loadingMapPicture to display while loading
     */
    public void setLoadingMapPicture( Object loadingMapPicture );

    /**
     * Sets picture shown if loading of a picture fails.
     *
     * @param loadingFailedPicture displayed when error occurs
     */
    public void setLoadingFailedPicture( Object loadingFailedPicture );

    /**
     * Sets picture shown if loading of a service picture fails.
     *
     * @param loadingFailedPicture displayed when error occurs
     */
    public void setServiceLoadingFailedPicture( Object loadingFailedPicture );

}
