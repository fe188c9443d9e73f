package com.valtevo.me.client_modules.shared.picture_handling;

/**
 * Gets called on several occasions in {@link LoadedPicture}s.
 */
public interface IPictureAccessListener {
	
	public void pictureAccessed(LoadedPicture picture);
	public void pictureCreated(LoadedPicture picture);
	public void pictureChangedListenersChanged(LoadedPicture picture);
	/**
	 * size is the difference from the previous raw byte count and is negative when data shrinks or
	 * is dropped.
	 */
	public void updateRawByteSize(LoadedPicture picture, int size);
}
