/*
 * Paints a panel background: a filled content rectangle with a separator drawable at the top and
 * bottom, each followed inward by a gradient from the rim colour to the panel colour. The
 * drawables and paint are static and are loaded by the first instance, so every instance shares
 * them, including their alpha and bounds. paint() applies the requested alpha to all five shared
 * objects only when it differs from the last value applied. Positions come from this drawable's
 * bounds, offset by x and y.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class HorizontalFlowBackground extends ADrawable {

    private static Paint backgroundContent = null;
    private static Drawable topSeparator;
    private static Drawable bottomSeparator;
    private static GradientDrawable topGradient;
    private static GradientDrawable bottomGradient;
    private static Rect tempClipRect = new Rect();

    /**
     * NaN never equals any float, so the first paint always applies the alpha.
     */
    private static float lastAlpha = Float.NaN;

    public HorizontalFlowBackground(Context c) {
        initGraphics(c);
    }

    private static void initGraphics(Context c) {
        // Only topSeparator is checked. The first instance's Context loads every shared resource,
        // and Contexts passed later are ignored.
        if (topSeparator == null) {
            topSeparator = c.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_event_separator_top"));
            bottomSeparator = c.getApplicationContext().getResources().getDrawable(ResourceTranslator.getDrawableId("aq_event_separator_bottom"));
            final int[] colors = {PluginColors.detailpage_ContentPanelRim, PluginColors.detailpage_ContentPanel};
            topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            bottomGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
            backgroundContent = new Paint();
            backgroundContent.setAntiAlias(false);
            backgroundContent.setColor(PluginColors.detailpage_ContentPanel);
            backgroundContent.setStyle(Paint.Style.FILL);
        }
    }

    private static void setAlpha(float scaledAlpha) {
        // Maps 0..1 to 0..255 by truncation: for example, 0.5 gives 127.
        final int alpha = (int) (0xFF * scaledAlpha);
        topSeparator.setAlpha(alpha);
        topGradient.setAlpha(alpha);
        bottomSeparator.setAlpha(alpha);
        bottomGradient.setAlpha(alpha);
        backgroundContent.setAlpha(alpha);
        lastAlpha = scaledAlpha;
    }

    @Override
    public boolean paint(Canvas g, int x, int y, boolean focus) {
        // Full opacity when no alpha is given.
        return paint(g, x, y, focus, 1);
    }

    public boolean paint(Canvas g, int x, int y, boolean focus, float alpha) {

        if (alpha != lastAlpha) {
            setAlpha(alpha);
        }
        g.getClipBounds(tempClipRect);
        final int rightBorder = x + bounds.right;
        final int topOffsetFlow = y + bounds.top;
        // The content fill spans the area between the two separators, and the gradients are drawn
        // over its edges afterwards.
        final int topOffsetGradient = topOffsetFlow + topSeparator.getIntrinsicHeight();
        final int bottomOffsetGradient = y + bounds.bottom - bottomSeparator.getIntrinsicHeight();
        g.drawRect(x, topOffsetGradient, rightBorder, bottomOffsetGradient, backgroundContent);

        // The top gradient extends DETAILSCREEN_GRADIENT_WIDTH pixels below the top separator. The
        // bottom gradient mirrors it above the bottom separator.
        int bottom = topOffsetGradient + PluginLayout.DETAILSCREEN_GRADIENT_WIDTH;
        topSeparator.setBounds(x, topOffsetFlow, rightBorder, topOffsetGradient);
        topSeparator.draw(g);
        topGradient.setBounds(x, topOffsetGradient, rightBorder, bottom);
        topGradient.draw(g);

        bottom = bottomOffsetGradient - PluginLayout.DETAILSCREEN_GRADIENT_WIDTH;
        bottomSeparator.setBounds(x, bottomOffsetGradient, rightBorder, y + bounds.bottom);
        bottomSeparator.draw(g);
        bottomGradient.setBounds(x, bottom, rightBorder, bottomOffsetGradient);
        bottomGradient.draw(g);
        return false;
    }

    @Override
    public void cleanUp() {
    }

}
