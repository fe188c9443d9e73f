/*
 * Click callback that MovableButton.clicked invokes after playing the click sound.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

public interface IMovableButtonOnClickListener
{
	public void onClick(MovableButton clicked);
}
