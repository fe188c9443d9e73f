package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.ICommentContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

/**
 * Uses the social info of its {@link PushEvent} to provide the comments and whether
 * there are any further comments.
 */
public class GuiCommentContentBlock implements ICommentContentBlock {

	private final PushEvent owner;
	
	public GuiCommentContentBlock(PushEvent pushEvent) {
		owner = pushEvent;
	}
	
	public byte getType() {
		return IContentBlock.TYPE_COMMENTS;
	}

	public IAction getAction() {
		return null;
	}

	public String getLabel() {
		return null;
	}

	/**
	 * The owner's social info is read on every call, so replaced info is picked up. A null social
	 * info throws a NullPointerException.
	 */
	public IEventComment[] getComments() {
		return owner.getSocialInfo().getComments();
	}

	public boolean hasMoreComments() {
		return owner.getSocialInfo().hasMoreComments();
	}
}
