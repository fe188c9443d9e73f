package com.valtevo.me.client_modules.android.gui_client.input_form;

/**
 * called by PostSession on updates.
 */
public interface IOnUpdateListener {

	/**
	 * Registered via PostSession.addOnUpdateListener and called when the session's data changes.
	 */
	public void dataUpdated();

}
