/*
 * Tests the main screens on a booted Device: deck taps and drags, restart persistence, header
 * icons, the channel list, the event detail and the in-app browser. The helpers read widgets
 * through ResourceTranslator ids and reach private fields through SocialTest.field. deck waits for
 * the four channels, rows takes the rows of the page in front of a flip view, and tap clicks a
 * row's view and returns the activity it started. back finishes the top activity and lets the
 * device run. Several tests rely on the channel and event names that the server side provides, and
 * on the device's starting position.
 */
package com.valtevo.me.client_modules.android;

import static com.valtevo.me.client_modules.android.SocialTest.field;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.motorola.contextual.location.ils.IlsAPI;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.BitmapPool;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.Deck;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import device.Device;
import device.DeviceRunner;

/**
 * The main deck, the channel list, the event detail and the browser against the backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class MainScreensTest {

    private Device device;

    @After
    public void quit() {
        device.quit();
    }

    private Deck deck() {
        Deck deck = new Deck(device, device.current());
        // Waits until exactly four channel names are on the deck, then lets 600 ms of device time
        // pass before returning the deck for taps or drags.
        device.waitFor("the channels", 30000, () -> deck.names().size() == 4);
        device.run(600);
        return deck;
    }


    /** The rows of the page in front of the screen's flip view. */
    private static IDynamicListRow[] rows(Activity screen) throws Exception {
        ViewGroup content = screen.findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        // The flip view is taken as the last child of content_spacer, which also covers screens
        // that put other views before it.
        FlipView pages = (FlipView) content.getChildAt(content.getChildCount() - 1);
        return ((DynamicListView) field(pages.getCurrentlyCenteredPage(), "list")).getRows();
    }

    /** A copy of the direction arrow that the list row of the event draws. */
    private static Bitmap arrow(Activity list, String headline) throws Exception {
        for (IDynamicListRow row : rows(list)) {
            // Calls getData by reflection on each row and matches the event by its exact headline.
            if (((IPushEvent) row.getClass().getMethod("getData").invoke(row)).getHeadline().equals(headline)) {
                // The arrow is the row renderer's cached direction bitmap. It is copied so that a
                // later redraw cannot change the bitmap this method returned.
                BitmapPool.PoolBitmap arrow = (BitmapPool.PoolBitmap) field(field(row, "eventRenderer"), "directionCache");
                assertNotNull("no arrow for " + headline, arrow);
                return arrow.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
            }
        }
        throw new AssertionError("no row " + headline);
    }

    private IDynamicListRow row(Activity screen, String type) throws Exception {
        for (IDynamicListRow row : rows(screen)) {
            // Returns the first row whose simple class name equals type, for example
            // "AddressBlockRenderer".
            if (row.getClass().getSimpleName().equals(type)) {
                return row;
            }
        }
        throw new AssertionError("no " + type);
    }

    private String addressText(Activity detail) {
        try {
            View address = (View) field(row(detail, "AddressBlockRenderer"), "view");
            return ((TextView) address.findViewById(ResourceTranslator.getWidgetId("row_content"))).getText().toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on a row whose content is a view; returns what the screen started. */
    private Intent tap(Activity screen, IDynamicListRow row) throws Exception {
        ((View) field(row, "view")).performClick();
        device.run(100);
        // Returns null if the click started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Activity back(Activity top) {
        // Finishes the activity, runs 300 ms and returns whatever activity is now current, so two
        // back calls can be chained.
        top.finish();
        device.run(300);
        return device.current();
    }

    @Test
    public void deckButtonsOpenListBrowserNestedDeckDetailAndShop() throws Exception {
        device = Device.boot();
        Deck deck = deck();

        deck.tap("City Events");
        Activity list = device.openStarted();
        // The list screen gets the channel's id 1 as a long extra under the key "serviceName".
        assertEquals(1L, list.getIntent().getLongExtra("serviceName", -1));
        back(list);

        deck.tap("Transit Info");
        Activity browser = device.openStarted();
        // The browser URL carries the device's position and the language.
        assertEquals("http://pr6aqww.brand.example/query/near?lat=48.1374&lon=11.5755&lang=en", browser.getIntent().getStringExtra("url"));
        back(browser);

        deck.tap("Munich Guide");
        Activity nested = device.openStarted();
        Deck children = new Deck(device, nested);
        // The bundle channel opens a nested deck that must list exactly its two children in this
        // order.
        device.waitFor("the bundle's channels", 10000, () -> children.names().equals(List.of("Museums", "Parks")));
        device.run(600);
        children.tap("Museums");
        Activity detail = device.openStarted();
        assertTrue(detail instanceof DetailScreen);
        assertEquals(11L, detail.getIntent().getLongExtra("serviceId", -1));
        // Two backs, first from the detail and then from the nested deck, return to the main deck.
        back(back(detail));

        // tap(null) means the button without a channel, which must open the shop screen.
        deck.tap(null);
        assertEquals("ShopMain", device.openStarted().getClass().getSimpleName());
    }

    @Test
    public void deckOrderOutlivesARestartAndTheTrashUnsubscribes() throws Exception {
        device = Device.boot();
        Deck deck = deck();
        // City Events is dropped on the spot Transit Info held, and Food & Drink is dropped 5 px
        // above the deck's bottom edge. The test expects that drop to remove the channel and send
        // an unsubscribe for id 2.
        float[] last = deck.at("Transit Info");
        deck.drag("City Events", last[0], last[1]);
        deck.drag("Food & Drink", last[0], deck.height() - 5);
        assertEquals(List.of("Transit Info", "Munich Guide", "City Events"), deck.names());
        device.waitFor("the unsubscription", 10000,
                () -> device.backend().store().requests.stream().anyMatch(r -> r.contains("/unsubscribe.json?id=2&")));

        device.quit();
        int before = device.backend().store().log().size();
        device.start();
        Deck again = new Deck(device, device.current());
        device.waitFor("the channels", 30000, () -> again.names().equals(List.of("Transit Info", "Munich Guide", "City Events")));
        // The first general sync after the restart must send the stored meta channel's
        // transaction.
        assertEquals("the stored meta channel's transaction", "general sync by demo-user: meta channel 1",
                device.backend().store().log().stream().skip(before).filter(l -> l.startsWith("general sync")).findFirst().get());
    }

    @Test
    public void headerShowsConnectionAndPositionAndWarnsWithoutPositionSources() throws Exception {
        device = Device.boot();
        Activity main = device.current();
        View connecting = main.findViewById(ResourceTranslator.getWidgetId("icon_connection"));
        View noPosition = main.findViewById(ResourceTranslator.getWidgetId("icon_position"));
        // The connection icon turns INVISIBLE once the app is connected; the position icon is
        // expected to be invisible already.
        device.waitFor("the connection", 30000, () -> connecting.getVisibility() == View.INVISIBLE);
        assertEquals(View.INVISIBLE, noPosition.getVisibility());

        // With location switched off, opening and leaving the info screen has to bring up the
        // first header warning row.
        device.switchLocation(false);
        Activity settings = device.open(new Intent(main, com.valtevo.me.client_modules.android.gui_client.InfoScreen.class));
        back(settings);
        View warnings = main.findViewById(ResourceTranslator.getWidgetId("header_warn_rows"));
        assertEquals(View.VISIBLE, ((ViewGroup) warnings).getChildAt(0).getVisibility());
    }

    @Test
    public void listShowsEventsByDistanceAndARowOpensThatEvent() throws Exception {
        device = Device.boot();
        Deck deck = deck();
        deck.tap("City Events");
        Activity list = device.openStarted();
        device.run(500);
        List<String> shown = new ArrayList<>();
        for (IDynamicListRow row : rows(list)) {
            IPushEvent event = (IPushEvent) row.getClass().getMethod("getData").invoke(row);
            shown.add(event.getHeadline() + " " + event.getDistanceText());
        }
        // Rows are ordered by distance, nearest first, and show the distance text in yards.
        assertEquals(List.of("Open-air concert 250 yd", "Farmers' market 300 yd"), shown);

        list.findViewById(ResourceTranslator.getWidgetId("vlist_to_mapview")).performClick();
        Intent map = shadowOf(list).getNextStartedActivity();
        // The list's map button asks for the map of channel 1 with its events shown.
        assertEquals(1L, map.getLongExtra("service", -1));
        assertTrue(map.getBooleanExtra("showService", false));
        // These static options must be set before the menu is built, since they decide which items
        // exist at indices 0, 2 and 3.
        PluginOptions.SHOW_SERVICES_SCREEN = true;
        PluginOptions.SHOW_VALTEVO_HELP = true;
        RoboMenu menu = new RoboMenu(list);
        list.onCreateOptionsMenu(menu);
        list.onPrepareOptionsMenu(menu);
        assertEquals("http://pr6aqww.brand.example/page/about", menu.getItem(0).getIntent().getStringExtra("url"));
        ((RoboMenuItem) menu.getItem(2)).click();
        assertEquals(1L, shadowOf(list).getNextStartedActivity().getLongExtra("start_center_id", -1));
        ((RoboMenuItem) menu.getItem(3)).click();
        assertTrue(shadowOf(list).getNextStartedActivity().getStringExtra("url").contains("/help/"));

        ((ADynamicListRow) rows(list)[1]).activated();
        Activity detail = device.openStarted();
        device.run(500);
        assertEquals("Farmers' market", ((IPushEvent) field(detail, "shownEvent")).getHeadline());

        back(back(detail));
        deck.tap("Food & Drink"); // its events ask for a direction
        Activity food = device.openStarted();
        device.run(500);
        // The arrow bitmap is captured at the starting heading and compared after turning the
        // device by 90 degrees; the two must differ.
        Bitmap north = arrow(food, "Beer hall"); // the beer hall is east of the device
        device.turnTo(90);
        assertFalse(north.sameAs(arrow(food, "Beer hall")));
    }

    @Test
    public void detailShowsTheBlocksHandsOnTheActionsFlipsAndStarsTheEvent() throws Exception {
        // The favourites provider is installed before boot so the app finds it when it starts.
        Device.installIls();
        device = Device.boot();
        device.waitFor("the events", 30000, () -> PushPluginController.instance().getServiceToId(1) != null
                && PushPluginController.instance().getServiceToId(1).getEvents().length == 2);
        Intent open = new Intent(device.current(), DetailScreen.class).putExtra("serviceId", 1L).putExtra("startEvent", "1|concert");
        Activity detail = device.open(open);
        device.run(500);
        List<String> blocks = new ArrayList<>();
        for (IDynamicListRow row : rows(detail)) {
            blocks.add(row.getClass().getSimpleName().replace("BlockRenderer", ""));
        }
        // The detail shows eight block rows in this order; indices 4, 5 and 6 are the three action
        // rows used below.
        assertEquals(List.of("Event", "Checkin", "Address", "Details", "Action", "Action", "Action", "Comments"), blocks);

        device.waitFor("the address", 30000, () -> addressText(detail).startsWith("Marienplatz"));
        IDynamicListRow[] actions = rows(detail);
        // The phone action starts an intent whose data is a tel: URI.
        assertEquals("tel:+49 89 1234567", tap(detail, actions[4]).getData().toString());
        Intent web = tap(detail, actions[5]);
        assertEquals(2, web.getIntExtra("actionIndex", -1));
        // The share action wraps its SEND intent as EXTRA_INTENT, as a chooser does.
        Intent share = (Intent) tap(detail, actions[6]).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I recommend: Open-air concert", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://pr6aqww.brand.example/page/concert"));
        // Tapping the address row asks to show this event on the map.
        assertEquals("1|concert", tap(detail, row(detail, "AddressBlockRenderer")).getStringExtra("showEvent"));

        detail.findViewById(ResourceTranslator.getWidgetId("btn_favorite")).performClick();
        device.waitFor("the favourite", 10000, () -> PushPluginController.instance().getServiceToId(1).getEvent("1|concert").isFavorite());
        // Starring the event also adds exactly one entry to the favourites content provider.
        assertEquals(1, detail.getContentResolver().query(IlsAPI.FavoritesProviderAPI.CONTENT_URI, null, null, null, null).getCount());

        ((FlipView) ((FrameLayout) detail.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(1)).flipPage(true);
        device.run(1000);
        assertEquals("Farmers' market", ((IPushEvent) field(detail, "shownEvent")).getHeadline());

        Activity main = back(detail);
        FlipView pages = (FlipView) ((FrameLayout) main.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
        // Flipping the main deck to page 0 shows a list whose first row is the starred concert.
        pages.flipImmediatelyToPageIndex(0);
        device.run(500);
        assertEquals("Open-air concert", ((IPushEvent) rows(main)[0].getClass().getMethod("getData").invoke(rows(main)[0])).getHeadline());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        MenuItem map = menu.getItem(0);
        assertTrue(map.isVisible());
        ((RoboMenuItem) map).click();
        assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("showService", false));

        IPushEvent concert = PushPluginController.instance().getServiceToId(1).getEvent("1|concert");
        // Unstarring clears the flag at once, but the favourites channel still holds the event for
        // a moment before it is removed.
        PushPluginController.instance().setEventAsFavorite(concert, false); // the favourites page keeps it a moment
        device.waitFor("the unfavourite", 10000, () -> !concert.isFavorite());
        IService favourites = PushPluginController.instance().getServiceToId(ParaServiceController.FAVORITE_CHANNEL_ID);
        assertNotNull(favourites.getEvent("1|concert"));
        device.waitFor("the removal from the favourites", 10000, () -> favourites.getEvent("1|concert") == null);
    }

    @Test
    public void browserLoadsTheUrlShowsTheTitleAndHandsOffLinks() throws Exception {
        device = Device.boot();
        Activity browser = device.open(new Intent(device.current(), com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser.class)
                .putExtra("url", "http://pr6aqww.brand.example/page/concert"));
        WebView web = (WebView) ((FrameLayout) browser.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
        assertEquals("http://pr6aqww.brand.example/page/concert", shadowOf(web).getLastLoadedUrl());
        device.browse(web);
        assertEquals("Open-air concert", ((android.widget.TextView) browser.findViewById(ResourceTranslator.getWidgetId("text"))).getText().toString());
        // The JavaScript bridge registered under this name is fetched from the WebView, and its
        // pushMeta method is called directly.
        Object bridge = shadowOf(web).getJavascriptInterface("EXTERN_ALQ"); // called with the page's viewport tag
        java.lang.reflect.Method pushMeta = bridge.getClass().getMethod("pushMeta", String.class);
        pushMeta.setAccessible(true);
        View zoomIn = browser.findViewById(ResourceTranslator.getWidgetId("btn_zoom_in"));
        // A viewport that forbids user scaling hides the zoom-in button, and a null viewport shows
        // it again.
        pushMeta.invoke(bridge, "width=device-width, user-scalable=no");
        device.run(100);
        assertEquals(View.GONE, zoomIn.getVisibility());
        pushMeta.invoke(bridge, (Object) null); // a page without one
        device.run(100);
        assertEquals(View.VISIBLE, zoomIn.getVisibility());

        device.tapLink(web, "tel:+4989123");
        // tel: links are handed off as ACTION_DIAL, while mailto: and market: links are started
        // with their URI as data.
        assertEquals(Intent.ACTION_DIAL, shadowOf(browser).getNextStartedActivity().getAction());
        device.tapLink(web, "mailto:info@brand.example");
        assertEquals("mailto:info@brand.example", shadowOf(browser).getNextStartedActivity().getDataString());
        device.tapLink(web, "market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(browser).getNextStartedActivity().getDataString());
    }
}
