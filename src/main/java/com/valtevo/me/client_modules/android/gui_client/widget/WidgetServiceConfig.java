/*
 * Describes a named widget GUI service that never asks for GPS and accepts every screen-state
 * update by returning true. Its minimal awake state follows the screen and is read again on each
 * call: hibernation while the screen is on, and fully asleep while it is off.
 */
package com.valtevo.me.client_modules.android.gui_client.widget;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.GuiServiceConfiguration;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.shared.gui.IPluginController;

/**
 * Widget Configuration
 * 
 */
public class WidgetServiceConfig extends GuiServiceConfiguration {

	private final String name;

	public static final String WIDGET_NAME = "widget";
	public static final String WIDGET_CONFIG = "widget_config";

	public WidgetServiceConfig(String name) {
		super();
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean demandsGPS(Context c) {
		return false;
	}

	@Override
	public byte getMinimalAwakeState() {
		return ScreenOnOffReceiver.isScreenOn() ? IPluginController.AWAKE_MODE_HIBERNATION
				: IPluginController.AWAKE_MODE_FULL_ASLEEP;
	}

	@Override
	public boolean updateScreenState(boolean screenOn) {
		return true;
	}
}
