/*
 * Wraps a server CallAction as a phone content block. The constructor copies the number into a
 * GuiCallAction once, and getAction hands out that same instance on each call. The block's label
 * and the action's label both come from the server action.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallAction;
import com.valtevo.me.client_modules.shared.gui.content.ICallContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.shared.events.CallAction;

public class GuiCallContentBlock implements ICallContentBlock {
	
	private CallAction action;
	private GuiCallContentBlock.GuiCallAction guiCallAction;
	
	public GuiCallContentBlock(CallAction action) {
		this.action = action;
		// Built eagerly here, so the action is null on a null server action only if getNumber does
		// not throw first.
		guiCallAction = new GuiCallContentBlock.GuiCallAction(action.getNumber(), action); 
	}
	
	public byte getType() {
		return IContentBlock.TYPE_PHONE;
	}

	public IAction getAction() {
		return guiCallAction;
	}

	public String getLabel() {
		return action.getCustomLabel();
	}

	/**
	 * Static nested class, so it can be built without a block. The number is fixed at
	 * construction, and getCustomLabel returns null when no server action was given.
	 */
	public static class GuiCallAction implements ICallAction {
		private final String number;
		private CallAction serverAction;

		public GuiCallAction(String number, CallAction action) {
			this.number = number;
			serverAction = action;
		}

		public byte getType() {
			return IAction.TYPE_CALL;
		}

		public String getNumber() {
			return number;
		}

		public String getCustomLabel() {
			return serverAction != null ? serverAction.getCustomLabel() : null;
		}

	}

}
