/*
 * Animates a list row's height whenever its content height changes or it is hidden. layout() first
 * lets the subclass lay out its content, then either adopts the content height at once or starts a
 * 150 ms interpolator from the current height to the new one. hide() starts the same kind of
 * interpolator toward -1. getHeight(true) samples the interpolator into currentHeight. paint()
 * drops the interpolator once its end time has passed and returns true while one is active, so the
 * caller keeps repainting.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

public abstract class AAnimatedRow extends ADynamicListRow {
    private static final byte STATE_UNSHOWN = 0, STATE_NORMAL = 1, STATE_HIDDEN = 2;

	private int currentHeight = 0;
	private boolean showAppearAnimation = false;
	
	private byte state = STATE_UNSHOWN; 
	
	private Interpolators.Interpolator
		heightInterpolator;
	
	@Override
	public void layout(int rowWidth) {
		doLayout(rowWidth);
		
		final long now;
		// A row still unshown with no appear animation takes its content height directly, with no
		// transition.
		if(state==STATE_UNSHOWN && showAppearAnimation == false) {
			currentHeight = getContentHeight();
			state = STATE_NORMAL;
		} else if(state == STATE_NORMAL) {
			now = System.nanoTime();
			// 150000000 ns is 150 ms, on the same System.nanoTime clock that getHeight and paint
			// sample.
			heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, getContentHeight(), now, now+150000000l);
		}
		
		super.layout(rowWidth);
	}
	
	protected abstract void doLayout(int rowWidth);

	public void hide() {
		state = STATE_HIDDEN;
		final long now = System.nanoTime();
		heightInterpolator = new Interpolators.PowerInterpolator(2, currentHeight, -1, now, now+150000000l);
	}
	
	public void hideImmediately() {
		state = STATE_HIDDEN;
		// Unlike hide(), this sets the height to zero at once, and clearing the interpolator stops
		// getHeight from sampling it.
		currentHeight = 0;
		heightInterpolator = null;
	}

	public void appear() {
		state = STATE_NORMAL;
		layoutDirty = true; //We can not know, what our height will be in the next layout step yield. Make sure, there is one.
		postInvalidate();
	}
	
	public boolean isHidden() {
		return state == STATE_HIDDEN;
	}

	@Override
	public int getHeight(boolean recompute) {
		// The interpolator is only sampled when the caller asks for a recompute; otherwise the
		// last sampled height is returned.
		if(recompute && heightInterpolator != null) {
			final long now = System.nanoTime();
			currentHeight = (int)heightInterpolator.getValue(now);
		}
		return currentHeight;
	}
	
	protected abstract int getContentHeight();
	
	@Override
	public boolean paint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
		boolean ret = false;
		
		if(heightInterpolator != null) {
			final long now = System.nanoTime();
			
			// Once the end time has passed, the height is pinned to the final value and the
			// animation is dropped.
			if(now > heightInterpolator.getEndX()) {
				currentHeight = (int) heightInterpolator.getEndY();
				heightInterpolator = null;
			}
			ret = true;
		}
		
		return (doPaint(c, xOffset, topY, contentWidth, moving, selected)) | ret;
	}
	
	protected abstract boolean doPaint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected);

}
