package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * A button block cell for the Android platform.
 */
public class ButtonBlock extends TextBlock {

	/** this point will contain the coordinates where this object was activated (downed) */
	private PointF downPoint = new PointF();
	
	/**
	 * @param txt the button title text
	 */
	public ButtonBlock(String txt) {
		super(txt);
		setTextCentered(true);
	}

	@Override
	public int getHeight() {
		// At least as tall as its bounds, so the text can be centered within them.
		return Math.max(super.getHeight(), bounds.height());
	}
	
	@Override
	protected boolean paintContent(Canvas c, int xPos, int yPos, int width, boolean quickMode) {
		if(isDirty()) {
			recomputeContent();
		}
		// paint the button title text, vertically center the text within this object 
		int textY = yPos + (bounds.height() - super.getHeight()) / 2;
		textPaint.setAntiAlias(!quickMode);
		textView.paint(c, textPaint, xPos, textY, centerText);
		return false;
	}

	/**
	 * @return true if this event was handled by this button
	 */
	public boolean handleTouchEvent(MotionEvent e) {
		boolean handled = true;
		// Only a press inside the bounds selects. Moving out deselects, and lifting while still
		// selected clicks. Every other event is reported as unhandled.
		if(e.getAction() == MotionEvent.ACTION_DOWN && bounds.contains((int)e.getX(), (int)e.getY())) {
			downPoint.set(e.getX(), e.getY());
			setSelected(true);
		} else if(e.getAction() == MotionEvent.ACTION_MOVE && selected && !bounds.contains((int)e.getX(), (int)e.getY())) {
			setSelected(false);
		} else if(e.getAction() == MotionEvent.ACTION_UP && selected) {
			setSelected(false);
			clicked();
		} else {
			handled = false;
		}
		return handled;
	}
	
}
