package com.valtevo.me.client_modules.shared;

/**
 * Implementations receive only the new state byte, not the previous one.
 */
public interface ISleepModeListener {
	


	/**
	 * handle a change of the core's sleep mode state
	 * @param sleepModeState the new sleepmode state
	 */
	public void handleSleepModeChanged(byte sleepModeState);
	
}
