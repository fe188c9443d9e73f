/*
 * List row that shows a message as a text block of at most three lines, with padding above and
 * below and a plain background. It never expands: its height is derived from the block's measured
 * height, and getDefaultRowHeight first resizes the block to the list width less a scrollbar width
 * on each side. When activated it also schedules a repaint of the containing list 605 ms later
 * through the row's handler, and each invalidation restarts the row's animation.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.AExpandingListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.TextBlock;

public class ExpandingMessageRow extends AExpandingListRow {
	
	/**
	 * Vertical gap above the text; it is counted twice in the row height.
	 */
	private static int TOP_BOTTOM_PADDING = 10;
	
	private TextBlock messageBox;
	private Paint messagePaint;
	private Runnable delayedRepainter = new Runnable() {
		@Override
		public void run() {
			// Reads the field once, so the null check and the call use the same reference.
			DynamicListView listCopy = containerList;
			if (listCopy != null) {
				listCopy.postInvalidate();
			}
		}
	};

	public ExpandingMessageRow(Context c, DynamicListView listDaddy, String message) {
		super(c, listDaddy);
		
		messagePaint = new Paint();
		messagePaint.setColor(PluginColors.detailpage_Content);
		messagePaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);
		
		messageBox = new TextBlock(message);
		messageBox.setMaxLines(3);
		messageBox.setDrawBackground(false);
		messageBox.setPaint(messagePaint);
		// Starts with the list width and a height of 10000, the same pair getDefaultRowHeight
		// restores whenever the width changes.
		messageBox.setBounds(0, 0, listDaddy.getWidth(), 10000);
	}
	
	@Override
	protected int computeExtensionHeight() {
		return getDefaultRowHeight();
	}
	
	@Override
	public void shortcutAnimation() {
		// Drops the running height animation and jumps straight to the full row height.
		heightInterpolator = null;
		currentHeight = getDefaultRowHeight();
	}
	
	@Override
	public void activated() {
		// The delayed repaint is queued before the superclass handles activation.
		handler.postDelayed(delayedRepainter, 605);
		super.activated();
	}

	@Override
	protected boolean drawContent(Canvas canvas, int xOffset, int topY,
			int contentWidth, boolean moving, boolean selected) {
		boolean ret = false;
		
		int leftRightPadding = PluginLayout.SCROLLBAR_WIDTH;
		
		// getDefaultRowHeight is evaluated first as an argument and may reset the bounds itself;
		// the bounds set here then take the width passed in.
		messageBox.setBounds(0, 0, contentWidth - 2 * leftRightPadding, getDefaultRowHeight());
		messageBox.paint(canvas, xOffset + leftRightPadding, topY + TOP_BOTTOM_PADDING, moving);
		
		return ret;
	}

	@Override
	protected boolean drawExtension(Canvas canvas, int xOffset, int topY,
			boolean moving) {
		return false;
	}

    @Override
    protected boolean drawBackground(Canvas canvas, int xOffset, int topY, int contentWidth, boolean selected) {
    	canvas.drawColor(PluginColors.background);
    	return false;
    }
    
	@Override
	protected boolean isExpandable() {
		return false;
	}
	
	@Override
	protected void doCleanUp() {
		super.doCleanUp();
		if (messageBox != null) {
			messageBox.cleanUp();
		}
		messageBox = null;
	}
	
	@Override
	protected int getDefaultRowHeight() {
		if (messageBox == null) {
			// After doCleanUp the block is gone, so a minimal height of 1 is returned.
			return 1;
		}
		
		// For example, a list 480 wide with a scrollbar width of 8 gives 464.
		int correctWidth = containerList.getWidth() - 2 * PluginLayout.SCROLLBAR_WIDTH;
		if (correctWidth != messageBox.getBounds().width()) {
			messageBox.setBounds(0, 0, correctWidth, 10000);
		}
		
		// For a block 60 high this gives 60 + 2 * 10 = 80.
		int contentHeight = messageBox.getHeight() + 2 * TOP_BOTTOM_PADDING;
		return contentHeight;
	}
	
    @Override
    public void invalidated() {
		// The animation restarts before the superclass handles the invalidation.
		restartAnimation();
		super.invalidated();
	}
}
