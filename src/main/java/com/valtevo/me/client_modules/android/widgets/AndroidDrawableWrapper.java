package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * A drawable wrapper object that organizes a normal android
 * drawable similar to an Valtevo ADrawable.
 * Cleaning up after the created object will null the wrapped drawable.
 */
public class AndroidDrawableWrapper extends ADrawable {

	/** the wrapped drawable */
	private Drawable d;
	
	/**
	 * @param d the drawable to wrap
	 */
	public AndroidDrawableWrapper(Drawable d) {
		this.d = d;
	}
	
	@Override
	public void cleanUp() {
		d = null;
	}

	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		// Shifted by the offsets on every paint, so the wrapped drawable's bounds hold only the
		// last painted position.
		d.setBounds(bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset, bounds.bottom + yOffset);
		d.draw(c);
		return false;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Both bounds are kept in step. After cleanUp, d is null and this call throws.
		d.setBounds(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
	}
}
