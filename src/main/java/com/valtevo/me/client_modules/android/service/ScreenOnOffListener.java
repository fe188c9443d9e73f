/*
 * Callback that ScreenOnOffReceiver invokes whenever the screen turns on or off.
 */
package com.valtevo.me.client_modules.android.service;

import android.content.Context;

public interface ScreenOnOffListener {
	
	void screenStateChanged(Context c, boolean nowScreenIsOn);
	
}
