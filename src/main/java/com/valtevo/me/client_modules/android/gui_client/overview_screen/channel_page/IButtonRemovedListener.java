/*
 * Registered on pages by ButtonPageManager, which forwards each removed button to its listener.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

public interface IButtonRemovedListener
{
	public void handleButtonRemoved( MovableButton removedButton);
}
