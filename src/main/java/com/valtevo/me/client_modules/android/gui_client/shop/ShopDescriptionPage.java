/*
 * A scrolling page that shows a channel's description text. A rate block is placed above it when
 * the user is subscribed, and only a loading block is shown while the description is null or
 * empty. The page registers as a job listener on the channel when it is built. On each content
 * change it refreshes the description and the rate block from the channel's local comment, then
 * rebuilds the block list. cleanUp unregisters the listener and releases the blocks, so owners
 * must call it before dropping the page.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.content.Context;

import com.valtevo.me.client_modules.android.widgets.AContentScrollPage;
import com.valtevo.me.client_modules.android.widgets.AFrameRenderBlock;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.TextFrameRenderBlock;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;

import java.util.ArrayList;

public class ShopDescriptionPage extends AContentScrollPage implements IShopJobListener
{
    private TextFrameRenderBlock descriptionBlock;
    private ShopRateBlock        rateBlock;
    private ShopLoadingBlock     loadingBlock;
    private IShopChannel channel;

    public ShopDescriptionPage(Context c, IShopChannel channel, ARenderBlock.IBlockClickListener rateListener)
    {
        this.channel = channel;
        initBlocks(c, rateListener);
        channel.addJobListener(this);
    }

    private void initBlocks(Context c, ARenderBlock.IBlockClickListener rateListener)
    {
        loadingBlock = new ShopLoadingBlock(c);
        descriptionBlock = new TextFrameRenderBlock(c, channel.getDescription());
        rateBlock = new ShopRateBlock(c);
        rateBlock.setClickListener(rateListener);
        // The rate block is filled only for a subscribed channel that has a local comment.
        // Otherwise it keeps the block's own defaults.
        if (channel.isCurrentlySubscribed() && channel.getLocalComment() != null)
        {
            rateBlock.setRating(channel.getLocalComment().getRating());
            rateBlock.setComment(channel.getLocalComment().getComment());
        }
        resetBlockList();
    }

    private void resetBlockList()
    {
        // A null or empty description counts as not loaded yet, so only the loading block is
        // shown.
        if (channel.getDescription() != null && !channel.getDescription().equals(""))
        {
            ArrayList<AFrameRenderBlock> blocks = new ArrayList<AFrameRenderBlock>(2);
            // Adding the rate block first places it above the description.
            if (channel.isCurrentlySubscribed())
                blocks.add(rateBlock);

            blocks.add(descriptionBlock);
            AFrameRenderBlock[] blockArray = new AFrameRenderBlock[blocks.size()];
            // Copies the list into the array in the same order. Walking backwards does not change
            // the result.
            for (int i = blockArray.length - 1; i >= 0; i--)
                blockArray[i] = blocks.get(i);

            replaceContentBlocks(blockArray);
        }
        else
            replaceContentBlocks(new AFrameRenderBlock[]{loadingBlock});
    }

    @Override public boolean acceptsDragable(FlipView.IDragable inQuestion)
    {
        return false;
    }

    @Override public void handleDragableEntered(FlipView.IDragable entered, int pixelX, int pixelY)
    {
    }

    @Override public void handleContentChanged(IShopJob changedJob)
    {
        descriptionBlock.setText(channel.getDescription());
        // Unlike initBlocks, this path ignores subscription. Without a local comment, the rating
        // resets to -1 and the comment to empty.
        if (channel.getLocalComment() != null)
        {
            rateBlock.setRating(channel.getLocalComment().getRating());
            rateBlock.setComment(channel.getLocalComment().getComment());
        }
        else
        {
            rateBlock.setRating((byte) -1);
            rateBlock.setComment("");
        }
        // The rebuild lets a newly arrived description or a change in subscription replace the
        // loading block or add and remove the rate block.
        resetBlockList();
    }

    @Override public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus)
    {
    }

    @Override public void cleanUp()
    {
        super.cleanUp();
        // The page stops listening before the blocks are nulled. A later content callback would
        // otherwise reach null fields.
        channel.removeJobListener(this);
        descriptionBlock.cleanUp();
        descriptionBlock = null;
        rateBlock.cleanUp();
        rateBlock = null;
        loadingBlock.cleanUp();
        loadingBlock = null;
        container = null;
        channel = null;
    }
}
