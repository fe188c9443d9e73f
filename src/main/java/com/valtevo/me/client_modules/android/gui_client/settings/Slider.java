/*
 * Custom horizontal view that snaps to integer steps between min and max, defaulting to 0 to 3
 * with position 2. Touches map the x coordinate to the nearest step, setValue and the bound
 * setters clamp into range, and every position change reaches the listener through handleSlided. A
 * touch gesture is also bracketed by handleSlidingStarted and handleSlidingEnded. onDraw colors
 * the bar left of the thumb by the current step and leaves the right part unfiltered.
 */
package com.valtevo.me.client_modules.android.gui_client.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;

public class Slider extends View {


	private OnSlidedListener slideListener;
	private int currentPosition = 2, min = 0, max = 3;
	private int[] paintColors = PluginColors.settings_GpsStateColors;
	private Rect tmpRect = new Rect();
	private Drawable thumb = getResources().getDrawable(ResourceTranslator.getDrawableId("aq_seek_thumb")),
			backgroundBarLeft = getResources().getDrawable(ResourceTranslator.getDrawableId("aq_slider_back")),
			backgroundBarRight = getResources().getDrawable(ResourceTranslator.getDrawableId("aq_slider_back"));

	public Slider(Context context) {
		super(context);
	}

	public void setOnSlidedListener(OnSlidedListener nuOnSlidedListener) {
		slideListener = nuOnSlidedListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int steps = max - min;
		int stepWidth = getWidth() / steps;
		// The start callback fires before any position change from the same event, and the end
		// callback after it on ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			onSlidingStarted();
		}
		// Adding half a step rounds to the nearest step: a 300 px wide view with 3 steps has
		// stepWidth 100, so x = 160 gives (160 + 50) / 100 = 2.
		int nuPos = (int)((event.getX() + stepWidth / 2) / stepWidth);
		nuPos = Utilities.clamp(nuPos, min, max);
		if (nuPos != currentPosition) {
			currentPosition = nuPos;
			onSlided();
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			onSlidingEnded();
		}
		// Returned on every path so the view keeps receiving the rest of the gesture.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is fixed to the thumb's intrinsic height; width takes whatever size the parent's
		// spec offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), thumb.getIntrinsicHeight());
	}

	public int getValue() {
		return currentPosition;
	}

	public void setValue(int nuValue) {
		int clamp = Utilities.clamp(nuValue, getMin(), getMax());
		if (clamp != currentPosition) {
			currentPosition = clamp;
			onSlided();
			// postInvalidate lets setValue be called off the UI thread, unlike the invalidate used
			// in onTouchEvent.
			postInvalidate();
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		int steps = max - min;
		// Subtracting the thumb width keeps the thumb inside the view at max: with width 330,
		// thumb 30 and 3 steps, stepWidth is 100, so position 2 ends the colored bar at 215 and
		// draws the thumb from 200 to 230.
		int stepWidth = (getWidth() - thumb.getIntrinsicWidth()) / steps;
		tmpRect.left = 0;
		tmpRect.right = currentPosition * stepWidth + thumb.getIntrinsicWidth() / 2;
		int topBottomPadding = (getHeight() - backgroundBarLeft.getIntrinsicHeight()) / 2;
		tmpRect.top = topBottomPadding;
		tmpRect.bottom = getHeight() - topBottomPadding;
		// The palette index is the step relative to min, clamped to the palette length, so any
		// steps beyond the palette reuse its last color.
		backgroundBarLeft.setColorFilter(paintColors[Utilities.clamp(currentPosition - min, 0,
				paintColors.length - 1)], PorterDuff.Mode.SRC_ATOP);
		backgroundBarLeft.setBounds(tmpRect);
		backgroundBarLeft.draw(canvas);
		tmpRect.left = tmpRect.right;
		tmpRect.right = getWidth();
		// The right segment is drawn with no color filter, leaving the unselected part of the bar
		// uncolored.
		backgroundBarRight.clearColorFilter();
		backgroundBarRight.setBounds(tmpRect);
		backgroundBarRight.draw(canvas);

		tmpRect.left = currentPosition * stepWidth;
		tmpRect.right = tmpRect.left + thumb.getIntrinsicWidth();
		topBottomPadding = (getHeight() - thumb.getIntrinsicHeight()) / 2;
		tmpRect.top = topBottomPadding;
		tmpRect.bottom = getHeight() - topBottomPadding;
		thumb.setBounds(tmpRect);
		thumb.draw(canvas);
	}

	public void setMin(int min) {
		this.min = min;
		// Raising min above max moves max along, keeping min no greater than max; a position below
		// the new min is moved up and reported to the listener.
		if (min > max) max = min;
		if (currentPosition < min) {
			currentPosition = min;
			onSlided();
		}
		postInvalidate();
	}

	public int getMin() {
		return min;
	}

	public void setMax(int max) {
		this.max = max;
		if (max < min) min = max;
		if (currentPosition > max) {
			currentPosition = max;
			onSlided();
		}
		postInvalidate();
	}

	protected void onSlided() {
		if (slideListener != null) {
			slideListener.handleSlided(this, currentPosition);
		}
	}

	protected void onSlidingStarted() {
		if (slideListener != null) {
			slideListener.handleSlidingStarted(this);
		}
	}

	protected void onSlidingEnded() {
		if (slideListener != null) {
			slideListener.handleSlidingEnded(this);
		}
	}

	public int getMax() {
		return max;
	}

	public interface OnSlidedListener {

		void handleSlided(Slider slided, int nuValue);

		void handleSlidingStarted(Slider slided);

		void handleSlidingEnded(Slider slided);
	}
}
