package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.android.widgets.LoadingIcon;

/**
 * Render block showing an active loading icon.
 */
public class ShopLoadingBlock extends AFrameRenderBlock {

    private static final byte PADDING = 3;
    private LoadingIcon loadingIcon;
    private Rect iconRect = new Rect();

    public ShopLoadingBlock(Context context) {
        loadingIcon = new LoadingIcon(context);
        loadingIcon.setActive(true);
    }

    public void cleanUp() {
        super.cleanUp();
        if (loadingIcon != null)
            loadingIcon.cleanUp();
        loadingIcon = null;
    }

    @Override
    protected int getContentHeight() {
        // PADDING is added above and below the icon, so a minimum icon height of 20 gives 26.
        return loadingIcon.getMinHeight() + 2 * PADDING;
    }

    @Override
    protected boolean paintContent(Canvas c, int x, int y, int w, boolean editMode) {
        iconRect.left = x;
        iconRect.top = y + PADDING;
        iconRect.right = x + w;
        // The rect spans the full width, from y + 3 to y + 23 for a 20 high icon. The top and
        // bottom padding are left out of it.
        iconRect.bottom = getContentHeight() + y - PADDING;

        loadingIcon.paintYourself(c, iconRect);

        return true;
    }

}
