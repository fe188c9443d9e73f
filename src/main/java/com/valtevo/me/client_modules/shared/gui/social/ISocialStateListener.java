/*
 * Callback registered with ISocialController.addStatusListener, handed an ISocialStatus when
 * notified.
 */
package com.valtevo.me.client_modules.shared.gui.social;

public interface ISocialStateListener {
	public void socialStateChanged(ISocialStatus status);
}
