/*
 * Shows a server text-dominated block as a plain text block. Its optional action is attached
 * afterwards through setAction; until then getAction returns null.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.ITextContentBlock;
import com.valtevo.me.shared.events.TextDominatedContentBlock;

public class GuiTextContentBlock implements ITextContentBlock {
	private final TextDominatedContentBlock serverBlock;
	private IAction action;
	
	public GuiTextContentBlock(TextDominatedContentBlock serverBlock) {
		this.serverBlock = serverBlock;
	}
	
	public byte getType() {
		return IContentBlock.TYPE_TEXT;
	}
	
	public IAction getAction() {
		return action;
	}
	
	public String getLabel() {
		return null;
	}
	
	public String getText() {
		// A null server block yields an empty string rather than null, so callers can render the
		// text without a null check.
		return serverBlock == null ? "" : serverBlock.getDescription();
	}
	
	public void setAction(IAction action) {
		this.action = action;
	}
}
