package com.valtevo.me.client_modules.shared.picture_handling;

/**
 * Gets called by {@link PictureAccessController}
 */
public interface IRemovePictureFromMainMemoryListener {
	
	/**
	 * The controller never evicts pictures filed as MUST_KEEP_FOREVER. It evicts
	 * MUST_KEEP_SOME_TIME ones only once this flag reports NEED_NOT_KEEP.
	 */
	public byte MUST_KEEP_FOREVER = 1;
	public byte MUST_KEEP_SOME_TIME = 2;
	public byte NEED_NOT_KEEP = 3;
	
	public void removePictureFromMainMemory(LoadedPicture picture);
	
	/** Is {@link #MUST_KEEP_FOREVER}, {@link #MUST_KEEP_SOME_TIME} or {@link #NEED_NOT_KEEP} */
	public byte getKeepFlag(LoadedPicture picture);
}
