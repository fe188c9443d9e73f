package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A ColorDrawable paints an Android rectangular field with a given color. 
 */
public class ColorDrawable extends ADrawable {

	/** the paint to use to color the field */
	private Paint paint = new Paint();
	
	/**
	 * @param color the color to paint
	 */
	public ColorDrawable(int color) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
	}


	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		// Drawn shifted by the offsets, while the stored bounds stay unchanged.
		c.drawRect(bounds.left + xOffset, bounds.top + yOffset , bounds.right + xOffset, bounds.bottom + yOffset, paint);
		return false;
	}

	@Override
	public void cleanUp() {
		/* there is nothing to do here */
	}

}
