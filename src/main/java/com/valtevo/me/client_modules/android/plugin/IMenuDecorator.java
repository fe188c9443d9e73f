package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.view.Menu;

/**
 * Allows to add custom menu items before and after the default ones.
 * 
 */
public interface IMenuDecorator {

	/**
	 * Amend Menu with customised menuitems
	 * 
	 * @param menu
	 *            the targeted menu
	 * @param sourceActivity
	 *            Activity to be afflicted
	 */
	public void preAddMenuItems(Menu menu, Activity sourceActivity);

	/**
	 * Amend Menu with customised menuitems
	 * 
	 * @param menu
	 *            the targeted menu
	 * @param sourceActivity
	 *            Activity to be afflicted
	 */
	public void postAddMenuItems(Menu menu, Activity sourceActivity);
}
