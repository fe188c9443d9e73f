/*
 * Exposes a server UrlAction as an input-form action. The form is not stored; each getInputForm
 * call fetches it from the singleton controller, using the owning event and the server action
 * together as the lookup key.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IInputFormAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputForm;
import com.valtevo.me.shared.events.UrlAction;

public class GuiInputFormAction implements IInputFormAction {
	private UrlAction serverAction;
	private final IPushEvent ownerEvent;
	
	public GuiInputFormAction(IPushEvent ownerEvent, UrlAction nowAction) {
		this.ownerEvent = ownerEvent;
		serverAction = nowAction;
	}
	
	public byte getType() {
		return IAction.TYPE_INPUT_FORM;
	}

	public IInputForm getInputForm() {
		// The singleton is cast to the concrete PushPluginController, so any other instance type
		// throws ClassCastException here.
		PushPluginController pppc = (PushPluginController) PushPluginController.instance();
		return pppc.getInputFormForUrlAction(ownerEvent, serverAction);
	}
	
	public String getCustomLabel() {
		return serverAction != null ? serverAction.getCustomLabel() : null;
	}
}
