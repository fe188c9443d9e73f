/*
 * Draws a text block with a centered row of five star bitmaps above the text, the stars showing a
 * rating and the text holding a comment; the star height is reserved above the text and the row is
 * painted there.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.widgets.TextFrameRenderBlock;

public class ShopRateBlock extends TextFrameRenderBlock {
	
	private Bitmap starOn;
	private Bitmap starOff;
	/**
	 * Starts at -1, which leaves all five stars off.
	 */
	private byte rating = -1;

	public ShopRateBlock(Context context) {
		super(context, "");
		this.starOn = ((BitmapDrawable)context.getResources().getDrawable(android.R.drawable.star_big_on)).getBitmap();
		this.starOff= ((BitmapDrawable)context.getResources().getDrawable(android.R.drawable.star_big_off)).getBitmap();

		setClickable(true);
		setSelectable(true);
	}

	public void setRating(byte rating) {
		// Marks the block dirty only when the value actually changes.
		if(this.rating != rating){
			setDirty(true);
		}
		this.rating = rating;
	}
	
	public void setComment(String comment){
		super.setText(comment);
	}

	@Override
	protected int getAdditionalTopContentHeight() {
		return starOn.getHeight();
	}

	@Override
	public void cleanUp() {
		super.cleanUp();
		starOn = null;
		starOff = null;
	}

	@Override
	protected void paintAboveText(Canvas canvas, int xPos, int yPos) {
		Bitmap toPaint;
		int paintX = xPos + (getBounds().width() - (starOn.getWidth() * 5)) / 2 ;
		for (int i = 0; i < 5; i++) {
			// Each star covers two rating units and the row is centered: with bounds 300 wide and
			// stars 40 wide it starts 50 in, and rating 5 lights stars 0 to 2, since 0, 2 and 4
			// are below 5 and 6 is not.
			if(i * 2 >= rating){
				toPaint = starOff;
			}else{
				toPaint = starOn;
			}
			canvas.drawBitmap(toPaint, paintX, yPos, null);
			paintX += toPaint.getWidth();
		}
	}

}
