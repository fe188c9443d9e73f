/*
 * Adapts an IDrawable to a View: it is sized to the whole view on each draw and cleaned up when
 * the view leaves its window.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A View that paints an IDrawable over its whole size.
 */
public class IDrawableViewWrapper extends View {

	private final IDrawable drawable;

	public IDrawableViewWrapper(Context context, IDrawable drawable) {
		super(context);
		this.drawable = drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawable.setBounds(0, 0, getWidth(), getHeight());
		// A true result schedules another draw, so the view keeps repainting as long as paint
		// returns true.
		if (drawable.paint(canvas, 0, 0, false)) {
			postInvalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cleans up the wrapped drawable when the view leaves its window.
		drawable.cleanUp();
	}
}
