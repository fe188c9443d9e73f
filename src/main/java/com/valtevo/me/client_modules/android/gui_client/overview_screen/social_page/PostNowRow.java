/*
 * Wraps a single PostNowBlock as a list row. It stores height and padding, sizes the block to the
 * padded content area, forwards touches and highlight state, and paints the block offset by the
 * padding. The block is cleaned up in doCleanUp, after which faceClick and the accessibility text
 * fall back without touching it.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;

public class PostNowRow extends ADynamicListRow {
	
	private PostNowBlock postNowBlock;
	private int paddingT = 2,
			paddingR = 2,
			paddingB = 2,
			paddingL = 2,
			height = 0;
	private boolean layoutDirty = true;
	
	public PostNowRow(Context c) {
        postNowBlock = new PostNowBlock(this, c);
        
        setHeight((int) ResourceTranslator.getDimension(c, "socialpage_post_row_height"));
        
        int padding = (int) ResourceTranslator.getDimension(c, "socialpage_post_row_padding");
        // Right padding is three pixels wider than left, so with padding 8 and content width 480
        // the block gets width 480-8-11 = 461.
        setPadding(padding, 2, padding+3, 2);
	}
	
	public boolean faceClick() {
		return postNowBlock == null ? false : postNowBlock.faceSelected();
	}
    
    public void setText(String nuText) {
    	postNowBlock.setText(nuText);
    }
    
    public void setHeight(int nuHeight) {
        height = nuHeight;
        layoutDirty = true;
    }
    
    public void setPadding(int left, int top, int right, int bottom) {
    	paddingL = left;
    	paddingT = top;
    	paddingR = right;
    	paddingB = bottom;
    	layoutDirty = true;
    }
    
	@Override
	public int getHeight(boolean recompute) {
		return height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			postNowBlock.touchDown(event.getX(), event.getY());
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			postNowBlock.touchUp(event.getX(), event.getY());
		}
		return super.onTouchEvent(event);
	}	

	
	@Override
	public boolean paint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
		updateLayout(c, contentWidth);

		//for touch feedback
		boolean isHighlighted = selected | (System.currentTimeMillis()-lastActivationTime < 600);
		// The block stays highlighted while selected or touched, and for 600 ms after the last
		// activation.
		postNowBlock.setSelected(isHighlighted || touched);
		postNowBlock.paint(c, paddingL+xOffset, paddingT+topY, false);
		
		return false;
	}
	
	private void updateLayout(Canvas c, int contentWidth) {
		int nuTargetWidth = contentWidth-paddingL-paddingR;
		// Bounds are reset only when a size input changed; for example, height 70 with top and
		// bottom padding 2 gives a block 66 tall.
		if (layoutDirty || (postNowBlock.getBounds().width() != nuTargetWidth)) {
			postNowBlock.setBounds(0, 0, nuTargetWidth, height-paddingT-paddingB);
			layoutDirty = false;
		}
	}

	@Override
	protected void doCleanUp() {
		if (postNowBlock != null) {
			postNowBlock.cleanUp();
		}
		postNowBlock = null;
	}

	@Override
	public boolean isOpaque() {
		return false;
	}

	@Override
	public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {
		if (postNowBlock != null){
			ae.addText(postNowBlock.getText());
		}
	}
	
	public void invalidate(){
		// postInvalidate schedules a redraw from any thread, so listener callbacks in the block
		// may trigger it.
		super.postInvalidate();
	}
}
