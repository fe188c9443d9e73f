/*
 * Scroll page that lists a channel's sub-channels under a headline text block. The constructor
 * registers the page as a job listener on the channel and builds the blocks once. cleanUp removes
 * that listener. Both job callbacks are empty, so the list is not rebuilt after construction. The
 * page refuses every dragable.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.AContentScrollPage;
import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.TextFrameRenderBlock;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopSubChannel;

public class ShopSubchannelPage extends AContentScrollPage implements IShopJobListener {
    private final IShopChannel channel;
    private final Context context;

    public ShopSubchannelPage(Context c, IShopChannel channel) {
        this.context = c;
        this.channel = channel;
        channel.addJobListener(this);
        rebuildContentBlocks();
    }

    private void rebuildContentBlocks() {
        IShopSubChannel[] subChannels = channel.getSubChannels();
        // The array is one slot longer than the sub-channel list. Slot 0 holds the headline and
        // sub-channel i goes into slot i + 1. With zero sub-channels, only the headline is shown.
        AFrameRenderBlock[] nuBlocks = new AFrameRenderBlock[subChannels.length + 1];
        TextFrameRenderBlock headlineBlock = new TextFrameRenderBlock(context,
                                        ResourceTranslator.getString(context, "contains_as_sub_channels"));
        nuBlocks[0] = headlineBlock;
        for(int i = 0, l = subChannels.length; i < l; ++i)
            nuBlocks[i + 1] = new ShopSubChannelBlock(context, subChannels[i]);
        replaceContentBlocks(nuBlocks);
    }

    @Override
    public void cleanUp() {
        // Unregistering before super.cleanUp stops the channel from holding and calling back into
        // a discarded page.
        channel.removeJobListener(this);
        super.cleanUp();
    }

    @Override
    public boolean acceptsDragable(FlipView.IDragable inQuestion) {
        return false;
    }

    @Override
    public void handleContentChanged(IShopJob changedJob) {
    }

    @Override
    public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus) {
    }

    @Override
    public void handleDragableEntered(FlipView.IDragable entered, int pixelX, int pixelY) {
    }
}
