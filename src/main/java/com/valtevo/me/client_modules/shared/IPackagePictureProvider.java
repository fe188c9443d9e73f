package com.valtevo.me.client_modules.shared;

public interface IPackagePictureProvider {

	/**
	 * @return an image to use for a loading process
	 */
	public Object getLoadingPicture();

	/**
	 * @return a "not found" image to display on loading error
	 */
	public Object getLoadingFailedPicture();

	/**
	 * @return a image to use while a map is loading
	 */
	public Object getLoadingMapPicture();

    /**
     * @return a image to use while a service-icon is loading
     */
    public Object getServiceIconLoadingPicture();
    
    /**
     * Returns a platform image object for the given identifier; its concrete class is left to the
     * implementation.
     */
    public Object getPicture(String identifier);
    
}
