package com.valtevo.me.client_modules.shared.gui.social;

/**
 * This represents a social contact that e.g. commented on a post and holds
 * the needed information about it.
 *
 */
public interface IContact {

	/**
	 * IDs are strings, matching ISocialController.getContactByID.
	 */
	public String getID();
	
	public String getName();
	
	public String getPictureUrl();
}
