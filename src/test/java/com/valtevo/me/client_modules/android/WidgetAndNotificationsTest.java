/*
 * Drives the app on a simulated device through three end-to-end scenarios. The first covers a
 * home-screen widget: configuring and cancelling it, its rotating events, the screens its parts
 * open, and its off state after the app quits. The second covers a new nearby event that plays a
 * sound and posts a notification that opens the event. The third covers the start-up dialogs
 * switched on by PluginOptions flags, the promo area, the local wall's post form and the rating
 * prompt on a second start. Small helpers read texts, find dialogs by id, search view trees and
 * feed raw touch events. Each test boots its own device, and the @After hook quits it.
 */
package com.valtevo.me.client_modules.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.input_form.FormDialog;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page.SocialPage;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.gui_client.widget.config_screen.WidgetConfigScreen;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import device.Device;
import device.DeviceRunner;

/** The home-screen widget, notifications and the dialogs PluginOptions switch on. */
@RunWith(DeviceRunner.class)
public class WidgetAndNotificationsTest {

    private Device device;

    @After
    public void quit() {
        device.quit();
    }

    /**
     * Returns null rather than the text for a view that is not visible, so assertions can tell a
     * hidden line from an empty one.
     */
    private static String text(View v, String id) {
        TextView t = v.findViewById(ResourceTranslator.getWidgetId(id));
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /**
     * Both events share the same down time and point, with the up 50 ms later, so the view sees a
     * tap rather than a drag.
     */
    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void widgetShowsThePickedChannelRollsAndOpensTheApp() throws Exception {
        device = Device.boot();
        // Four buttons on the deck is the sign that start-up has finished before the widget is
        // placed.
        device.waitFor("the deck", 30000, () -> AppStartTest.deck(device.current()).size() == 4);
        // The returned value is the widget id that the configuration is stored under, used below
        // to check that nothing was stored.
        int cancelled = device.placeWidget(); // a cancelled placing leaves no configuration behind
        device.current().findViewById(ResourceTranslator.getWidgetId("widget_but_cancel")).performClick();
        device.run(1000);
        assertNull(WidgetPersistentData.getWidgetConfig(RuntimeEnvironment.getApplication(), cancelled));

        int id = device.placeWidget();
        WidgetConfigScreen config = (WidgetConfigScreen) device.current();
        // The first child of the spacer is the channel list that receives the raw taps.
        View list = ((ViewGroup) config.findViewById(ResourceTranslator.getWidgetId("widget_content_spacer"))).getChildAt(0);
        View ok = config.findViewById(ResourceTranslator.getWidgetId("widget_but_ok"));
        // Tapping inside the wait repeats the tap until the channels have loaded and the selection
        // enables OK. With a multiplicator of 1 the tap lands at y = 60 * 1 * 1.5 = 90.
        device.waitFor("the channels to pick from", 20000, () -> { // the second row: Food & Drink
            tap(list, 50, 60 * GuiSettings.SIZE_MULTIPLICATOR * 1.5f);
            return ok.isEnabled();
        });
        ok.performClick();
        device.waitFor("the channel's first event", 20000, () -> "Beer hall".equals(text(device.widget(id), "widget_headline")));
        // "1/2" means the first of the channel's two events is shown.
        assertEquals("1/2", text(device.widget(id), "widget_count"));
        assertEquals("350 yd", text(device.widget(id), "widget_distance")); // the events ask for a distance line
        // The headline changes with no input, which proves the widget rolls on to the next event
        // by itself.
        device.waitFor("the next event", 15000, () -> "Cafe Central".equals(text(device.widget(id), "widget_headline")));

        // The sleeve opens the overview, while the body opens the detail of the event currently
        // shown.
        click(device.widget(id), "widget_sleeve");
        OverviewScreen deck = device.openStarted();
        device.waitFor("the deck", 30000, () -> AppStartTest.deck(deck).size() == 4);
        String shown = text(device.widget(id), "widget_headline");
        click(device.widget(id), "widget_body");
        DetailScreen detail = device.openStarted();
        // SocialTest.field reads the screen's private field, so the detail can be matched against
        // the headline read just before.
        assertEquals(shown, ((IPushEvent) SocialTest.field(detail, "shownEvent")).getHeadline());
        detail.finish();

        // Keeps a reference to the widget view as it was before quitting, so a tap on an event
        // still on screen can be replayed after the app ends.
        View stale = device.widget(id);
        String staleShown = text(stale, "widget_headline");
        device.quit(); // the widget turns off
        assertTrue(text(device.widget(id), "widget_headline").endsWith(" is off. Tap to start it."));
        click(stale, "widget_body"); // an event still shown (the app's process ended unseen) opens as the app starts
        DetailScreen late = device.openStarted();
        // The second child of the content spacer is the pager of event pages; waiting for two
        // pages ensures the events have arrived after the fresh start.
        FlipView latePages = (FlipView) ((ViewGroup) late.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(1);
        device.waitFor("the event after the start", 30000, () -> latePages.getPages().size() == 2);
        assertEquals(staleShown, ((IPushEvent) SocialTest.field(late, "shownEvent")).getHeadline());
        late.finish();

        // The off view is tapped through its root id "widget", because the event parts are no
        // longer shown.
        click(device.widget(id), "widget"); // the off view starts the app again
        device.waitFor("the widget's events again", 30000, () -> device.runs(ValtevoService.class)
                && text(device.widget(id), "widget_headline").matches("Beer hall|Cafe Central"));
        click(device.widget(id), "widget_sleeve");
        device.openStarted();
    }

    /**
     * Runs the device for 100 ms after the click so work posted by the click handler takes effect
     * before the next check.
     */
    private void click(View widget, String id) {
        widget.findViewById(ResourceTranslator.getWidgetId(id)).performClick();
        device.run(100);
    }

    @Test
    public void newEventRingsAndItsNotificationOpensTheEvent() throws Exception {
        // Set before Device.boot, so the flag is in effect from the first start.
        PluginOptions.ALLOW_NOTIFICATIONS = true;
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Collects the shadow of every media player created, so the notification sound can be
        // checked by its source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        device = Device.boot();
        device.waitFor("the deck", 30000, () -> AppStartTest.deck(device.current()).size() == 4);
        IService city = PushPluginController.instance().getServiceToId(1);
        PushPluginController.instance().setServiceState(city, IService.SERVICE_STATE_RING, true); // as the settings set it

        // The event arrives through the stubbed backend on channel 1, the channel set to ring
        // above.
        Device.backend().store().addEvent(1, "{\"key\": \"parade\", \"lat\": 48.1380, \"lon\": 11.5750, \"headline\": \"Street parade\","
                + " \"desc\": \"Bands and floats\", \"notify\": 2}");
        NotificationManager notifications = (NotificationManager) device.current().getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor("the notification", 20000, () -> shadowOf(notifications).getAllNotifications().size() > 0);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New event nearby", n.tickerText);
        // The notification's RemoteViews are inflated against the current activity to read the
        // headline; only its end is compared, since a parenthesised prefix comes before the title.
        assertTrue(text(n.contentView.apply(device.current(), null), "notification_headline").endsWith(") Street parade"));
        assertEquals(ResourceTranslator.getRawId("aq_notification_sound"), sounds.get(0).getSourceResId());
        // Either state is accepted, because playback may already have finished by the time the
        // check runs.
        assertTrue(sounds.get(0).getState().toString().matches("STARTED|PLAYBACK_COMPLETED"));
        // Sending the content intent stands in for the user tapping the notification.
        n.contentIntent.send();
        device.run(100);
        DetailScreen detail = device.openStarted();
        assertEquals("Street parade", ((IPushEvent) SocialTest.field(detail, "shownEvent")).getHeadline());
        detail.finish(); // back to the home screen, and the app from its icon
        device.start();
    }

    /**
     * Robolectric returns the dialog created for that id through the activity's managed dialogs,
     * or null if none was created.
     */
    private static Dialog dialog(Activity screen, int id) {
        return shadowOf(screen).getDialogById(id);
    }

    private static boolean showing(Activity screen, int id) {
        // Checks for null first, since the dialog may not have been created yet while a wait is
        // polling.
        return dialog(screen, id) != null && dialog(screen, id).isShowing();
    }

    @Test
    public void startDialogsPromoAreaAndLocalWall() throws Exception {
        PluginOptions.SHOW_VALTEVO_EULA = true;
        PluginOptions.SHOW_FIRST_START_DIALOG = true;
        PluginOptions.NUMBER_OF_STARTS_UNTIL_RATING = 2; // the starts are counted from 2: the prompt comes at the second
        PluginOptions.ENABLE_PROMO_AREA = true;
        PluginOptions.ENABLE_LOCAL_WALL = true;
        device = Device.boot();
        OverviewScreen deck = (OverviewScreen) device.current();
        // Dialog 689 is what this wait names the EULA; its message must be the "eula" string
        // resource.
        device.waitFor("the EULA", 10000, () -> showing(deck, 689));
        AlertDialog eula = (AlertDialog) dialog(deck, 689);
        assertEquals(deck.getString(ResourceTranslator.getStringId("eula")), ((TextView) eula.findViewById(android.R.id.message)).getText().toString());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first-start dialog (id 12) has to appear and then close, with the deck full, before
        // the update dialog 691 is awaited.
        device.waitFor("the first-start dialog", 30000, () -> dialog(deck, 12) != null);
        device.waitFor("the end of the first start", 30000, () -> AppStartTest.deck(deck).size() == 4 && !showing(deck, 12));
        device.waitFor("the update", 30000, () -> showing(deck, 691));
        // Built before the click: the update button has to open the store page of the app's own
        // package.
        String market = "market://details?id=" + deck.getPackageName();
        ((AlertDialog) dialog(deck, 691)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(market, shadowOf(deck).getNextStartedActivity().getDataString());
        // Dialog 690, the rating prompt, is not created on the first start.
        assertNull(dialog(deck, 690));

        // a local wall and a promotion channel: the wall's post row opens its form; the promotion shows
        Device.backend().store().subscribe(60);
        // Channel 60 is the wall; the wait needs it both registered with the controller and
        // holding events before the promotion channel 70 is added.
        device.waitFor("the wall", 30000, () -> PushPluginController.instance().getServiceToId(60) != null && PushPluginController.instance().getServiceToId(60).getEvents().length > 0);
        Device.backend().store().subscribe(70);
        // Waits up to 60 s for the promotion text to be shown inside the promo area.
        device.waitFor("the promotion", 60000, () -> find(deck.findViewById(ResourceTranslator.getWidgetId("promo_area")), "Two coffees for the price of one"));
        FlipView pages = (FlipView) ((ViewGroup) deck.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
        // Flips to the social page; if there were several, the last one would win.
        for (FlipView.IFlipPage page : pages.getPages()) {
            if (page instanceof SocialPage) {
                pages.flipImmediatelyToPageIndex(pages.getPageIndex(page));
            }
        }
        device.run(500);
        // Taps 20 px in from the right edge and 20 px below the header, which is where this test
        // expects the wall's post row. On a 480 px wide pager that is x = 460.
        tap(pages, pages.getWidth() - 20, ResourceTranslator.getDimension(deck, "overview_screen_header_height") + 20);
        device.run(500);
        assertTrue(dialog(deck, ValtevoActivity.DIALOG_ID_INPUT_FORM) instanceof FormDialog);
        assertTrue(find(dialog(deck, ValtevoActivity.DIALOG_ID_INPUT_FORM).getWindow().getDecorView(), "Post to the wall"));
        // Cancelled so the form is not left open when the app quits.
        dialog(deck, ValtevoActivity.DIALOG_ID_INPUT_FORM).cancel();

        device.quit(); // the second start asks for a rating
        // device.start returns the new overview; the rating dialog 690 is awaited there, and its
        // button must open the same store page as the update did.
        OverviewScreen second = (OverviewScreen) device.start();
        device.waitFor("the rating", 30000, () -> showing(second, 690));
        ((AlertDialog) dialog(second, 690)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(market, shadowOf(second).getNextStartedActivity().getDataString());
    }

    /**
     * Depth-first search for a shown TextView with exactly that text. The loop condition also
     * stops at leaves that are not ViewGroups, so a leaf with other text yields false.
     */
    private static boolean find(View v, String text) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (find(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
