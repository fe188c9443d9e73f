/*
 * Opens the map screens the way the app does, from the list, the address row, the fake-position
 * button and a form's location field, and checks what they send and show. boot waits until channel
 * City Events and its market event exist and keeps that channel in events. The helpers turn
 * lat/lon into map pixels, tap with a down/up pair, click the nearest clickable ancestor, and find
 * a TextView by its exact text. They also pick options-menu items by their translated label and
 * read the last position the server logged. The tests cover marker selection, route and
 * street-view intents, fake and real positions, picking a location for a form, address search with
 * its errors, map modes and the my-location button.
 */
package com.valtevo.me.client_modules.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListScreen;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import device.DeviceRunner;

/**
 * The map screens (MapScreen on the Google Maps v1 stand-in) as the app opens them, against the
 * backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class MapScreenTest {

    private Device device;

    /**
     * Assigned inside boot's wait condition and used by the tests after boot returns.
     */
    private IService events;

    @After
    public void quit() {
        device.quit();
    }

    /** Boots and waits for the events of City Events (concert at Marienplatz 8, market at Viktualienmarkt 3). */
    private void boot() throws Exception {
        device = Device.boot();
        // The assignment runs on every poll, so events holds the latest lookup when the wait
        // succeeds.
        device.waitFor("City Events", 30000, () -> (events = PushPluginController.instance().getServiceToId(1)) != null
                && events.getEvent("1|market") != null);
    }

    private static View view(Activity screen, String id) {
        return screen.findViewById(ResourceTranslator.getWidgetId(id));
    }

    private static MapView map(Activity screen) {
        return (MapView) ((ViewGroup) view(screen, "content_spacer")).getChildAt(0);
    }

    private static Point pixel(MapView map, Coord at) {
        // GeoPoint takes microdegrees, so for example a latitude of 48.1374 becomes 48137400 after
        // rounding.
        return map.getProjection().toPixels(new GeoPoint((int) Math.round(at.getLat() * 1E6), (int) Math.round(at.getLon() * 1E6)), null);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events use the same down time; the up comes 50 ms later, which makes a short tap
        // rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the view, or the one around it, that takes the clicks. */
    private static void click(View view) {
        // Climbs from the view through its parents until one has a click listener, because labels
        // often sit inside the clickable row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static TextView text(View root, String text) {
        // Searches depth-first in child order and returns the first TextView whose text equals the
        // string exactly, or null if there is none.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Picks the item of the screen's options menu with the label of that string id. */
    private static void menu(Activity screen, String label) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Compares each title with the translated string for the resource name and clicks
            // every item that matches.
            if (menu.getItem(i).getTitle().equals(ResourceTranslator.getString(screen, label))) {
                ((RoboMenuItem) menu.getItem(i)).click();
            }
        }
    }

    private static void back(Activity screen) {
        // A back key needs both the down and the up event.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The position the server got last. */
    private static String serverPosition() {
        List<String> log = Device.backend().store().log();
        String last = null;
        for (String line : log) {
            // The last matching line wins; substring(23) drops the 23-character prefix. The method
            // returns null if no position was logged.
            last = line.startsWith("position of demo-user: ") ? line.substring(23) : last;
        }
        return last;
    }

    private Activity openFakePositionMap() {
        click(view(device.current(), "btn_fake_pos"));
        return device.openStarted();
    }

    @Test
    public void channelMapSelectsTheTappedMarkerAndItsLegendOpensTheEvent() throws Exception {
        boot();
        Activity list = device.open(new Intent(RuntimeEnvironment.getApplication(), ResultListScreen.class).putExtra("serviceName", 1L));
        view(list, "vlist_to_mapview").performClick();
        Activity screen = device.openStarted();
        MapView map = map(screen);
        IPushEvent second = events.getEvents()[1];
        Point at = pixel(map, second.getMapPosition());
        // Taps 16 px above the projected point, since the marker's foot sits at the position and
        // its head is higher.
        tap(map, at.x, at.y - 16); // on the pin's head, above its foot
        device.run(200);
        at = pixel(map, second.getMapPosition());
        // After selection the map re-centres, so the event must lie within 1 px of the map's
        // centre.
        assertTrue(Math.abs(at.x - map.getWidth() / 2) <= 1 && Math.abs(at.y - map.getHeight() / 2) <= 1); // centred on it

        View legend = ((ViewGroup) view(screen, "map_content_footer")).getChildAt(0);
        tap(legend, legend.getWidth() / 2, legend.getHeight() / 2);
        Activity detail = device.openStarted();
        FlipView pages = (FlipView) ((ViewGroup) view(detail, "content_spacer")).getChildAt(1);
        // The legend opens the detail, and the page centred there must be the event that was
        // selected on the map.
        assertEquals(second.getID(), events.getEvents()[pages.getCurrentlyCenteredPageIndex()].getID());
    }

    @Test
    public void eventFromTheAddressRowHandsRouteAndStreetViewToTheSystem() throws Exception {
        boot();
        Activity detail = device.open(new Intent(RuntimeEnvironment.getApplication(), DetailScreen.class)
                .putExtra("serviceId", 1L).putExtra("startEvent", "1|concert"));
        // Clicking the distance view on the detail opens the map for this event, which must show
        // the headline in its header.
        click(view(detail, "distance"));
        Activity screen = device.openStarted();
        assertNotNull(text(view(screen, "header_spacer"), "Open-air concert"));

        view(screen, "map_route_button").performClick();
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route intent uses six-decimal coordinates: the device's position as the start and
        // the event's position with its headline as the destination.
        assertEquals("http://maps.google.com/maps?f=d&saddr=48.137400,11.575500&daddr=48.137900,11.573100(Open-air+concert)", route.getDataString());
        device.waitFor("the street view button", 20000, () -> view(screen, "map_street_view").isShown());
        view(screen, "map_street_view").performClick();
        assertEquals("google.streetview:cbll=48.137900,11.573100", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void fakePositionIsSentAndShownUntilTheRealOneIsBack() throws Exception {
        boot();
        IPushEvent concert = events.getEvent("1|concert");
        String realDistance = concert.getDistanceText();
        Activity screen = openFakePositionMap();
        MapView map = map(screen);
        // The fake position is read from the projection before the tap at the same pixel, 100 px
        // right of centre.
        GeoPoint fake = map.getProjection().fromPixels(map.getWidth() / 2 + 100, map.getHeight() / 2);
        tap(map, map.getWidth() / 2 + 100, map.getHeight() / 2);
        device.waitFor("the fake position at the server", 10000,
                () -> (fake.getLatitudeE6() / 1E6 + "," + fake.getLongitudeE6() / 1E6).equals(serverPosition()));
        // No zero position may reach the server while the fake one is being set.
        assertFalse(Device.backend().store().log().contains("position of demo-user: 0.0,0.0"));
        assertNotEquals(realDistance, concert.getDistanceText());

        // Back with a fake position shows the tip once; after it the map closes.
        back(screen);
        // Back with a fake position shows a tip dialog; its OK closes the map while manual
        // positioning stays on.
        click(ShadowDialog.getLatestDialog().findViewById(ResourceTranslator.getWidgetId("but_ok")));
        device.waitFor("the main deck", 5000, () -> device.current() instanceof OverviewScreen);
        assertTrue(PushPluginController.instance().getCurrentStatus().isManuallyPositioning());

        view(openFakePositionMap(), "but_revert_to_real_position").performClick();
        // Reverting sends the real position again, turns manual positioning off and restores the
        // event's original distance text.
        device.waitFor("the real position at the server", 10000, () -> "48.1374,11.5755".equals(serverPosition()));
        assertFalse(PushPluginController.instance().getCurrentStatus().isManuallyPositioning());
        assertEquals(realDistance, concert.getDistanceText());
    }

    @Test
    public void positionPickedForAPostReturnsToTheForm() throws Exception {
        boot();
        Activity detail = device.open(new Intent(RuntimeEnvironment.getApplication(), DetailScreen.class)
                .putExtra("serviceId", 1L).putExtra("startEvent", "1|market"));
        click(text(view(detail, "content_spacer"), "Post a photo"));
        Dialog form = ShadowDialog.getLatestDialog();
        // The value shown for "Where" is the second child of the label's parent row.
        TextView where = (TextView) ((ViewGroup) text(form.getWindow().getDecorView(), "Where").getParent()).getChildAt(1);
        device.waitFor("the present position in the form", 10000, () -> where.getText().toString().equals("Marienplatz, Munich"));

        click(where);
        Activity screen = device.openStarted();
        MapView map = map(screen);
        // Taps the pixel of the chosen coordinate and confirms with OK. The form then has to show
        // the new address while the detail is current again.
        Point club = pixel(map, new Coord(48.1320, 11.5660));
        tap(map, club.x, club.y);
        view(screen, "but_ok").performClick();
        device.waitFor("the picked position in the form", 10000,
                () -> device.current() == detail && where.getText().toString().equals("Muellerstrasse 1, Munich"));
    }

    @Test
    public void addressSearchKeepsRecentSearchesAndTellsWhyItFindsNothing() throws Exception {
        boot();
        Activity screen = openFakePositionMap();
        TextView box = (TextView) view(screen, "search_input");
        box.setText("Munich");
        view(screen, "search_button").performClick();
        device.waitFor("the results", 10000, () -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        List<CharSequence> results = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Picks the result by its two-line text rather than by position, so the order of the
        // results does not matter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(results.indexOf("Viktualienmarkt 3\n80331 Munich"));
        device.waitFor("the found position at the server", 10000, () -> "48.1351,11.5762".equals(serverPosition()));
        assertFalse(Device.backend().store().log().contains("position of demo-user: 0.0,0.0"));

        // With geocoding switched off the search must report the missing network connection; with
        // it back on, an unknown query must report no results.
        device.geocoding(false);
        box.setText("Marienplatz");
        view(screen, "search_button").performClick();
        device.waitFor("the connection error", 20000, () -> "Searching needs a network connection."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        device.geocoding(true);
        box.setText("Atlantis");
        view(screen, "search_button").performClick();
        device.waitFor("no results", 10000, () -> "No search results."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ListAdapter recent = ((AutoCompleteTextView) box).getAdapter();
        // The recent searches are listed newest first, including the searches that failed.
        assertEquals(Arrays.asList("Atlantis", "Marienplatz", "Munich"), Arrays.asList(recent.getItem(0), recent.getItem(1), recent.getItem(2)));
    }

    @Test
    public void mapModeAndMyLocation() throws Exception {
        boot();
        Activity screen = openFakePositionMap();
        MapView map = map(screen);
        int[] in = new int[2];
        map.getLocationInWindow(in);
        menu(screen, "map_mode");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        device.run(200);
        // Samples the frame 5 px inside the map's right edge at half its height; the colour tells
        // which map mode is drawn after menu item 1 and item 2 are chosen.
        assertEquals(Color.rgb(40, 70, 40), device.frame().getPixel(in[0] + map.getWidth() - 5, in[1] + map.getHeight() / 2));
        menu(screen, "map_mode");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        device.run(200);
        assertEquals(Color.rgb(235, 225, 200), device.frame().getPixel(in[0] + map.getWidth() - 5, in[1] + map.getHeight() / 2));

        long t = SystemClock.uptimeMillis();
        // A down, move and up drag of 100 by 50 px moves the centre away from the starting
        // position.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 150, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 150, 0));
        assertNotEquals("48137400,11575500", map.getMapCenter().toString());
        menu(screen, "my_location");
        // My location re-centres the map on the starting position in microdegrees.
        assertEquals("48137400,11575500", map.getMapCenter().toString());
    }
}
