/*
 * A content block that exposes the comments at hand and a flag saying that more comments exist
 * beyond them.
 */
package com.valtevo.me.client_modules.shared.gui.content;

import com.valtevo.me.client_modules.shared.gui.social.IEventComment;

public interface ICommentContentBlock extends IContentBlock {

	boolean hasMoreComments();

	public IEventComment[] getComments();
}
