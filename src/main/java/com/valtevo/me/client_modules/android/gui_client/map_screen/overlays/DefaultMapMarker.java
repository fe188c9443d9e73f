package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.Interpolators;

/**
 * A basic map marker.
 * It is used to get some basic image constants.
 */
public class DefaultMapMarker extends AMapMarker {


    //== constants
    protected static Bitmap markerSmall, markerBig;
    /**
     * Bitmaps and paint are static, shared by all markers and loaded by the first constructor
     * call. The paint's color is whatever the last setCarouselColor or drawOnRim set.
     */
    protected static Bitmap markerBigOff;
    protected static Paint markerCenterPaint;
    
    /**
     * Offsets place the bitmap above and left of the anchor, scaled and then truncated toward
     * zero. With a multiplier of 1.5, -13 becomes -19.
     */
    private static int MARKER_SMALL_OFFSET_X = (int) (-13 * GuiSettings.SIZE_MULTIPLICATOR);
    private static int MARKER_SMALL_OFFSET_Y = (int) (-32 * GuiSettings.SIZE_MULTIPLICATOR);
    private static int MARKER_SMALL_FILLING_OFFSET_X = 0;

    /**
     * filling offset for small markers
     */
    public static int MARKER_SMALL_FILLING_OFFSET_Y = (int) (-20 * GuiSettings.SIZE_MULTIPLICATOR);
    private static int MARKER_BIG_OFFSET_X = (int) (-17 * GuiSettings.SIZE_MULTIPLICATOR);
    private static int MARKER_BIG_OFFSET_Y = (int) (-47 * GuiSettings.SIZE_MULTIPLICATOR);
    private static int MARKER_BIG_FILLING_OFFSET_X = 0;
    private static int MARKER_BIG_FILLING_OFFSET_Y = (int) (-30 * GuiSettings.SIZE_MULTIPLICATOR);
    
    public static float SMALL_MARKER_COLORDISK_SIZE = 8 * GuiSettings.SIZE_MULTIPLICATOR;
    private static float BIG_MARKER_COLORDISK_SIZE = 14 * GuiSettings.SIZE_MULTIPLICATOR;
    private static final float BIG_OFFMARKER_COLORDISK_SIZE = 14 * GuiSettings.SIZE_MULTIPLICATOR;
    private static final float RIM_CLICK_SIZE = GuiSettings.getDDP(35);
    
    private Object tag;

    /**
     * interpolator when marker are popping up
     */
    protected Interpolators.Interpolator appearInterpolator;

    /**
     * setter: animation interation start
     *
     * @param delay delay to the current drawing time
     */
    public void setAppearAnimationDelay(long delay) {
        // Without an appear animation the delay is ignored.
        if (appearInterpolator != null)
            appearInterpolator.translateX(delay);
    }

    // ================================================================================-

    /**
     * constructor
     * @param c
     */
    public DefaultMapMarker(Context c) {
        super();

        // A null paint means the shared resources are not yet loaded.
        if (markerCenterPaint == null) {
            markerCenterPaint = new Paint();

            markerSmall = ((BitmapDrawable) c.getApplicationContext().getResources().
                    getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel"))).getBitmap();

            markerBig = ((BitmapDrawable) c.getApplicationContext().getResources().
                    getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel_current"))).getBitmap();

            markerBigOff = ((BitmapDrawable) c.getResources().
                    getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_channel_current_off"))).getBitmap();
            
            
        }

        // appear interpolator
        long time = System.nanoTime();
        // The offset runs from the big bitmap's height down to 0 over 500,000,000 ns (0.5 s), so
        // the marker rises into place from below its anchor.
        long endTime = time + 500000000;
        appearInterpolator = new Interpolators.OverBumpInterpolator(markerBig.getHeight(), 0, time, endTime);
    }
    
    /**
     * At multiplier 1 a selected marker has offset -47; integer halving gives -23, so the distance
     * is measured for y + 23.
     */
    @Override
    public float getSquaredTapDistance(float x, float y) {
    	
    	// Need to adjust the taps because the point of tap is above or below the marker 
    	// (depending on state offsets are different)
    	return super.getSquaredTapDistance(x, y - (selected ? (MARKER_BIG_OFFSET_Y / 2) : (MARKER_SMALL_OFFSET_Y / 2)));
    }

    @Override
    public void drawOnRim(Canvas canvas, Point tmpPoint) {

        // Set here because the paint is shared between markers.
        markerCenterPaint.setColor(getCarouselColor());
        canvas.drawCircle(tmpPoint.x, tmpPoint.y,
                BIG_OFFMARKER_COLORDISK_SIZE, markerCenterPaint);

        // draw the point out of boundaries
        canvas.drawBitmap(markerBigOff, tmpPoint.x - markerBigOff.getWidth() / 2, tmpPoint.y - markerBigOff.getHeight() / 2, null);

    }

    public boolean drawYourself(Canvas canvas, Point coordPixels) {

        Paint thumbnailPaint = null;
                
        int tmpAppearOffset = 0;
        boolean ret = false;
        boolean restoreClipping = false;

        // appear animation: clip everything below the anchor while the marker slides in
        if (appearInterpolator != null) {
			long time = System.nanoTime();
			tmpAppearOffset = (int) appearInterpolator.getValue(time);
			
			if (time > appearInterpolator.getEndX()) {
			    // Dropped after its end time; later draws skip the clip and return false.
			    appearInterpolator = null;
			}
			
			// True while animating, so the caller keeps repainting.
			ret = true;
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// 100000 acts as an unbounded right edge; only the anchor's y limits the clip.
			canvas.clipRect(0, 0, (int) 100000, coordPixels.y);

			restoreClipping = true;
        }

        if (selected) {
            // output colored dot
            canvas.drawCircle(coordPixels.x + MARKER_BIG_FILLING_OFFSET_X,
			    coordPixels.y + MARKER_BIG_FILLING_OFFSET_Y + tmpAppearOffset,
			    BIG_MARKER_COLORDISK_SIZE, markerCenterPaint);

            canvas.drawBitmap(markerBig, coordPixels.x + MARKER_BIG_OFFSET_X, coordPixels.y + tmpAppearOffset + MARKER_BIG_OFFSET_Y, thumbnailPaint);
        } else {
            canvas.drawCircle(coordPixels.x + MARKER_SMALL_FILLING_OFFSET_X,
			    coordPixels.y + MARKER_SMALL_FILLING_OFFSET_Y + tmpAppearOffset,
			    SMALL_MARKER_COLORDISK_SIZE, markerCenterPaint);

            canvas.drawBitmap(markerSmall, coordPixels.x + MARKER_SMALL_OFFSET_X,
			    coordPixels.y + tmpAppearOffset + MARKER_SMALL_OFFSET_Y, thumbnailPaint);
        }

        // restore clipping
        if (restoreClipping) {
            // Pairs with the save above and runs only when the clip was changed.
            canvas.restore();
        }
        return ret;
    }

    // ================================================================================-

    /**
     * Set map marker color.
     * @param color to set.
     */
    @Override
    public void setCarouselColor(int color) {
        // Changes the shared paint, so every marker drawn after this uses the color.
        markerCenterPaint.setColor(color);
        super.setCarouselColor(color);
    }

    @Override
    public boolean isPaintedIn(int nuAnchorPixelsX, int nuAnchorPixelsY, Rect bounds) {
        // The box is symmetric around the anchor. At multiplier 1 a small marker spans 26 px wide
        // and 64 px high, 32 above and 32 below. The instance intersects call leaves bounds
        // unchanged.
        int xOffset = selected ? MARKER_BIG_OFFSET_X : MARKER_SMALL_OFFSET_X;
        int yOffset = selected ? MARKER_BIG_OFFSET_Y : MARKER_SMALL_OFFSET_Y;
        return bounds.intersects(
        	nuAnchorPixelsX + xOffset, // left
			nuAnchorPixelsY + yOffset, // top
			nuAnchorPixelsX - xOffset, // right
			nuAnchorPixelsY - yOffset); // bottom
    }

    /**
     * Sets a tag for this map marker. This tag can be used by the client
     * to associate the map marker with an object. There are no restrictions since it is only
     * an object reference. The map marker may not use this tag at all.
     *
     * @param tag
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * @return tag which was set with {@link #setTag(Object)} or null if no tag was set.
     */
    public Object getTag() {
        return tag;
    }

	/**
	 * Determine the rectangular size of the clickable area of this marker.
	 * This is used to determine whether a position has been clicked.
	 * 
	 * @return The size of the clickable area.
	 */
	public float getRimClickRectSize() {
		return RIM_CLICK_SIZE;
	}

}
