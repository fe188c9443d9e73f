/*
 * Drives the channel shop end to end. Each test boots the device, opens the shop through the
 * deck's "+" and moves through screens by tapping painted rows and pages or clicking views. It
 * then waits for list contents and checks the backend's request list and log. The lists and pages
 * are painted rather than built from child views, so helpers read private fields through
 * SocialTest.field (rows, button geometry, page text) and turn their coordinates into taps.
 * openShop sets the deck field, which tests later read to check channels arriving on or leaving
 * the deck. Helpers that start a screen return it through device.openStarted.
 */
package com.valtevo.me.client_modules.android;

import static com.valtevo.me.client_modules.android.SocialTest.field;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.MoveButtonView;
import com.valtevo.me.client_modules.android.gui_client.shop.ShopListRow;
import com.valtevo.me.client_modules.android.gui_client.shop.ShopSubchannelPage;
import com.valtevo.me.client_modules.android.gui_client.shop.ShopUnsubscribeReasonScreen;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.DeviceRunner;

/**
 * The channel shop, opened with the main deck's "+", against the backend stand-in. Frames are drawn
 * natively, as on a device: the shop's lists and pages act on what they paint.
 */
@RunWith(DeviceRunner.class)
public class ShopTest {

    private Device device;

    /**
     * Set by openShop; read after returning from the shop to check the deck's channels.
     */
    private OverviewScreen deck;

    @After
    public void quit() {
        device.quit();
    }

    static void tap(View v, float x, float y) {
        // DOWN and UP at the same point, sharing one downTime and 50 ms apart, so the view sees a
        // tap.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static <T extends View> T view(Activity screen, String id) {
        // The generic return is cast to whatever the caller assigns it to, so a wrong type fails
        // with a ClassCastException at the caller.
        return screen.findViewById(ResourceTranslator.getWidgetId(id));
    }

    static String text(Activity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    /** Taps the "+" after the channel buttons of the deck's page in front; the shop opens. */
    <T extends Activity> T openShop() throws Exception {
        deck = (OverviewScreen) device.current();
        device.waitFor("the subscribed channels", 30000, () -> AppStartTest.deck(deck).size() >= 4);
        FlipView pages = (FlipView) ((ViewGroup) view(deck, "content_spacer")).getChildAt(0);
        MoveButtonView page = (MoveButtonView) pages.getPages().get(pages.getCurrentlyCenteredPageIndex());
        // plus is the index of the last button; w and h are the cell pitch, element size plus
        // padding, and columns is page width / w. For example, with 5 buttons, w 100 and width
        // 320, columns is 3 and plus 4 lands in column 1, row 1.
        int plus = ((List<?>) field(page, "buttons")).size() - 1, w = (int) field(field(page, "elementSize"), "width") + (int) field(page, "xPadding");
        int h = (int) field(field(page, "elementSize"), "height") + (int) field(page, "yPadding"), columns = (int) field(page, "width") / w;
        // Taps the middle of that cell; y is offset by the FlipView's page top because the page is
        // painted from there down.
        tap(pages, plus % columns * w + w / 2, pages.getPageTop() + plus / columns * h + h / 2);
        return device.openStarted();
    }

    static List<ShopListRow> rows(Activity screen, String spacer) {
        List<ShopListRow> rows = new ArrayList<>();
        try {
            // Rows that are not ShopListRow are skipped. Reflection failures become an
            // AssertionError, so this static helper can run inside waitFor lambdas without a
            // checked exception.
            for (IDynamicListRow r : ((DynamicListView) field(((ViewGroup) view(screen, spacer)).getChildAt(0), "list")).getRows()) {
                if (r instanceof ShopListRow) rows.add((ShopListRow) r);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return rows;
    }

    static String name(ShopListRow row) {
        IShopJob job = row.getJob();
        // Any job that is not a channel is cast to a list.
        return job instanceof IShopChannel ? ((IShopChannel) job).getName() : ((IShopList) job).getName();
    }

    /** The names on the rows of a shop list, top down. */
    static List<String> names(Activity screen, String spacer) {
        List<String> names = new ArrayList<>();
        for (ShopListRow r : rows(screen, spacer)) names.add(name(r));
        return names;
    }

    /** Taps the row of that name in a shop list and opens the screen it starts. */
    <T extends Activity> T tapRow(Activity screen, String spacer, String name) {
        // A bottom Y above 0 on the first row means the rows have coordinates, so a tap can hit
        // them; only then is the row tapped, 20 px from the left at its vertical middle. Every row
        // with that name gets a tap.
        device.waitFor(name, 20000, () -> names(screen, spacer).contains(name) && rows(screen, spacer).get(0).getBottomY() > 0);
        for (ShopListRow r : rows(screen, spacer)) {
            if (name(r).equals(name)) tap(((ViewGroup) view(screen, spacer)).getChildAt(0), 20, (r.getTopY() + r.getBottomY()) / 2f);
        }
        return device.openStarted();
    }

    <T extends Activity> T click(Activity screen, String id) {
        view(screen, id).performClick();
        return device.openStarted();
    }

    void back(Activity screen) {
        // Sends both key halves and waits until another screen is current.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        device.waitFor("the screen to close", 5000, () -> device.current() != screen);
    }

    static long requests(String part) {
        // Substring count: a trailing "&" in the part, as in "id=40&", keeps it from also matching
        // "id=400".
        return Device.backend().store().requests.stream().filter(r -> r.contains(part)).count();
    }

    /** The text of a block on the detail screen's first page: "descriptionBlock" or "rateBlock" (own comment). */
    static String block(Activity detail, String block) {
        // Reads the private textToPaint of the named block on the first page, turning reflection
        // failures into an AssertionError.
        try {
            FlipView pages = (FlipView) ((ViewGroup) view(detail, "content_spacer")).getChildAt(0);
            return (String) field(field(pages.getPages().get(0), block), "textToPaint");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void shopMainListsFeaturedChannelsCategoriesMyChannelsAndSearchResults() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        // Featured channels must come in exactly this order.
        device.waitFor("the featured channels", 20000,
                () -> names(shop, "shopmain_featured_spacer").equals(List.of("City Events", "Munich Guide", "Nightlife")));

        Activity categories = click(shop, "shopmain_categories");
        device.waitFor("the categories", 20000,
                () -> names(categories, "content_spacer").equals(List.of("Events & Culture", "Food & Nightlife", "All channels")));
        back(categories);
        Activity mine = click(shop, "shopmain_my_subscriptions");
        // containsAll lets "my channels" hold more channels than these four.
        device.waitFor("my channels", 20000, () -> names(mine, "content_spacer").containsAll(List.of("City Events", "Food & Drink", "Munich Guide", "Transit Info")));
        back(mine);
        view(shop, "shopmain_search").performClick();
        ((TextView) view(shop, "search_input")).setText("near");
        Activity found = click(shop, "search_button");
        device.waitFor("the search results", 20000, () -> names(found, "content_spacer").equals(List.of("Food & Drink", "Transit Info")));
        // The search word must stay in the result screen's input.
        assertEquals("near", text(found, "search_input"));
    }

    @Test
    public void previewCodeUnlocksThePreviewChannel() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        // Only onCreateOptionsMenu runs here; the matching item is clicked through RoboMenuItem.
        RoboMenu menu = new RoboMenu(shop);
        shop.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if ("Enter preview code".equals(menu.getItem(i).getTitle().toString())) ((RoboMenuItem) menu.getItem(i)).click();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(434221)).setText("Dana");
        ((EditText) dialog.findViewById(434222)).setText("PREVIEW2027");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success shows as the toast, and the unlock shows in the backend log.
        device.waitFor("the answer", 20000, () -> "Preview code sent".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Device.backend().store().log().contains("preview code PREVIEW2027 unlocked [30]"));

        view(shop, "shopmain_search").performClick();
        ((TextView) view(shop, "search_input")).setText("street art");
        Activity found = click(shop, "search_button");
        device.waitFor("the preview channel", 20000, () -> names(found, "content_spacer").equals(List.of("Preview: Street Art")));
    }

    @Test
    public void categoryListSortsByPopularityOrAgeAndLoadsMorePages() throws Exception {
        device = Device.boot();
        Activity categories = click(openShop(), "shopmain_categories");
        Activity all = tapRow(categories, "content_spacer", "All channels");
        // the stand-in sends at most 5 channels a page (settings.shopPageMax); the 6th comes with the next page
        device.waitFor("the second page", 20000, () -> names(all, "content_spacer").size() == 6);
        assertEquals(List.of("City Events", "Munich Guide", "Food & Drink", "Transit Info", "Nightlife", "City Alerts"), names(all, "content_spacer"));
        // With 5 per page, the 6th channel is fetched at offset 5 with quantity 1, in exactly one
        // request.
        assertEquals(1, requests("list.json?id=103&offset=5&quantity=1&sortng=0&"));
        assertEquals(View.VISIBLE, view(all, "sort_select").getVisibility());

        // Sorting by age reloads the list, and the second page must be asked for once more with
        // sortng=1.
        view(all, "sort_by_age").performClick();
        device.waitFor("the channels by age", 20000, () -> names(all, "content_spacer")
                .equals(List.of("City Alerts", "City Events", "Transit Info", "Food & Drink", "Nightlife", "Munich Guide")));
        assertEquals(1, requests("list.json?id=103&offset=5&quantity=1&sortng=1&"));
    }

    @Test
    public void detailShowsIconPublisherRatingDescriptionAndSubChannels() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        Activity detail = tapRow(shop, "shopmain_featured_spacer", "City Events");
        device.waitFor("the description", 20000, () -> block(detail, "descriptionBlock").equals("Concerts, markets and festivals around you."));
        IShopChannel channel = PushPluginController.instance().getShopController().getShopChannelToID(1);
        // The icon's bitmap must be the very object cached by the picture controller, not merely
        // an equal one.
        assertSame(PushPluginController.instance().getPictureController().getPicture(channel.getIconUrl()).picture(),
                ((android.graphics.drawable.BitmapDrawable) ((ImageView) view(detail, "shop_detail_icon")).getDrawable()).getBitmap());
        assertEquals("City Events", text(detail, "shop_detail_title"));
        assertEquals("Example Brand", text(detail, "shop_detail_provider"));
        assertEquals("(2 ratings)", text(detail, "shop_detail_rating_count"));
        assertEquals(View.VISIBLE, view(detail, "shop_detail_rating").getVisibility());
        assertEquals("Unsubscribe now", text(detail, "shop_un_subscribe_button"));
        back(detail);

        Activity bundle = tapRow(shop, "shopmain_featured_spacer", "Munich Guide");
        FlipView pages = (FlipView) ((ViewGroup) view(bundle, "content_spacer")).getChildAt(0);
        // A bundle channel gets a second page with its sub-channels, whose names come from the
        // shop controller for channel 10.
        device.waitFor("the sub-channel page", 20000, () -> pages.getPages().size() == 2);
        assertTrue(pages.getPages().get(1) instanceof ShopSubchannelPage);
        IShopChannel munich = PushPluginController.instance().getShopController().getShopChannelToID(10);
        assertEquals("Museums", munich.getSubChannels()[0].getName());
        assertEquals("Parks", munich.getSubChannels()[1].getName());
    }

    @Test
    public void subscribedChannelArrivesOnTheMainDeck() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        Activity detail = tapRow(shop, "shopmain_featured_spacer", "Nightlife");
        // Nightlife starts unsubscribed and free. Subscribing must send one request for id 40 and
        // return to the shop; leaving the shop then lets the deck pick the channel up.
        assertEquals("Free", text(detail, "shop_price_field"));
        assertEquals("Subscribe now", text(detail, "shop_un_subscribe_button"));
        view(detail, "shop_un_subscribe_button").performClick();
        device.waitFor("the subscription", 20000, () -> requests("subscribe.json?id=40&") == 1 && device.current() == shop);
        back(shop);
        device.waitFor("the channel on the deck", 30000, () -> AppStartTest.deck(deck).containsKey("Nightlife"));
    }

    @Test
    public void unsubscribeSendsTheReasonAndTheChannelLeavesTheMainDeck() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        Activity mine = click(shop, "shopmain_my_subscriptions");
        Activity detail = tapRow(mine, "content_spacer", "Food & Drink");
        assertEquals("Unsubscribe now", text(detail, "shop_un_subscribe_button"));
        // Unsubscribing goes through the reason screen, and "bad content" must be logged as reason
        // 4 for channel 2.
        Activity reason = click(detail, "shop_un_subscribe_button");
        view(reason, "reason_bad_content").performClick();
        view(reason, "but_ok").performClick();
        device.waitFor("the unsubscription", 20000, () -> Device.backend().store().log().contains("unsubscribed 2, reason 4"));
        // Leaves whatever screen is current after the reason screen, then the shop.
        back(device.current());
        back(shop);
        device.waitFor("the channel to leave the deck", 30000, () -> !AppStartTest.deck(deck).containsKey("Food & Drink"));

        // a reason screen for a channel the shop does not know (as when Android restores it) opens
        back(device.open(new Intent(deck, ShopUnsubscribeReasonScreen.class).putExtra("chanID", 999L)));
    }

    @Test
    public void rateWithACommentReachesTheServerAndShowsOnTheDetail() throws Exception {
        device = Device.boot();
        Activity detail = tapRow(openShop(), "shopmain_featured_spacer", "City Events");
        device.waitFor("the description", 20000, () -> !block(detail, "descriptionBlock").isEmpty());
        // Tapping the page's horizontal middle, 20 px below its top, opens the rating dialog.
        device.run(300);
        FlipView pages = (FlipView) ((ViewGroup) view(detail, "content_spacer")).getChildAt(0);
        tap(pages, pages.getWidth() / 2, pages.getPageTop() + 20);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(ResourceTranslator.getWidgetId("ratedialog_rate_bar"))).setRating(4);
        ((EditText) dialog.findViewById(ResourceTranslator.getWidgetId("rate_dialog_comment_box"))).setText("Great tips");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 4 set on the rating bar shows as 8 in the backend log, followed by the comment.
        device.waitFor("the rating", 20000, () -> Device.backend().store().log().contains("rating of channel 1: 8 Great tips"));
        assertEquals("Great tips", block(detail, "rateBlock"));
    }

    @Test
    public void shopAnswerOfAnExpiredNonceIsRetriedWithAFreshNonce() throws Exception {
        device = Device.boot();
        Activity shop = openShop();
        device.waitFor("the featured channels", 20000, () -> names(shop, "shopmain_featured_spacer").size() == 3);
        // Counted before the nonces expire. The categories request then fails once and is sent
        // again after one new nonce fetch, giving two list requests and one more nonce request.
        long nonces = requests("/client/json/nonce");
        Device.backend().store().expireNonces();

        Activity categories = click(shop, "shopmain_categories");
        device.waitFor("the categories", 20000, () -> names(categories, "content_spacer").size() == 3);
        assertEquals(2, requests("list.json?id=-1&"));
        assertEquals(nonces + 1, requests("/client/json/nonce"));
    }
}
