/*
 * Draws one page tab of the flip header. It lays a translucent dark fill, then the
 * sl_pageheader_back image at UNSELECTED_ALPHA, then a second pass of that image faded in by the
 * selection fraction. Then come one-pixel separators on both edges and text whose colour blends
 * toward the selected header colour. setBounds and getHeight keep the tab at least as tall as the
 * background image.
 */
package com.valtevo.me.client_modules.android.social_location.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.TextHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.tools.Utilities;

public class SocialLocationPageHeader extends TextHeader {

    public static final int UNSELECTED_ALPHA = 100;
    public static final int BLACK_BACKGROUND_COLOR = Color.argb(128, 25, 41, 51);

    private int separatorColorLit = Color.argb(180, 150, 150, 150);
    private int separatorColorDark = Color.argb(180, 30, 30, 30);
    private Paint separatorPaint = new Paint();
    private Rect tmp = new Rect();

    private Drawable pageHeaderBackDrawable;

    public SocialLocationPageHeader(Context c, String text) {
        super(c, text);
        pageHeaderBackDrawable = ResourceTranslator.getDrawable(c, "sl_pageheader_back");
        pageHeaderBackDrawable.setAlpha(UNSELECTED_ALPHA);
        separatorPaint.setStrokeWidth(1.3f);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, float selectionPercentage) {
        // Returns false without drawing when there is no text view; every other path also returns
        // false.
        if (textView == null) {
            return false;
        }
        int cWidth = c.getWidth();
        int height = bounds.height();
        tmp.set(bounds);
        tmp.offset(xOffset, yOffset);
        // Clips to the tab's offset bounds so the full-canvas fill and the canvas-wide background
        // image show only within this tab.
        c.save(Canvas.CLIP_SAVE_FLAG);
        c.clipRect(tmp);
        c.drawColor(BLACK_BACKGROUND_COLOR);
        pageHeaderBackDrawable.setBounds(0, yOffset, cWidth, yOffset + height);
        pageHeaderBackDrawable.setAlpha(UNSELECTED_ALPHA);
        pageHeaderBackDrawable.draw(c);

        if (selectionPercentage > 0) {
            // For example, a selection of 0.5 gives alpha 127, a half-opaque second pass over the
            // base pass.
            int alpha = (int) (255f * selectionPercentage);

            pageHeaderBackDrawable.setAlpha(alpha);
            pageHeaderBackDrawable.draw(c);

            textPaint.setColor(Utilities.blend(PluginColors.maindeck_Header,
                    PluginColors.maindeck_HeaderSelected, selectionPercentage));
        } else {
            textPaint.setColor(PluginColors.maindeck_Header);
        }

        // Separators sit one pixel inside the left and right edges, and getRimColor picks the lit
        // or dark colour for each x.
        int x = xOffset + 1;
        separatorPaint.setColor(Utilities.getRimColor(c, x, separatorColorLit, separatorColorDark, true));
        c.drawLine(x, 0, x, height, separatorPaint);

        x = bounds.width() + xOffset - 1;
        separatorPaint.setColor(Utilities.getRimColor(c, x, separatorColorLit, separatorColorDark, false));
        c.drawLine(x, 0, x, height, separatorPaint);
        textView.paintVerticallyCentered(c, textPaint, xOffset, yOffset + 2, height, true);
        // The selected text uses the same colour as the normal text, faded in with the selection.
        textPaintSelected.setColor(textPaint.getColor());
        // For example, text alpha 255 with selection 0.4 gives 102, so the selected text fades in
        // over the plain text.
        textPaintSelected.setAlpha((int) (textPaint.getAlpha() * selectionPercentage));
        textViewSelected.paintVerticallyCentered(c, textPaintSelected, xOffset, yOffset + 2, height, true);
        c.restore();
        return false;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The bottom argument becomes top+bottom, raised to at least top plus the image's
        // intrinsic height. For example, top 10, bottom 20 and image height 40 give max(30, 50) =
        // 50.
        super.setBounds(left, top, right, Math.max(top + bottom, pageHeaderBackDrawable.getIntrinsicHeight() + top));
    }

    @Override
    public int getHeight() {
        return pageHeaderBackDrawable.getIntrinsicHeight();
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
        pageHeaderBackDrawable = null;
    }
}
