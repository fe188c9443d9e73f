package com.valtevo.me.client_modules.shared;

public interface IPictureFactory {

	/**
	 * Type codes for canDecodeImageType. Check that a format is supported there before passing
	 * data in that format to loadPicture.
	 */
	public static final byte IMAGE_TYPE_JPG = 0;
	public static final byte IMAGE_TYPE_PNG = 1;
	public static final byte IMAGE_TYPE_GIF = 2;
	/**
	 * generates an empty pic or a placeholder to use when pic loading is not
	 * available in a call.
	 * 
	 * @return an empty pic
	 */
	public Object getEmptyPic();

	/**
	 * creates a device-specific image object from imagedata of a given format
	 * 
	 * @param imageData
	 *            the compressed image data (jpg, png or whatever is supported
	 *            by the vm)
	 * @return a device-specific image object
	 */
	public Object loadPicture(byte[] imageData);
	
	/**
	 * checks if loadPicture can process a certain image type.
	 * 
	 * @return <code>true</code> when the image can be loaded, <code>false</code> when not...
	 */
	public boolean canDecodeImageType(byte imageType);

	/**
	 * @param picture
	 * @return a compressed byte array. Format depending on implementation.
	 */
	public byte[] compressPicture(Object picture);
	
}
