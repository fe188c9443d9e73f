/*
 * Renders an event's comment list by wrapping a FacebookCommentBlock drawable. While the renderer
 * is dirty, the block is re-laid out to the content width, and the reported height is never below
 * a scaled minimum. Invalidations from the inner block are forwarded to this renderer's own
 * invalidated(). Painting centers a short block vertically within that minimum height.
 */
package com.valtevo.me.client_modules.android.gui_client.content_block_renderer;

import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.shared.content_aloqame.CommentsContentBlock;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;

/**
 * Renderer for a block of Facebook comments of a content block.
 * 
 */
public class FacebookBlockRenderer extends AContentBlockRenderer {

	private static final float RAW_MIN_SIZE = 40;
	/**
	 * This is static, but every constructor rewrites it as RAW_MIN_SIZE times
	 * GuiSettings.SIZE_MULTIPLICATOR, so all instances share the latest scaled value.
	 */
	private static float MIN_SIZE = RAW_MIN_SIZE;

	private FacebookCommentBlock commentBlock = null;

	public FacebookBlockRenderer(CommentsContentBlock contentBlock, IPushEvent event) {
		super(contentBlock, false);
		MIN_SIZE = RAW_MIN_SIZE * GuiSettings.SIZE_MULTIPLICATOR;

		setSelectable(true);
		setClickable(true);

		commentBlock = new FacebookCommentBlock(contentBlock, event);
		commentBlock.setInvalidatedListener(new IInvalidationListener() {
			public void invalidated() {
				FacebookBlockRenderer.this.invalidated();
			}
		});
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		commentBlock.cleanUp();
	}

	public int getContentHeight() {
		// Example: with a multiplier of 1.5, MIN_SIZE is 60, so a block height of 25 reports 60
		// and a height of 90 reports 90.
		return (int) Math.max(commentBlock.getHeight(), MIN_SIZE);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		if (isDirty()) {
			refreshLayout();
		}
	}

	protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
		if (isDirty()) {
			refreshLayout();
		}

		// Example: MIN_SIZE 60 and block height 20 give an offset of 20. A block taller than
		// MIN_SIZE gives a negative offset, which is clamped to 0 below.
		int yOffset = (int) ((MIN_SIZE - commentBlock.getHeight()) / 2f);
		return commentBlock.paint(c, xPos, yPos + (yOffset > 0 ? yOffset : 0), quickMode);
	}

	private void refreshLayout() {
		// The block is laid out at the origin with a very large height bound, so only the width
		// constrains it. Its position comes from the coordinates passed to paint.
		commentBlock.setBounds(0, 0, getContentMaxWidth(), 10000);
		setDirty(false);
	}

	/**
	 * Enlarge requests are ignored, because the height always follows the comment block.
	 */
	protected void doEnlarge(int height) {
	}

}
