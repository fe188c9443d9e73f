package com.valtevo.me.client_modules.android.gui_client.input_form;

/**
 * a interface to be implemented by those stuff that need to clean up
 * listeners.
 */
public interface ICleanUpAbles {

	/**
	 * Called once from FormDialog.onStop. It must remove every listener the object registered.
	 */
	public void cleanUp();

}
