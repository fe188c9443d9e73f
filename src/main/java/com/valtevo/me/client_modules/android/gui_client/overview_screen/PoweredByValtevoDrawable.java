/*
 * Draws a footer strip along the bottom edge of its bounds. The strip is a vertical gradient band
 * (background, then inset colour, then background) as tall as the branding image, with that image
 * centred horizontally on top of it. setBounds works out both rectangles once, relative to the
 * bounds, and paint shifts them by the offsets it is given on each call. cleanUp drops both
 * drawables, so paint must not be called after it.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.ADrawable;

public class PoweredByValtevoDrawable extends ADrawable {
    private Paint paint = new Paint();

    private Rect poweredBackRect = new Rect();

    private Drawable poweredBack;

    private Rect poweredByRect = new Rect();

    private Drawable poweredBy;

    public PoweredByValtevoDrawable(final Context context) {
        super();
        paint.setColor(PluginColors.background);
        paint.setStyle(Paint.Style.FILL);

        int[] colors = {
            PluginColors.background, PluginColors.powered_by_inset, PluginColors.background
        };
        poweredBack = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        poweredBy = ResourceTranslator.getDrawable(context, "aq_powered_by_valtevo");
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // The band's height is the branding image's intrinsic height, pinned to the bottom; with
        // bottom 800 and a 40 px image the band spans 760 to 800.
        poweredBackRect.set(left, bottom - poweredBy.getIntrinsicHeight(), right, bottom);

        // Centres the image in the span from 0 to right, for example right 480 and image width 200
        // give x = 140.
        int x = (right - poweredBy.getIntrinsicWidth()) / 2;
        int y = poweredBackRect.top;
        poweredByRect.set(x, y, x + poweredBy.getIntrinsicWidth(), bottom);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        // The rectangles are stored without offsets, so every paint re-applies the current offsets
        // to the drawables before drawing.
        poweredBack.setBounds(poweredBackRect.left + xOffset, poweredBackRect.top + yOffset,
            poweredBackRect.right + xOffset, poweredBackRect.bottom + yOffset);
        poweredBack.draw(c);
        poweredBy.setBounds(poweredByRect.left + xOffset, poweredByRect.top + yOffset,
            poweredByRect.right + xOffset, poweredByRect.bottom + yOffset);
        poweredBy.draw(c);
        return false;
    }

    @Override
    public void cleanUp() {
        this.poweredBack = null;
        this.poweredBy = null;
        super.cleanUp();
    }
}
