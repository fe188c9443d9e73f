/*
 * Turns a server UrlAction into an open-URL action for the GUI. The URL is not stored; each getUrl
 * call resolves it through the singleton controller from the owning event and the server action.
 * The action index passed in is kept for callers to read.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IUrlAction;
import com.valtevo.me.shared.events.UrlAction;

public class GuiUrlAction implements IUrlAction {
	private final IPushEvent ownerEvent;
	private UrlAction serverAction;
	private int actionIndex;
	
	public GuiUrlAction(IPushEvent ownerEvent, UrlAction nowAction, int actionIndex) {
		this.ownerEvent = ownerEvent;
		serverAction = nowAction;
		this.actionIndex = actionIndex;
	}
	
	public byte getType() {
		return IAction.TYPE_OPEN_URL;
	}

	public String getUrl() {
		// Cast to the concrete controller class; any other singleton type throws
		// ClassCastException here.
		PushPluginController pppc = (PushPluginController) PushPluginController.instance();
		return pppc.getUrlToUrlAction(ownerEvent, serverAction);
	}
	
	public int getActionIndex() {
		return actionIndex;
	}
	
	public String getCustomLabel() {
		return serverAction != null ? serverAction.getCustomLabel() : null;
	}
}
