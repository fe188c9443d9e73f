/*
 * An activity that shows one shop channel, named by a long id in the launching intent. It fills a
 * header (icon, name, publisher, star rating), a flip view of pages (description, plus
 * sub-channels when there are any), and a row to subscribe, buy or unsubscribe. onResume looks up
 * the channel, registers for its job callbacks, fills every part and then asks the shop controller
 * for an update. onPause unregisters from the channel and from its icon picture. Job callbacks
 * refresh the header on the UI thread and add the sub-channel page once sub-channels appear. The
 * rate dialog is prepared from the channel's local comment and, when closed with OK, sends rating
 * and comment to the shop controller.
 */
package com.valtevo.me.client_modules.android.gui_client.shop;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.widgets.ARenderBlock;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.HorizontalFlowBackground;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;

import java.util.ArrayList;

public class ShopDetailScreen extends ValtevoActivity implements IPictureChangedListener, IShopJobListener
{
    public static final String EXTRA_KEY_CHANNEL_ID = "chanID";
    /**
     * The id passed to showDialog. createDialog and onPrepareDialog both branch on it.
     */
    protected static final int DIALOG_ID_RATE       = 0x264;
    private FlipView     flipView;
    private IShopChannel channel;
    /**
     * Records whether the sub-channel page exists, so handleContentChanged adds it at most once.
     */
    private boolean subChannelsPageAdded = false;

    @Override protected void doOnCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_shop_detail"));
        flipView = new FlipView(this);
        FrameLayout flipspacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        flipspacer.addView(flipView);
        flipView.setPageIndicatorBackGradient(PluginColors.shopdetails_PageIndicatorGradient);
        flipView.setBackground(new HorizontalFlowBackground(this));
        flipView.showHeader(false);
        flipView.setPagIndicatorColors(PluginColors.shopdetails_PageIndicatorActive, PluginColors.shopdetails_PageIndicatorInactive);
        findViewById(ResourceTranslator.getWidgetId("shop_detail_head")).setBackgroundColor(PluginColors.shop_Background);
        findViewById(ResourceTranslator.getWidgetId("shop_subscribe_row")).setBackgroundColor(PluginColors.shop_Background);

        ((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_title"))).setTextColor(PluginColors.shoplist_Title);
        ((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_provider"))).setTextColor(PluginColors.shoplist_Provider);
        View unSubscribeButton = findViewById(ResourceTranslator.getWidgetId("shop_un_subscribe_button"));
        unSubscribeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View arg0)
            {
                unSubscribeChannel();
            }
        });
    }

    @Override protected void postOnCreate(Bundle savedInstanceState)
    {
        super.postOnCreate(savedInstanceState);
        header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
    }

    @Override protected void onResume()
    {
        super.onResume();
        IShopController sc = PushPluginController.instance().getShopController();

        // The intent must carry extras. An id the shop controller does not know yields a null
        // channel, which is handled below.
        channel = sc.getShopChannelToID(getIntent().getExtras().getLong(EXTRA_KEY_CHANNEL_ID));
        PushPluginController.instance().getAnalyticsReporter().reportShopChannelView(channel);
        if (channel == null)
        {
            Logger.log("[ShopDetailScreen] Was opened for channel with unknown ID: " + getIntent().getExtras().getLong(EXTRA_KEY_CHANNEL_ID), "er");
            closeMe();
        }
        else
        {
            header.showTitle(channel.getName());

            channel.addJobListener(this);
            // Passing the current state as both old and new makes the header's loading indicator
            // match the channel before any callback arrives.
            handleLoadingStatusChanged(channel, channel.getLoadingState(), channel.getLoadingState());
            repopulateHead();
            repopulatePages();
            repopulateSubscribeRow();
            // Requested once the pages listen, so the answer updates them instead of racing
            // their construction.
            sc.requestUpdate(channel);
        }
    }

    private void repopulateHead()
    {
        // While the icon is still loading, the screen listens for it, and pictureChanged later
        // swaps in the loaded bitmap. Until then, whatever picture() currently returns is shown.
        ILoadedPicture pic = PushPluginController.instance().getPictureController().getPicture(channel.getIconUrl());
        if (!pic.hasFinishedLoading())
            pic.addPictureChangedListener(this);

        ((ImageView) findViewById(ResourceTranslator.getWidgetId("shop_detail_icon"))).setImageBitmap((Bitmap) pic.picture());
        ((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_title"))).setText(channel.getName());
        if (channel.getPublisher() != null)
            ((TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_provider"))).setText(channel.getPublisher());

        int rating = channel.getRating();
        int ratingCount = channel.getRatingCount();
        // The rating is read as half-star units from 0 to 10. Stars appear only when it is in that
        // range and at least one rating exists.
        if (rating >= 0 && rating <= 10 && ratingCount > 0)
        {
            for (int i = 0; i < 5; i++)
            {
                View currentStar = findViewById(ResourceTranslator.getWidgetId("star" + i));
                // Star i is full when 2(i+1) fits under the rating and half when 2i+1 does. For a
                // rating of 7, stars 0 to 2 are full, star 3 is half and star 4 is empty.
                if ((i + 1) * 2 <= rating)
                    currentStar.setBackgroundResource(ResourceTranslator.getDrawableId("aq_ratingstar_full"));
                else if (i * 2 + 1 <= rating)
                    currentStar.setBackgroundResource(ResourceTranslator.getDrawableId("aq_ratingstar_half"));
                else
                    currentStar.setBackgroundResource(ResourceTranslator.getDrawableId("aq_ratingstar_empty"));
            }

            findViewById(ResourceTranslator.getWidgetId("shop_detail_rating")).setVisibility(View.VISIBLE);
            TextView rateCount = (TextView) findViewById(ResourceTranslator.getWidgetId("shop_detail_rating_count"));
            // Shows the count in parentheses followed by the translated word.
            rateCount.setText("(" + ratingCount + " " + ResourceTranslator.getString(this, "ratings") + ")");
            rateCount.setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(ResourceTranslator.getWidgetId("shop_detail_rating")).setVisibility(View.GONE);
            findViewById(ResourceTranslator.getWidgetId("shop_detail_rating_count")).setVisibility(View.GONE);
        }
    }

    private void repopulatePages()
    {
        // Old pages are cleaned up before removal so they unregister from the channel. onResume
        // rebuilds the pages on every resume.
        ArrayList<FlipView.IFlipPage> pages = flipView.getPages();
        for (FlipView.IFlipPage page : pages)
            page.cleanUp();
        flipView.removeAllPages();

        // Clicking the description page's rate block opens the rate dialog.
        ShopDescriptionPage nuDescriptionPage = new ShopDescriptionPage(this, channel, new ARenderBlock.IBlockClickListener()
        {
            @Override public void handleClick(ARenderBlock clickedBlock)
            {
                showDialog(DIALOG_ID_RATE);
            }

            @Override public void handleTouchDown(ARenderBlock contentBlockRenderer)
            {
            }

            @Override public void handleTouchUp(ARenderBlock contentBlockRenderer)
            {
            }
        });
        nuDescriptionPage.setBackgroundColor(PluginColors.detailpage_ContentPanelRim);
        flipView.addPage(nuDescriptionPage);

        // The sub-channel page is added only when sub-channels exist. If they arrive later,
        // handleContentChanged inserts the page.
        if (channel.getSubChannels().length > 0)
        {
            subChannelsPageAdded = true;
            ShopSubchannelPage nuSubChannelPage = new ShopSubchannelPage(this, channel);
            nuSubChannelPage.setBackgroundColor(PluginColors.detailpage_ContentPanelRim);
            flipView.addPage(nuSubChannelPage);
        }
        else
            subChannelsPageAdded = false;
    }

    @Override protected Dialog createDialog(int id)
    {
        Dialog dialog;
        if (id == DIALOG_ID_RATE)
        {
            dialog = new RateCommentDialog(this);
            // The dismiss listener runs after both OK and cancel, because cancel also dismisses.
            // ratingDialogDismissed therefore filters on the result.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override public void onDismiss(DialogInterface dialog)
                {
                    ratingDialogDismissed((RateCommentDialog) dialog);
                }
            });
        }
        else
            dialog = super.createDialog(id);

        return dialog;
    }

    protected void ratingDialogDismissed(RateCommentDialog dialog)
    {
        // Only an OK result sends the rating. Rating and comment are read from the dialog as they
        // stand at dismissal.
        if (dialog.getDialogResult() == RateCommentDialog.DIALOG_RESULT_OK)
        {
            IShopController sc = PushPluginController.instance().getShopController();
            sc.rateChannel(channel, dialog.getRating(), dialog.getCommentText());
        }
    }

    /**
     * Runs before every showing, so the dialog always starts from the channel's current local
     * comment, or from no rating and an empty comment.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == DIALOG_ID_RATE)
        {
            if (channel != null && channel.getLocalComment() != null)
            {
                ((RateCommentDialog) dialog).setRating(channel.getLocalComment().getRating());
                ((RateCommentDialog) dialog).setCommentText(channel.getLocalComment().getComment());
            }
            else
            {
                ((RateCommentDialog) dialog).setRating((byte) -1);
                ((RateCommentDialog) dialog).setCommentText("");
            }
        }
    }

    @Override protected void fillMenu(Menu toEnrich)
    {
    }

    private void repopulateSubscribeRow()
    {
        Button subscribeButton = (Button) findViewById(ResourceTranslator.getWidgetId("shop_un_subscribe_button"));
        TextView priceView = (TextView) findViewById(ResourceTranslator.getWidgetId("shop_price_field"));
        // The row offers an action only for an unsubscribed channel with a nonzero pay state. Pay
        // state 1 shows the free label, 2 shows the already-purchased label, and any other nonzero
        // value shows the price with the buy text.
        byte payState = channel.getPayState();
        if (!channel.isCurrentlySubscribed() && payState != 0)
        {
            if (payState == 1)
            {
                subscribeButton.setText(ResourceTranslator.getString(this, "subscribe_now"));
                priceView.setTextColor(PluginColors.shoplist_Free);
                priceView.setText(ResourceTranslator.getString(this, "free"));
            }
            else if (payState == 2)
            {
                subscribeButton.setText(ResourceTranslator.getString(this, "subscribe_now"));
                priceView.setTextColor(PluginColors.shoplist_AlreadyPaid);
                priceView.setText(ResourceTranslator.getString(this, "already_purchased"));
            }
            else
            {
                subscribeButton.setText(ResourceTranslator.getString(this, "buy_now"));
                priceView.setTextColor(PluginColors.shoplist_Price);
                priceView.setText(channel.getPrice());
            }
        }
        else if (!channel.isCurrentlySubscribed() || !channel.isRemovable())
        {
            findViewById(ResourceTranslator.getWidgetId("shop_subscribe_row")).setVisibility(View.GONE);
            return;
        }
        else
        {
            subscribeButton.setText(ResourceTranslator.getString(this, "unsubscribe_now"));
            priceView.setText("");
        }
        // The row is made visible again each time, since an earlier call may have hidden it.
        findViewById(ResourceTranslator.getWidgetId("shop_subscribe_row")).setVisibility(View.VISIBLE);
    }

    /**
     * The button reflects the subscription. A subscribed channel goes to the unsubscribe-reason
     * screen with the same id extra; otherwise the channel is subscribed. Both paths close this
     * screen.
     */
    protected void unSubscribeChannel()
    {
        IShopController sc = PushPluginController.instance().getShopController();
        if (channel.isCurrentlySubscribed())
        {
            Intent unsubIntent = new Intent(getBaseContext(), ShopUnsubscribeReasonScreen.class);
            unsubIntent.putExtra(EXTRA_KEY_CHANNEL_ID, channel.getID());
            startActivity(unsubIntent);
            closeMe();
        }
        else
        {
            // The post-increment hands this subscription the current add position and advances the
            // shared counter for the next one.
            sc.subscribeToChannel(channel, null, ShopMain.nextAddPosition++);
            closeMe();
        }
    }

    @Override protected void onPause()
    {
        // channel is null after an unknown id, yet onPause still runs. The null check skips
        // unregistering in that case.
        if (channel != null)
        {
            // The icon is looked up by the same URL as in repopulateHead, so this removes the
            // listener added there.
            PushPluginController.instance().getPictureController().getPicture(channel.getIconUrl()).removePictureChangedListener(this);
            channel.removeJobListener(this);
        }
        super.onPause();
    }

    @Override protected void onDestroy()
    {
        // The flip view's cleanUp runs before the activity is torn down.
        flipView.cleanUp();
        super.onDestroy();
    }

    @Override public void pictureChanged(ILoadedPicture picture)
    {
        // A closed screen stops listening; an open one shows the loaded icon.
        if (isFinishing())
            picture.removePictureChangedListener(this);
        else
            flipView.post(new IconResetAgent(picture));
    }

    @Override public void handleContentChanged(IShopJob changedJob)
    {
        // The flag keeps the page from being added twice. Index 1 places it right after the
        // description page.
        if (!subChannelsPageAdded && channel.getSubChannels().length > 0)
        {
            subChannelsPageAdded = true;
            ShopSubchannelPage nuSubChannelPage = new ShopSubchannelPage(this, channel);
            nuSubChannelPage.setBackgroundColor(PluginColors.detailpage_ContentPanelRim);
            flipView.addPageAsynch(nuSubChannelPage, 1);
        }
        // The header views are touched only on the UI thread, whichever thread delivered the
        // callback.
        runOnUiThread(new Runnable()
        {
            @Override public void run()
            {
                repopulateHead();
            }
        });
    }

    @Override public void handleLoadingStatusChanged(IShopJob changedJob, byte oldStatus, byte nuStatus)
    {
        // states 1 and 2 mean the channel is still being loaded
        if (nuStatus != 1 && nuStatus != 2)
            header.showLoadingDone();
        else
            header.showLoading();
    }

    /**
     * A posted task that sets the loaded icon bitmap, so the view change runs on the UI thread
     * that processes the flip view's posts.
     */
    private class IconResetAgent implements Runnable
    {
        private final ILoadedPicture picture;

        public IconResetAgent(ILoadedPicture picture)
        {
            this.picture = picture;
        }

        @Override public void run()
        {
            ((ImageView) findViewById(ResourceTranslator.getWidgetId("shop_detail_icon"))).setImageBitmap((Bitmap) picture.picture());
        }
    }
}
