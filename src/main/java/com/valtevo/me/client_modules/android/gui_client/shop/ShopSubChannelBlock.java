/*
 * Draws one sub-channel row: the channel icon at the left, centred vertically, and to its right
 * the sub-channel name near the top and the publisher near the bottom. Row height, the gap between
 * icon and text, and both text paints are static fields shared by every instance. The first
 * constructor call loads them from dimension resources. Each block reports that fixed height as
 * its content height and is selectable.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.shop.IShopSubChannel;

public class ShopSubChannelBlock extends AFrameRenderBlock {
    /**
     * Also serves as the "statics loaded" flag. It stays -1 until initStatics runs, so only the
     * first instance does the resource lookups.
     */
    private static int height = -1;
    private static int paddingPicText = -1;

    private static Paint titlePaint;
    private static Paint providerPaint;

    private final IShopSubChannel subChannel;

    public ShopSubChannelBlock(Context context, IShopSubChannel subchannel) {
        this.subChannel = subchannel;
        if(height < 0)
            initStatics(context);
        setSelectable(true);
    }

    private void initStatics(Context context) {
        height = context.getResources().getDimensionPixelSize(
                        ResourceTranslator.getDimensionsId("shopdetail_subchannel_rowheight"));
        paddingPicText = context.getResources().getDimensionPixelSize(
                        ResourceTranslator.getDimensionsId("shoplist_titlepadding_left"));
        titlePaint = new Paint();
        titlePaint.setColor(PluginColors.shopdetails_SubChannelTitle);
        titlePaint.setTextSize(context.getResources().getDimensionPixelSize(
                                ResourceTranslator.getDimensionsId("shoplist_title_font_height")));
        providerPaint = new Paint();
        providerPaint.setColor(PluginColors.shopdetails_SubChannelProvider);
        providerPaint.setTextSize(context.getResources().getDimensionPixelSize(
                                    ResourceTranslator.getDimensionsId("shoplist_provider_font_height")));
    }

    @Override
    protected int getContentHeight() {
        return height;
    }

    @Override
    protected boolean paintContent(Canvas c, int xpos, int ypos, int width, boolean quickMode) {
        // The paints are static, so this anti-alias setting carries over to every block drawn
        // afterwards until it is set again.
        titlePaint.setAntiAlias(!quickMode);
        providerPaint.setAntiAlias(!quickMode);
        ILoadedPicture picture =
                PushPluginController.instance().getPictureController().getPicture(subChannel.getIconUrl());
        // The loaded picture is cast to a Bitmap. The vertical offset centres it in the row: with
        // a row height of 80 and an icon 48 high, the icon's top lands at ypos + 16.
        Bitmap bmp = ((Bitmap) picture.picture());
        c.drawBitmap(bmp,
                xpos,
                (height - bmp.getHeight()) / 2 + ypos,
                null);
        // The text column starts after the icon's actual width plus the padding, so wider icons
        // push the text further right.
        int txtXPos = bmp.getWidth() + xpos + paddingPicText;
        // Putting the baseline at ypos plus the text size keeps the title just inside the top edge
        // of the row.
        c.drawText(subChannel.getName(), txtXPos, ypos + titlePaint.getTextSize(), titlePaint);
        c.drawText(subChannel.getPublisher(),
                    txtXPos,
                    height + ypos - providerPaint.getTextSize() + providerPaint.descent(),
                    providerPaint);
        return false;
    }
}
