/*
 * Draws a spinner taken from a horizontal strip of frames in one bitmap, centred in a given
 * rectangle. While active, paintYourself picks the frame from the wall clock, advancing one frame
 * every 80 ms through nine frames. While inactive it draws nothing. It schedules no repaints of
 * its own, so callers must keep invalidating to animate it. cleanUp() drops the bitmap, after
 * which painting and height queries have nothing to read.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;

public class LoadingIcon {
    
    public static final long MILLIS_PER_FRAME = 80;
    private Bitmap animationIcon;
    /**
     * Frame width scaled by the GUI size multiplier and rounded to the nearest pixel: for example,
     * 28 × 1.5 = 42.
     */
    private static final int FRAME_WIDTH = (int)(28 * GuiSettings.SIZE_MULTIPLICATOR + 0.5);
    private Rect sourceRect;
    private Rect destinationRect = new Rect();
    private int frames;
    
    private boolean active;

    public LoadingIcon(Context c) {
        if (c == null) {
            c = ValtevoApplication.getAppContext();
        }
        // The resource must be a BitmapDrawable, or the cast fails.
        animationIcon = ((BitmapDrawable)(c.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_load_animation")))).getBitmap();
        active = false;
        this.frames = 9;
    }

    public void setActive(boolean nuValue) {
        this.active = nuValue;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    public void paintYourself(Canvas g, Rect area) {
        if (sourceRect == null) {
            sourceRect = new Rect(0, 0, FRAME_WIDTH, animationIcon.getHeight());
        }

        destinationRect.left = area.left + (area.width() - FRAME_WIDTH) / 2;
        destinationRect.top = area.top + (area.height() - animationIcon.getHeight()) / 2;

        destinationRect.right = destinationRect.left + FRAME_WIDTH;
        destinationRect.bottom = destinationRect.top + animationIcon.getHeight();

        if (active) {
            // Frame index from the clock: at 1000 ms, 1000 / 80 = 12, and 12 % 9 = 3.
            final int currentFrame = (int) ((System.currentTimeMillis() / MILLIS_PER_FRAME) % frames);
            // Frames sit FRAME_WIDTH + 3 pixels apart after a 3 pixel offset. With a width of 28,
            // frame 3 starts at 3 × 31 + 3 = 96, and the source is one pixel wider than the
            // destination.
            sourceRect.left = currentFrame * (FRAME_WIDTH + 3) + 1 + 2;
            sourceRect.right = sourceRect.left + FRAME_WIDTH + 1;
            g.drawBitmap(animationIcon, sourceRect, destinationRect, null);
        }
    }
    
    public int getMinHeight() {
        return animationIcon.getHeight();
    }
    
    public void cleanUp() {
        animationIcon = null;
    }

    public int getWidth() {
        return FRAME_WIDTH;
    }
    
}
