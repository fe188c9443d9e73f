/*
 * Drives the app on a Robolectric device end to end to check the background service, the settings
 * screen, the info screen and the admin screen against a backend whose store records each request
 * and log line. Each test first assigns the shared device field with Device.boot, so that the
 * @After hook can quit it. The tests then wait on conditions with waitFor and move simulated time
 * on with run. The helpers status and logged read the plugin controller's live status and the
 * backend log, while menu, touch, type, click and rows drive views and count database rows. Some
 * tests change static options (PluginOptions flags, DefaultOptions.SLEEP_MODE_DELAYS) before or
 * during a run.
 */
package com.valtevo.me.client_modules.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.valtevo.me.client_modules.android.gui_client.CompassCalibrationDialog;
import com.valtevo.me.client_modules.android.gui_client.InfoScreen;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.gui_client.settings.ServiceModeView;
import com.valtevo.me.client_modules.android.gui_client.settings.SettingsScreen;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookLoginDialog;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.tools.AdminScreen;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.Device;
import device.DeviceRunner;

/** The background service, settings, info and admin screens. */
@RunWith(DeviceRunner.class)
public class ServiceAndScreensTest {

    private Device device;

    @After
    public void quit() {
        device.quit();
    }

    /**
     * Fetched again on every call, so a waitFor lambda sees the status as it changes rather than
     * the status at the time the lambda was made.
     */
    private static IPluginStatus status() {
        return PushPluginController.instance().getCurrentStatus();
    }

    /**
     * Prefix match over the backend log: callers give only the start of a line and leave trailing
     * coordinates or details off.
     */
    private static boolean logged(String line) {
        return Device.backend().store().log().stream().anyMatch(l -> l.startsWith(line));
    }

    @Test
    public void backgroundServiceKeepsTheConnectionReportsAndSleeps() throws Exception {
        device = Device.boot();
        device.waitFor("the polled position", 30000, () -> logged("position of demo-user: 48.1374,11.5755"));
        device.run(15000); // GPS had its first fix
        // 48.1374 to 48.1419 is 0.0045 degrees of latitude, and at about 111 km per degree that is
        // roughly 500 m.
        device.moveTo(48.1419, 11.5755); // 500 m, in the front at the default GPS profile
        device.waitFor("the position 500 m on", 90000, () -> logged("position of demo-user: 48.1419,11.5755"));
        // The report of this second move is awaited only after the app has gone to the background
        // and come back to the front.
        device.moveTo(48.1474, 11.5755);
        device.front(false);
        // In the background the app must enter sleep mode but must not yet hibernate.
        device.waitFor("standby in the background", 10000, () -> status().isInSleepMode());
        assertFalse(status().isHibernating());
        device.front(true);
        device.waitFor("awake in the front", 10000, () -> !status().isInSleepMode());
        device.waitFor("the moved position", 60000, () -> logged("position of demo-user: 48.1474,11.5755"));
        device.waitFor("analytics with a ping", 40000, () -> logged("analytics from demo-user"));
        device.run(35000); // an unanswered ping would end the connection by now
        // The connection must still be up after the ping window, with no close logged for it.
        assertTrue(status().getConnected());
        assertFalse(logged("tracking connection of demo-user closed"));

        // The array is static, so this shortened delay stays in force for the rest of this process
        // and lets hibernation fall inside the 20 s wait below.
        DefaultOptions.SLEEP_MODE_DELAYS[1] = 2000; // the 5 minutes from standby to hibernation
        device.screenOff();
        // The app counts as closed only when no activity is current and the service no longer
        // runs.
        device.waitFor("the app to close itself", 20000, () -> device.current() == null && !device.runs(ValtevoService.class));
        assertTrue(logged("tracking connection of demo-user closed"));
        // Started again after the self-close so that the @After quit has a running device to end.
        device.start();
    }

    /** Taps the item of the screen's options menu with that title. */
    static void menu(Activity screen, String title) {
        // Builds a fresh menu and runs both create and prepare, so items hidden in prepare are
        // skipped by isVisible. It performs the first visible item whose title matches exactly,
        // and throws an AssertionError naming the title when there is no match.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performItemAction(menu.getItem(i), 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void touch(View v, int action, float x, float y) {
        // A single event with downTime 0, the current time as event time and meta state 0; callers
        // send DOWN, MOVE and UP in that order to make one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void settingsSetChannelModesGpsProfileFacebookAndHelp() throws Exception {
        // Both flags are set before the boot so they are in force from the app's start.
        PluginOptions.SHOW_SERVICES_SCREEN = true;
        PluginOptions.SHOW_VALTEVO_HELP = true;
        device = Device.boot();
        // The menu is used only once the deck shows four channels.
        device.waitFor("the deck", 30000, () -> AppStartTest.deck(device.current()).size() == 4);
        menu(device.current(), "Settings");
        SettingsScreen settings = device.openStarted();

        // City Events: its thumb is dragged from "silent" to "ring"
        ViewGroup spacer = settings.findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        // If the spacer has several ServiceModeView children, the last one wins; if it has none,
        // modes stays null.
        ServiceModeView modes = null;
        for (int i = 0; i < spacer.getChildCount(); i++) {
            modes = spacer.getChildAt(i) instanceof ServiceModeView ? (ServiceModeView) spacer.getChildAt(i) : modes;
        }
        // Services with a non-zero type and without the "favs" or "friendsCheckin" tags, in
        // controller order; the City Events index in this list aims the drag at its row.
        List<IService> rows = new ArrayList<>();
        for (IService s : PushPluginController.instance().getServicesCopy()) {
            if (s.getServiceType() != 0 && !s.hasTag("favs") && !s.hasTag("friendsCheckin")) {
                rows.add(s);
            }
        }
        IService city = rows.stream().filter(s -> s.getName().equals("City Events")).findFirst().get();
        // City Events starts in state 1 and must end in state 4 after the drag.
        assertEquals(1, city.getServiceState());
        // Splits the view into four equal columns; the drag runs from the middle of the second
        // column (1.5) to the middle of the fourth (3.5), for example from 150 to 350 on a width
        // of 400.
        float column = modes.getWidth() / 4f;
        // Aims at the vertical middle of the row: the legend height plus (index + 0.5) row
        // heights, for example 40 + 2.5 × 60 = 190 for index 2.
        float y = settings.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_screen_legend_height"))
                + settings.getResources().getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_screen_row_height")) * (rows.indexOf(city) + 0.5f);
        touch(modes, MotionEvent.ACTION_DOWN, column * 1.5f, y);
        touch(modes, MotionEvent.ACTION_MOVE, column * 3.5f, y);
        touch(modes, MotionEvent.ACTION_UP, column * 3.5f, y);
        device.run(500);

        // the GPS profile: the satellite icon picks the highest; with GPS off, the dialog offers its settings
        View satellite = settings.findViewById(ResourceTranslator.getWidgetId("services_position_icon_satellite"));
        // Tapping the icon at (1, 1) keeps the touch inside its bounds.
        touch(satellite, MotionEvent.ACTION_DOWN, 1, 1);
        touch(satellite, MotionEvent.ACTION_UP, 1, 1);
        device.run(500);
        // Profile 3 must request GPS every 5000 ms, judged by the last request made, and no dialog
        // may show while GPS is enabled.
        assertEquals(3, GPSControl.instance().getCurrentProfile(settings));
        LocationManager lm = (LocationManager) settings.getSystemService(Context.LOCATION_SERVICE);
        List<LocationRequest> gps = shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER);
        assertEquals(5000, gps.get(gps.size() - 1).getIntervalMillis());
        assertNull(shadowOf(settings).getLastShownDialogId());
        // With the GPS provider disabled, the same tap must show the dialog, and its positive
        // button must open the system location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        touch(satellite, MotionEvent.ACTION_DOWN, 1, 1);
        touch(satellite, MotionEvent.ACTION_UP, 1, 1);
        device.run(200);
        ((AlertDialog) shadowOf(settings).getDialogById(123)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        // GPS is turned back on so that the later steps run with GPS enabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Facebook: log in through the login dialog, then log out
        menu(settings, "Log in");
        device.run(200);
        FacebookLoginDialog login = (FacebookLoginDialog) shadowOf(settings).getDialogById(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
        // The login web view is the first child of the dialog's content spacer.
        WebView web = (WebView) ((ViewGroup) login.findViewById(ResourceTranslator.getWidgetId("content_spacer"))).getChildAt(0);
        // Browsing starts only after the dialog's first page load has been recorded. A login state
        // of 2 is then awaited, and a state of 0 must follow the logout.
        device.waitFor("the login page", 10000, () -> shadowOf(web).getLastLoadedUrl() != null);
        device.browse(web);
        device.waitFor("the login", 10000, () -> PushPluginController.instance().getSocialController().getStatus().getFacebookState() == 2);
        menu(settings, "Log out");
        assertEquals(0, PushPluginController.instance().getSocialController().getStatus().getFacebookState());

        menu(settings, "Help");
        // Help must start the in-app browser with the help page in its "url" extra.
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(ValtevoBrowser.class.getName(), help.getComponent().getClassName());
        assertEquals("http://pr6aqww.brand.example/help/sol2/en/android/settings", help.getStringExtra("url"));
        // The City Events state is checked only after the settings screen has finished and 500 ms
        // have run.
        settings.finish();
        device.run(500);
        assertEquals(4, city.getServiceState());
    }

    @Test
    public void infoShowsTheStatusAndResetWipesTheDataAndEndsTheProcess() throws Exception {
        device = Device.boot();
        device.waitFor("the connection", 30000, () -> status().getConnected());
        Activity deck = device.current();
        deck.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I, 0, KeyEvent.META_SHIFT_ON));
        InfoScreen info = device.openStarted();
        TextView text = info.findViewById(ResourceTranslator.getWidgetId("infoscreen_content"));
        device.waitFor("the status", 5000, () -> text.getText().toString().contains("- userName: demo-user"));
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C)); // the compass dialog, not the reset's
        assertTrue(shadowOf(info).getDialogById(ValtevoActivity.DIALOG_ID_COMPASS_CALIBRATION) instanceof CompassCalibrationDialog);
        shadowOf(info).getDialogById(ValtevoActivity.DIALOG_ID_COMPASS_CALIBRATION).dismiss();
        // The database must hold rows before the reset, so that the count of zero after it shows
        // the wipe.
        File db = info.getDatabasePath("valtevo_me_DB");
        assertTrue(rows(db) > 0);

        // Reset must end the process with status -99, empty data_table and close the tracking
        // connection.
        menu(info, "Reset");
        device.waitFor("the end of the process", 20000, () -> device.exitStatus() != null);
        assertEquals(-99, (int) device.exitStatus());
        assertEquals(0, rows(db));
        assertTrue(logged("tracking connection of demo-user closed"));
    }

    /**
     * Opens the app database read-only and counts the rows of data_table; try-with-resources
     * closes it again on every path.
     */
    private static long rows(File db) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(d, "data_table");
        }
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity screen, String field, String text) {
        ((EditText) screen.findViewById(ResourceTranslator.getWidgetId(field))).setText(text);
    }

    /**
     * Runs 100 ms after the click so that work posted by the click gets done before the next step.
     */
    private void click(Activity screen, String button) {
        screen.findViewById(ResourceTranslator.getWidgetId(button)).performClick();
        device.run(100);
    }

    @Test
    public void adminSetsServerUserAndFakePositionForTheRestartAndDeletesTheEvents() throws Exception {
        device = Device.boot();
        device.waitFor("the connection", 30000, () -> status().getConnected());
        Intent intent = new Intent(device.current(), AdminScreen.class);
        AdminScreen admin = device.open(intent);
        TextView statusText = admin.findViewById(ResourceTranslator.getWidgetId("admin_status"));
        device.waitFor("the status", 5000, () -> statusText.getText().toString().contains("- user: demo-user\n- connected: true"));

        // Queues four admin jobs. The first force-subscribe, sent with no feed id, must only show
        // the toast, and the one with feed 40 must go through. The combined wait needs all four
        // log lines, including 40 in the subscription list.
        type(admin, "admin_preview_code", "PREVIEW2027");
        click(admin, "add_preview_code");
        type(admin, "admin_register_name", "alien-7");
        click(admin, "register_now");
        type(admin, "admin_old_register_email", "demo@brand.example");
        type(admin, "admin_old_register_pw", "demo");
        click(admin, "register_old_now");
        click(admin, "force_subscribe"); // with no feed id yet
        assertEquals("Invalid feed id!", ShadowToast.getTextOfLatestToast());
        type(admin, "force_sub_feedid", "40");
        click(admin, "force_subscribe");
        device.waitFor("the admin jobs", 20000, () -> logged("preview code PREVIEW2027 unlocked [30]") && logged("alien registration")
                && logged("account login demo@brand.example: true") && logged("general delivery to demo-user: dashboard 2, subscriptions [1, 2, 10, 11, 12, 20, 40]"));

        // The chosen server configuration is checked only after the restart, by the fetchappid
        // request.
        click(admin, "admin_serverconfig_0");
        // The lambda below needs an effectively final variable, and admin is reassigned later in
        // the test.
        AdminScreen first = admin;
        for (String words : new String[] { "Marienplatz", "Viktualienmarkt" }) { // a second search lists its own addresses
            click(admin, "admin_search_fake");
            AlertDialog search = (AlertDialog) shadowOf(admin).getDialogById(123);
            ((EditText) search.findViewById(9876543)).setText(words);
            search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.waitFor("the addresses", 10000, () -> shadowOf(first).getDialogById(124) != null && shadowOf(first).getDialogById(124).isShowing());
            if (words.equals("Marienplatz")) {
                // The first address list is cancelled, so that the wait on the second pass sees
                // the list of the second search showing.
                shadowOf(admin).getDialogById(124).cancel();
            }
        }
        AlertDialog results = (AlertDialog) shadowOf(admin).getDialogById(124);
        // The first address of the second search is picked and then used as the fake position.
        assertEquals("Viktualienmarkt 3\n80331 Munich", results.getListView().getAdapter().getItem(0));
        shadowOf(results.getListView()).performItemClick(0);
        device.run(100);
        click(admin, "admin_use_fake_pos");
        // Finish, quit and start make a restart; the tracking connection logged at latitude
        // 48.1351 shows that the fake position is in use.
        admin.finish();
        device.quit();
        device.start();
        device.waitFor("the connection at the fake position", 30000, () -> logged("tracking connection of demo-user (mode 0) at 48.1351"));
        device.waitFor("the wall of server configuration daq..", 10000,
                () -> Device.backend().store().requests.stream().anyMatch(r -> r.startsWith("GET daqgr.brand.example/ug/fetchappid")));

        admin = device.open(intent);
        // Setting the user name and overriding the credentials each show a dialog, which is
        // dismissed. After the restart, the lookup must be logged by the new user.
        type(admin, "admin_userName", "admin-user");
        click(admin, "admin_setUserNameNow");
        ShadowDialog.getLatestDialog().dismiss();
        click(admin, "admin_override_credentials");
        ShadowDialog.getLatestDialog().dismiss();
        admin.finish();
        device.quit();
        device.start();
        device.waitFor("the lookup of the other user", 30000, () -> logged("lookup (mode 0) by admin-user"));

        admin = device.open(intent);
        File db = admin.getDatabasePath("valtevo_me_DB");
        assertTrue(rows(db) > 0);
        // Deleting the events must end the process with status -55 and leave data_table empty.
        click(admin, "admin_delete_events");
        device.waitFor("the end of the process", 20000, () -> device.exitStatus() != null);
        assertEquals(-55, (int) device.exitStatus());
        assertEquals(0, rows(db));
    }
}
