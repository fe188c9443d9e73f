/*
 * Implements the menu decorator with two empty hooks, so the menu passed in before and after the
 * default items stays unchanged.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.view.Menu;

/**
 * Empty dummy fallback Factory, returns no modifications
 * 
 */
public class EmptyMenuItemFactory implements IMenuDecorator {

	public void postAddMenuItems(Menu toEnrich, Activity srcActivity) {
	}

	public void preAddMenuItems(Menu toEnrich, Activity srcActivity) {
	}

}
