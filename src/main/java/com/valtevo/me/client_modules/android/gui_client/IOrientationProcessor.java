package com.valtevo.me.client_modules.android.gui_client;

// call this on re-orientation

public interface IOrientationProcessor {
	
	/**
	 * Implementations receive each new orientation angle as one float.
	 */
	public void orientationChanged(float angle);
	
}
