/*
 * Fills its bounds, shifted by the given offsets, with a solid backpane color, then draws three
 * gradient strips along the left, right and bottom edges that fade from a translucent shadow color
 * to fully transparent toward the inside. The paint and gradients are built once in the
 * constructor; each paint call only moves the gradients to the current bounds and draws them.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public class ShadowedBackground extends ADrawable {

    private Paint paint = new Paint();

    private Drawable leftDrawable;

    private Drawable rightDrawable;

    private Drawable bottomDrawable;

    public ShadowedBackground() {

        paint.setColor(PluginColors.backpane);

        paint.setStyle(Paint.Style.FILL);

        int c = PluginColors.shadowColorLight;

        // Both stops share the shadow color's RGB; the first has alpha 50 out of 255 and the
        // second alpha 0, so each strip fades out along its orientation.
        int[] colors = new int[]{Color.argb(50, Color.red(c), Color.green(c), Color.blue(c)),
                Color.argb(0, Color.red(c), Color.green(c), Color.blue(c))};

        this.leftDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        this.rightDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);

        this.bottomDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {

        if (this.paint != null) {

            c.drawRect(bounds.left + xOffset, bounds.top + yOffset, bounds.right + xOffset, bounds.bottom
                            + yOffset,
                    this.paint);

            // Each strip is SHADOW_WIDTH_DEEP wide and lies inside the filled rectangle, so it
            // must be drawn after the fill to stay visible; the bottom strip overlaps the side
            // strips in the two lower corners.
            this.leftDrawable.setBounds(bounds.left + xOffset, bounds.top + yOffset, bounds.left + xOffset + PluginLayout.SHADOW_WIDTH_DEEP,
                    bounds.bottom + yOffset);

            this.leftDrawable.draw(c);

            this.rightDrawable
                    .setBounds(bounds.right + xOffset - PluginLayout.SHADOW_WIDTH_DEEP, bounds.top + yOffset, bounds.right + xOffset, bounds.bottom
                            + yOffset);

            this.rightDrawable.draw(c);

            this.bottomDrawable.setBounds(bounds.left + xOffset, bounds.bottom + yOffset - PluginLayout.SHADOW_WIDTH_DEEP, bounds.right + xOffset,
                    bounds.bottom + yOffset);

            this.bottomDrawable.draw(c);
        }

        return false;
    }
}
