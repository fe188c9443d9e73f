/*
 * Read-only view of a server ReviewContentBlock. Rating, text, provider icon and stars image are
 * each forwarded to the wrapped block on every call. The block offers neither an action nor a
 * label.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IReviewContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;

public class GuiReviewContentBlock implements IReviewContentBlock {
	private final ReviewContentBlock serverBlock;
	
	public GuiReviewContentBlock(ReviewContentBlock nowBlock) {
		serverBlock = nowBlock;
	}

	public byte getType() {
		return IContentBlock.TYPE_REVIEW;
	}
	
	public IAction getAction() {
		return null; // no action
	}
	
	public String getLabel() {
		return null;
	}
	
	/**
	 * Returns the server block's raw byte value, with no scaling or range check.
	 */
	public byte getRating() {
		return serverBlock.getValue();
	}
	
	public String getReviewText() {
		return serverBlock.getReviewText();
	}
	
	public String getReviewProviderIconUrl() {
		return serverBlock.getReviewProviderLogoUrl();
	}
	
	public String getStarsUrl() {
		return serverBlock.getStarsImageUrl();
	}
}
