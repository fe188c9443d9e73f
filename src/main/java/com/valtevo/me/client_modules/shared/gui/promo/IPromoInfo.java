package com.valtevo.me.client_modules.shared.gui.promo;

import com.valtevo.me.shared.events.Action;

/**
 * Interface to hold information about a promotion
 *
 */
public interface IPromoInfo {
	/**
	 * Values for getPromoType. They are the distinct bytes 0 to 2, so a switch over all three
	 * covers every declared type.
	 */
	public static final byte TYPE_FULL_SIZE_PICTURE = 0;
	public static final byte TYPE_TEXT_ONLY = 1;
	public static final byte TYPE_PICTURE_AND_TEXT =2;
	
	/**
	 * Returns the type of the Promotion; one of:
	 * <ul>
	 *   <li>TYPE_FULL_SIZE_PICTURE</li>
	 *   <li>TYPE_TEXT_ONLY</li>
	 *   <li>TYPE_PICTURE_AND_TEXT</li>
	 * </ul>
	 * @return the promotion type
	 */
	public byte getPromoType();
	/**
	 * A download URL where an image of the promotion can be retrieved. The implementation calling
	 * this method is responsible for download and caching of this picture.
	 * @return a working URL
	 */
	public String getPictureUrl();
	public String getText();
	public String getExtendedInfoUrl();
	
	public Action getAction();
}
