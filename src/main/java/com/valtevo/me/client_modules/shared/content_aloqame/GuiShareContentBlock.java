package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IShareContentBlock;
import com.valtevo.me.shared.events.EMailAction;

public class GuiShareContentBlock implements IShareContentBlock {

	/**
	 * The e-mail action is not kept. This block exposes neither an action nor a label.
	 */
	public GuiShareContentBlock(final EMailAction nowAction) {

	}

	public byte getType() {
		return 7;
	}

	public IAction getAction() {
		return null;
	}

	public String getLabel() {
		// no custom label for this type of content-block
		return null;
	}
}
