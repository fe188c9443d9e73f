package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.tools.Utilities;

/**
 * An valtevo version of the Android BitmapDrawable
 */
public class ValtevoBitmapDrawable extends ADrawable {

	/** the set bitmap */
	private Bitmap original;
	
	/**
	 * True while the scaled copy may not match the bounds. The copy is rebuilt lazily on the next
	 * paint.
	 */
	private boolean copyDirty = true;
	/** the drawing copy */
	private Bitmap drawCopy;
	
	/** the paint */
	private Paint paint;
	
	/**
	 * @param bmp the bitmap to draw
	 */
	public ValtevoBitmapDrawable(Bitmap bmp) {
		original = bmp;
		// The original serves as the copy at first, so setBounds with the bitmap's own size skips
		// rescaling.
		drawCopy = bmp;
		paint = new Paint();
		// Dithering stays off unless useDithering enables it.
		paint.setDither(false);
	}
	
	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		if(copyDirty) {
			drawCopy = Utilities.getRescaledBitmapToFill(original, bounds.width(), bounds.height());
			copyDirty = false;
		}
		
		c.drawBitmap(drawCopy, xOffset + bounds.left, yOffset + bounds.top, paint);
		return false;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		copyDirty = drawCopy == null || drawCopy.getHeight() != bounds.height() || drawCopy.getWidth() != bounds.width();
	}
	
	/**
	 * @param dither whether to set dithering use
	 */
	public void useDithering(boolean dither) {
		paint.setDither(dither);
	}

	@Override
	public void cleanUp() {
		original = null;
		drawCopy = null;
	}

}
