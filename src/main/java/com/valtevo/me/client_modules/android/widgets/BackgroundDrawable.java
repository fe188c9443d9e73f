package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

/**
 * A drawable painting a portrait or landscape background bitmap retrieved via {@link ResourceTranslator}.
 */
public class BackgroundDrawable extends ADrawable {

	/** the context to use as base to retrieve the resource */
	private Context context;
	/** the paths to the resources */
	private String resourcePortrait, resourceLandscape;
	/** the bitmaps */
	private Bitmap bmpLandscape, bmpPortrait;
	
	/**
	 * @param c the context to use as base to retrieve the resource
	 * @param pathPortrait the path to the portrait resource
	 * @param pathLandscape the path to the landscape resource
	 */
	public BackgroundDrawable(Context c, String pathPortrait, String pathLandscape) {
		// The application context keeps no reference to a shorter-lived context.
		context = c.getApplicationContext();
		resourcePortrait = pathPortrait;
		resourceLandscape = pathLandscape;
	}
	
	
	@Override
	public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
		Bitmap bmp;
		// Wider than tall selects landscape. Square bounds use portrait.
		if(bounds.width() > bounds.height()) {
			if(bmpLandscape == null) {
				// Loaded once and cached. The resource must be a BitmapDrawable or the cast fails.
				bmpLandscape = ((BitmapDrawable)ResourceTranslator.getDrawable(context, resourceLandscape)).getBitmap();
			}
			// Scaled only when smaller than the bounds in either dimension, and the scaled copy
			// replaces the cached one. For example, 480x320 in 800x480 bounds becomes 800x480.
			// Larger bitmaps are kept as they are.
			if(bmpLandscape.getWidth() < bounds.width() || bmpLandscape.getHeight() < bounds.height()) {
				bmpLandscape = Bitmap.createScaledBitmap(bmpLandscape, bounds.width(), bounds.height(), true);
			}
			bmp = bmpLandscape;
		} else {
			if(bmpPortrait == null) {
				bmpPortrait = ((BitmapDrawable)ResourceTranslator.getDrawable(context, resourcePortrait)).getBitmap();
			}
			if(bmpPortrait.getWidth() < bounds.width() || bmpPortrait.getHeight() < bounds.height()) {
				bmpPortrait = Bitmap.createScaledBitmap(bmpPortrait, bounds.width(), bounds.height(), true);
			}
			bmp = bmpPortrait;
		}		
		// Bottom-aligned, so any extra height of the bitmap falls above the bounds.
		c.drawBitmap(bmp, bounds.left, bounds.bottom - bmp.getHeight(), null);
		return false;
	}
}
