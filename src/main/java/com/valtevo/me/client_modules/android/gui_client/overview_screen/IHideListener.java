package com.valtevo.me.client_modules.android.gui_client.overview_screen;

/**
 * Receives the container whose hide state changed.
 */
public interface IHideListener {
	/**
	 * informs the display during hide state changes
	 */
	public void handleHide(PullAreaContainer source);
}
