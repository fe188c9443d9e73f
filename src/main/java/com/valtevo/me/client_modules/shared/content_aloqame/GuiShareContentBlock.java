package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IShareContentBlock;
import com.valtevo.me.shared.events.EMailAction;

public class GuiShareContentBlock implements IShareContentBlock {

	private final GuiShareAction shareAction;

	public GuiShareContentBlock(final EMailAction nowAction) {
		shareAction = new GuiShareAction(nowAction);
	}

	public byte getType() {
		return IContentBlock.TYPE_SHARE;
	}

	public IAction getAction() {
		return shareAction;
	}

	public String getLabel() {
		// no custom label for this type of content-block
		return null;
	}

	/**
	 * Shares the event by e-mail (action type 8); the server's e-mail action builds subject and
	 * text.
	 */
	public static class GuiShareAction implements IAction {
		private final EMailAction serverAction;

		public GuiShareAction(EMailAction action) {
			serverAction = action;
		}

		public byte getType() {
			return IAction.TYPE_SHARE;
		}

		public String getCustomLabel() {
			return serverAction.getCustomLabel();
		}

		public EMailAction getEMailAction() {
			return serverAction;
		}
	}
}
