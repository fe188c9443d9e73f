/*
 * Fills the header space beside the page tabs with the unselected look of
 * SocialLocationPageHeader: the translucent dark fill and the sl_pageheader_back image at
 * UNSELECTED_ALPHA, with no text or separators. paint clips to the offset bounds before drawing,
 * and setBounds keeps the filler at least as tall as the image.
 */
package com.valtevo.me.client_modules.android.social_location.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.ADrawable;

public class SocialLocationPageHeaderFiller extends ADrawable {

    private Rect tmp = new Rect();

    private Drawable pageHeaderBackDrawable;

    public SocialLocationPageHeaderFiller(Context c) {
        pageHeaderBackDrawable = ResourceTranslator.getDrawable(c, "sl_pageheader_back");
        pageHeaderBackDrawable.setAlpha(SocialLocationPageHeader.UNSELECTED_ALPHA);
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        c.save(Canvas.CLIP_SAVE_FLAG);
        tmp.set(bounds);
        tmp.offset(xOffset, yOffset);
        c.clipRect(tmp);
        c.drawColor(SocialLocationPageHeader.BLACK_BACKGROUND_COLOR);
        // The image spans the whole canvas width, and the clip set above keeps it inside this
        // filler.
        pageHeaderBackDrawable.setBounds(0, yOffset, c.getWidth(), bounds.height() + yOffset);
        pageHeaderBackDrawable.setAlpha(SocialLocationPageHeader.UNSELECTED_ALPHA);
        pageHeaderBackDrawable.draw(c);
        c.restore();
        return false;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // As in the page header, bottom becomes max(top+bottom, top+intrinsic height); for
        // example, top 0, bottom 10 and image height 30 give 30.
        super.setBounds(left, top, right, Math.max(top + bottom, pageHeaderBackDrawable.getIntrinsicHeight() + top));
    }

    @Override
    public void cleanUp() {
        pageHeaderBackDrawable = null;
        super.cleanUp();
    }
}
