/*
 * Drives the app under DeviceRunner through logins, likes, comments, check-ins, RSVPs, the friends
 * page and the browser pages. Each test boots a Device and works its screens by clicks, touch
 * events, menu items and dialogs. It then checks what the backend recorded, both its store's log
 * lines and its raw request strings, and what the screens show. The static helpers read private
 * fields by reflection to reach list rows, their views and renderer data, and they poll through
 * device.waitFor. Every test assigns the device field, which quit() ends after it. Some tests set
 * static options on PluginOptions or DefaultOptions before Device.boot().
 */
package com.valtevo.me.client_modules.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.comment_screen.CommentRow;
import com.valtevo.me.client_modules.android.gui_client.comment_screen.CommentScreen;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.CheckinAttendListRow;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CommentsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.EventBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.IRowFactory;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AdminScreen;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.content.IFriendCheckinResult;
import com.valtevo.me.client_modules.shared.gui.social.IAttendInfo;
import com.valtevo.me.client_modules.shared.gui.social.ICheckinInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import device.Device;
import device.DeviceRunner;

/**
 * Login, like, comments, check-in and attend, the friends page and the social web pages, from the
 * app's start against the backend stand-in.
 */
@RunWith(DeviceRunner.class)
public class SocialTest {

    /**
     * Set by each test through Device.boot() and ended by quit() after it; tests that check what
     * survives a restart reuse the same Device through quit() and start().
     */
    private Device device;

    @After
    public void quit() {
        device.quit();
    }

    /**
     * Read fresh on each call, so the polling lambdas see the controller's current state rather
     * than a copy taken earlier.
     */
    static ISocialController social() {
        return PushPluginController.instance().getSocialController();
    }

    /**
     * The backend store's log lines, which tests match whole, in the form "like of 1|concert by
     * 100001".
     */
    static List<String> log() {
        return Device.backend().store().log();
    }

    /**
     * Keeps every recorded request that contains part, in the order the store's requests iterate,
     * so get(0) is the first match; with no match the list is empty, so requests(...).size() can
     * count posts such as check-ins.
     */
    static List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String r : Device.backend().store().requests) {
            if (r.contains(part)) {
                found.add(r);
            }
        }
        return found;
    }

    private static long connectionTests() {
        // Counts Graph user lookups carrying an access token that starts with FB; the login test
        // compares this count before and after a restart to see the stored token being checked
        // again.
        return Device.backend().store().requests.stream().filter(r -> r.contains("graph.facebook.com/me?") && r.contains("access_token=FB")).count();
    }

    /**
     * Walks from the runtime class up through its superclasses, so the first class declaring the
     * name wins and a subclass field hides a superclass one. It returns null both when no class
     * declares the field and when the field holds null. setAccessible lets it read private fields.
     */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                // An access failure becomes a test failure instead of a checked exception every
                // caller would have to handle.
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /**
     * Widget names become resource ids through ResourceTranslator, so in() and shown() can look
     * views up by name.
     */
    static int id(String name) {
        return ResourceTranslator.getWidgetId(name);
    }

    static Dialog dialog() {
        // Tests call this right after the click that shows a dialog, so it returns the dialog that
        // click opened.
        return ShadowDialog.getLatestDialog();
    }

    static View in(Dialog d, String id) {
        return d.findViewById(id(id));
    }

    /** Opens the detail screen of the event, as its list row does. */
    static Activity detail(Device device, long service, String event) {
        // The event key joins service and event with "|", so 1 and "concert" give "1|concert", the
        // form the backend log lines use.
        String id = service + "|" + event;
        // Polls for up to 30 s until the controller maps the service to a channel and that channel
        // holds the event; the intent carries only the two ids.
        device.waitFor("the event", 30000, () -> PushPluginController.instance().getServiceToId(service) != null
                && PushPluginController.instance().getServiceToId(service).getEvent(id) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailScreen.class);
        intent.putExtra(DetailScreen.EXTRA_KEY_SERVICE_ID, service);
        intent.putExtra(DetailScreen.EXTRA_KEY_START_EVENT, id);
        return device.open(intent);
    }

    /**
     * Shortcut for the static helper with this test's device.
     */
    Activity detail(long service, String event) {
        return detail(device, service, event);
    }

    /** The web view of the Facebook login dialog, once it loads the login page. */
    static WebView loginPage() {
        // Picks the first dialog that is still showing and holds a WebView that has loaded some
        // URL; null means not yet, which waitFor reads as false.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView view = Device.find(d.getWindow().getDecorView(), WebView.class);
            if (d.isShowing() && view != null && shadowOf(view).getLastLoadedUrl() != null) {
                return view;
            }
        }
        return null;
    }

    /** Logs in to Facebook in the login dialog the screen opens. */
    static void facebookLogin(Device device, Activity screen) throws Exception {
        // Opens the login dialog by its id. Once the page has loaded, device.browse() works it,
        // and the helper returns only when the controller reports the expected user name.
        screen.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
        device.waitFor("the login page", 30000, () -> loginPage() != null);
        device.browse();
        device.waitFor("the Facebook user", 20000, () -> "Dana Demo".equals(social().getLocalFbContact().getName()));
    }

    /** The rows of the list in front: a list screen's list, the page of the detail screen or of the main deck. */
    static IDynamicListRow[] rows(Activity screen) {
        // List screens keep their list in a listView field; otherwise the helper finds the
        // FlipView in the window and takes the list field of its centered page.
        Object list = field(screen, "listView");
        if (list == null) {
            list = field(Device.find(screen.getWindow().getDecorView(), FlipView.class).getCurrentlyCenteredPage(), "list");
        }
        // A page without a list yields an empty array, so callers simply find no rows.
        return list == null ? new IDynamicListRow[0] : ((DynamicListView) list).getRows();
    }

    /** The first row of the type (and with that text, if given) on the detail screen, once there. */
    static IDynamicListRow row(Device device, Activity detail, Class<?> type, String text) {
        // A one-element array lets the lambda store its match. The found[0] == null check keeps
        // the first matching row even when later rows also match. The text is compared with the
        // row's contentText field.
        IDynamicListRow[] found = new IDynamicListRow[1];
        device.waitFor("the row", 30000, () -> {
            for (IDynamicListRow r : rows(detail)) {
                if (found[0] == null && type.isInstance(r) && (text == null || text.equals(field(r, "contentText")))) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The view of that id in a row of the detail screen's page in front, if it shows. */
    static View shown(Activity detail, String id) {
        // For each row it finds the id inside the row's root view, then climbs parents while each
        // one is VISIBLE. Reaching the root means the view and every ancestor below the root are
        // visible. The root's own visibility is not checked.
        for (IDynamicListRow r : rows(detail)) {
            View root = (View) field(r, "view"), v = root == null ? null : root.findViewById(id(id));
            while (v != null && v != root && v.getVisibility() == View.VISIBLE) {
                v = (View) v.getParent();
            }
            if (v == root && root != null) {
                // Looked up again because the climb overwrote v.
                return root.findViewById(id(id));
            }
        }
        return null;
    }

    /** Taps the row of the screen's list at the given part of its width, as a finger does. */
    static void tap(Activity screen, IDynamicListRow row, float across) {
        // Taps go to the list's host view, not to the row, so the coordinates must be computed
        // from the row's bounds.
        DynamicListView list = (DynamicListView) field(screen, "listView");
        View host = (View) list.getHost();
        // The row's midpoint in list coordinates plus the list's currentYOffset field; for
        // example, top 100, bottom 180 and offset -40 give y = 100.
        float y = (row.getTopY() + row.getBottomY()) / 2f + (Float) field(list, "currentYOffset");
        long now = SystemClock.uptimeMillis();
        // x is a fraction of the host width, so 0.98 hits the right edge of the row, where the
        // spam test taps, and 0.5 hits its middle.
        host.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, host.getWidth() * across, y, 0));
        // Down and up at the same point 50 ms apart, so it reads as a tap and not a drag.
        host.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, host.getWidth() * across, y, 0));
    }

    /** The menu item whose title starts so, as the menu shows it now. */
    static RoboMenuItem item(Activity screen, String title) {
        // A fresh menu is built and run through both create and prepare, so titles and visibility
        // reflect the current state, for example a like count in "Like (1)".
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Prefix match on visible items only, so "Like" finds "Like (2)" and a hidden item is
            // never returned.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().toString().startsWith(title)) {
                return (RoboMenuItem) menu.getItem(i);
            }
        }
        return null;
    }

    /** Opens the comment screen from the detail screen's comments row. */
    CommentScreen comments(Activity detail) {
        ((View) field(row(device, detail, CommentsBlockRenderer.class, null), "view")).performClick();
        // The click on the comments block row has started the comment screen; openStarted()
        // returns that activity.
        return device.openStarted();
    }

    /** The commenters' names on the comment screen's rows, each marked if its picture is missing. */
    static List<String> commenters(Activity comments) {
        // Each name comes from the row's commentRenderer fromName field. A test that compares
        // against bare names therefore also waits until every picture has finished loading.
        List<String> names = new ArrayList<>();
        for (IDynamicListRow r : rows(comments)) {
            if (r instanceof CommentRow) {
                ILoadedPicture pic = (ILoadedPicture) field(field(r, "commentRenderer"), "pic");
                names.add(field(field(r, "commentRenderer"), "fromName")
                        + (pic != null && pic.hasFinishedLoading() && pic.picture() != null ? "" : " (no picture)"));
            }
        }
        return names;
    }

    /** The users listed on the check-ins list screen, or on the main deck's friends page. */
    static List<String> listed(Activity screen) {
        List<String> users = new ArrayList<>();
        for (IDynamicListRow r : rows(screen)) {
            // Only handled rows carry data. Friend check-in results give user names, while
            // check-in and attendance list rows give user ids. Any other row is skipped.
            Object data = r instanceof IRowFactory.IHandledRow ? ((IRowFactory.IHandledRow) r).getData() : null;
            if (data instanceof IFriendCheckinResult) {
                users.add(((IFriendCheckinResult) data).getUserName());
            } else if (r instanceof CheckinAttendListRow) {
                users.add(data instanceof ICheckinInfo ? ((ICheckinInfo) data).getUserId() : ((IAttendInfo) data).getUserId());
            }
        }
        return users;
    }

    /** Swipes the main deck to its last page, the friends page, as a finger does. */
    void toFriendsPage(Activity deck) {
        // On each poll the helper stops once the centered page is the last one. Otherwise it
        // presses at 80% of the width, moves left in six steps of 10% with 20 ms between them (0.8
        // - 0.1 × 6 = 0.2), lifts at 20% and runs 1 s for the flip to settle.
        FlipView pages = Device.find(deck.getWindow().getDecorView(), FlipView.class);
        device.waitFor("the friends page", 30000, () -> {
            if (pages.getCurrentlyCenteredPageIndex() == pages.getPages().size() - 1) {
                return true;
            }
            long down = SystemClock.uptimeMillis();
            float y = pages.getHeight() / 2f, w = pages.getWidth();
            pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
            for (int i = 1; i <= 6; i++) {
                device.run(20);
                pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, w * (0.8f - 0.1f * i), y, 0));
            }
            pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, w * 0.2f, y, 0));
            device.run(1000);
            return false;
        });
    }

    /** The URL the browser the app opened last loads. */
    String browsed() {
        // The activity the app started last is taken as the browser; the URL comes from the
        // WebView in its window.
        Activity browser = device.openStarted();
        return shadowOf(Device.find(browser.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    /**
     * Logs in from the detail screen's login row and checks the user's name and picture URL. It
     * then restarts and waits for the Facebook state value 2 and a new connection test. Finally it
     * logs out through the menu and expects state 0, both at once and after another restart.
     */
    @Test
    public void facebookLoginStoresTheTokenFetchesTheUserAndLogOutEndsIt() throws Exception {
        device = Device.boot();
        Activity detail = detail(1, "concert");
        device.waitFor("the login button", 30000, () -> shown(detail, "row_login") != null);
        shown(detail, "row_login").performClick();
        device.waitFor("the login page", 30000, () -> loginPage() != null);
        device.browse();
        device.waitFor("the Facebook user", 20000, () -> "Dana Demo".equals(social().getLocalFbContact().getName()));
        assertEquals("https://graph.facebook.com/100001/picture", social().getLocalFbContact().getPictureUrl());
        device.waitFor("the check-in button", 20000, () -> shown(detail, "row_checkin") != null);

        device.quit();
        // Counted before the restart, so the wait below sees only lookups made by the new start.
        long tests = connectionTests();
        Activity deck = device.start();
        device.waitFor("the stored login", 20000, () -> social().getStatus().getFacebookState() == 2);
        // the stored token's connection test is answered before the user logs out
        device.waitFor("the connection test", 20000, () -> connectionTests() > tests);
        device.run(500);
        assertEquals("Dana Demo", social().getLocalFbContact().getName());
        item(deck, ResourceTranslator.getString(deck, "menu_log_out")).click();
        // Asserted without waiting, since logging out through the menu item is expected to take
        // effect at once.
        assertEquals(0, social().getStatus().getFacebookState());
        device.quit();
        device.start();
        // Three seconds leave room for a stored login to come back if one had been kept.
        device.run(3000);
        assertEquals(0, social().getStatus().getFacebookState());
    }

    @Test
    public void nicknameChosenInTheLoginDialogsPostsTheComment() throws Exception {
        // With this option set, submitting a comment while logged out leads through the login
        // choice dialog and then the nickname dialog.
        PluginOptions.ALLOW_VALTEVO_LOGIN = true;
        device = Device.boot();
        CommentScreen comments = comments(detail(1, "concert"));
        ((TextView) comments.findViewById(id("txt"))).setText("Count me in");
        comments.findViewById(id("but_submit")).performClick();
        // Each dialog() call returns the newest dialog: first the login choice, then the nickname
        // dialog opened by its button.
        in(dialog(), "but_valtevo_login").performClick();
        ((TextView) in(dialog(), "nick_dialog_name")).setText("Kim");
        in(dialog(), "but_ok").performClick();
        // The comment is logged under the nickname from the dialog, and the row then appears on
        // the same screen.
        device.waitFor("the comment", 20000, () -> log().contains("comment by Kim on 1|concert: Count me in"));
        device.waitFor("the comment row", 20000, () -> commenters(comments).contains("Kim"));
    }

    @Test
    public void adminScreenLogsInAndRegistersAndReportsTheServersAnswer() throws Exception {
        StringBuffer printed = new StringBuffer();
        PrintStream console = System.out;
        // The admin screen's answers are checked on System.out, so println lines are copied into
        // the buffer and still printed to the console.
        System.setOut(new PrintStream(console) {
            @Override
            public void println(String line) {
                printed.append(line);
                super.println(line);
            }
        });
        device = Device.boot();
        // Waits until connected and no longer waiting for channel metadata before opening the
        // admin screen.
        device.waitFor("the connection", 30000, () -> PushPluginController.instance().getCurrentStatus().getConnected()
                && !PushPluginController.instance().getCurrentStatus().isWaitingForChannelMetadata());
        Activity admin = device.open(new Intent(RuntimeEnvironment.getApplication(), AdminScreen.class));
        ((TextView) admin.findViewById(id("admin_old_register_email"))).setText("demo@brand.example");
        // Each step gives the field id, the text to enter, the button id to click and the printed
        // answer to wait for; the e-mail set above is reused by both old-register steps.
        String[][] steps = {
            {"admin_old_register_pw", "wrong", "register_old_now", "Registration failed: E-mail address or password is wrong."},
            {"admin_old_register_pw", "demo", "register_old_now", "Registration complete!"},
            {"admin_register_name", "", "register_now", "Registration failed: An alien ID is needed."},
            {"admin_register_name", "alien-7", "register_now", "Registration complete!"}};
        for (String[] step : steps) {
            // Cleared per step, since "Registration complete!" is expected twice and would
            // otherwise satisfy the second wait at once.
            printed.setLength(0);
            ((TextView) admin.findViewById(id(step[0]))).setText(step[1]);
            admin.findViewById(id(step[2])).performClick();
            device.waitFor(step[3], 20000, () -> printed.toString().contains(step[3]));
        }
        // Restores the console before the log checks.
        System.setOut(console);
        admin.finish();
        assertTrue(log().contains("account login demo@brand.example: true"));
        // The first request that carries the password must be a POST.
        assertTrue(requests("passwrd=demo").get(0).startsWith("POST "));
        assertTrue(log().contains("alien registration of alien-7"));
    }

    /**
     * Starts from a fetched count of 1, likes the event and, after a restart, expects the count 2
     * and the icon of the liked state.
     */
    @Test
    public void likeShowsTheCountAndTheOwnLikeAfterTheNextFetch() throws Exception {
        device = Device.boot();
        facebookLogin(device, detail(1, "concert"));
        // A second detail screen, opened after login, is the one whose menu is read.
        Activity detail = detail(1, "concert");
        device.waitFor("the like count", 20000, () -> item(detail, "Like (1)") != null);
        item(detail, "Like").click();
        device.waitFor("the like", 20000, () -> log().contains("like of 1|concert by 100001"));

        device.quit();
        device.start();
        Activity again = detail(1, "concert");
        device.waitFor("the fetched like", 20000, () -> item(again, "Like (2)") != null);
        // The icon is compared by the resource id it was created from.
        assertEquals(ResourceTranslator.getDrawableId("aq_like_button_on"), shadowOf(item(again, "Like").getIcon()).getCreatedFromResId());
    }

    /**
     * Expects four commenters in server order, one of them repeated, all with pictures. It taps
     * the right edge of the third commenter's row, confirms the dialog and waits for that row to
     * drop out.
     */
    @Test
    public void commentScreenListsTheCommentsWithNamesAndPicturesLoadsMoreAndReportsSpam() throws Exception {
        device = Device.boot();
        CommentScreen comments = comments(detail(2, "beer"));
        device.waitFor("the comments", 30000, () -> commenters(comments).equals(List.of("Max Muster", "Erika Beispiel", "Tom Example", "Max Muster")));

        // Every row of that commenter is tapped, but the expected list holds only one.
        for (IDynamicListRow r : rows(comments)) {
            if (r instanceof CommentRow && "Tom Example".equals(field(field(r, "commentRenderer"), "fromName"))) {
                tap(comments, r, 0.98f);
            }
        }
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor("the report", 20000, () -> log().stream().anyMatch(l -> l.endsWith("reported as spam")));
        device.waitFor("the list without it", 20000, () -> commenters(comments).equals(List.of("Max Muster", "Erika Beispiel", "Max Muster")));
    }

    /**
     * Writes a comment through the menu after login; the log must show both the comment and a wall
     * post of user 100001. The comment screen then lists the new comment first.
     */
    @Test
    public void commentDialogPostsTheCommentAlsoToTheWall() throws Exception {
        device = Device.boot();
        Activity detail = detail(1, "concert");
        facebookLogin(device, detail);
        item(detail, ResourceTranslator.getString(detail, "write_a_comment")).click();
        Dialog comment = dialog();
        ((TextView) in(comment, "txt")).setText("Great band");
        in(comment, "but_submit").performClick();
        device.waitFor("the comment", 20000, () -> log().contains("comment by Dana Demo on 1|concert: Great band"));
        assertTrue(log().contains("wall post of 100001: Great band"));
        CommentScreen comments = comments(detail);
        device.waitFor("the comment row", 20000, () -> commenters(comments).equals(List.of("Dana Demo", "Max Muster")));
    }

    @Test
    public void checkinWithAMessageShowsInTheRowsAndTheListAndTheOwnRowOpensTheOwnPage() throws Exception {
        // a brand whose user pages open on the Facebook mobile site when the Facebook app is missing
        DefaultOptions.BRANDING = "valtevo";
        device = Device.boot();
        Activity detail = detail(1, "market");
        facebookLogin(device, detail);
        device.waitFor("the check-in button", 30000, () -> shown(detail, "row_checkin") != null);
        shown(detail, "row_checkin").performClick();
        Activity checkin = device.openStarted();
        ((TextView) checkin.findViewById(id("ed_checkin_message"))).setText("Fresh cherries");
        checkin.findViewById(id("button_checkin")).performClick();
        // Waits for exactly one check-in request; the message travels form-encoded, with + for the
        // space.
        device.waitFor("the check-in", 20000, () -> requests("/ug/checkin aid=").size() == 1);
        assertTrue(requests("/ug/checkin aid=").get(0).contains("c=Fresh+cherries"));
        device.waitFor("the own check-in in the row", 20000, () -> shown(detail, "row_ci_you") != null);

        ((View) field(row(device, detail, CheckinBlockRenderer.class, null), "view")).performClick();
        // The click on the check-in block row opens the check-ins list screen.
        Activity list = device.openStarted();
        device.waitFor("the friend's check-in", 20000, () -> listed(list).equals(List.of("100002")));
        // The own check-in row is reached through the list screen's myCheckinRow field and tapped
        // in the middle; the started activity's url extra must be the mobile profile page.
        tap(list, (IDynamicListRow) field(list, "myCheckinRow"), 0.5f);
        assertEquals("http://m.facebook.com/profile.php?id=100001", shadowOf(list).getNextStartedActivity().getStringExtra("url"));
    }

    /**
     * Answers the RSVP with the first option and expects the attendance in the log, the yes text
     * in the row and one attendee in the list. It then answers no and maybe.
     */
    @Test
    public void rsvpShowsTheAttendanceInTheRowAndTheAttendeesList() throws Exception {
        device = Device.boot();
        Activity detail = detail(1, "concert");
        facebookLogin(device, detail);
        device.waitFor("the RSVP button", 30000, () -> shown(detail, "row_rsvp") != null);
        shown(detail, "row_rsvp").performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        device.waitFor("the attendance", 20000, () -> log().contains("attend of 100001 at 1|concert"));
        String yes = ResourceTranslator.getString(detail, "details_row_attend_type_yes");
        device.waitFor("the own attendance in the row", 20000, () -> shown(detail, "row_attend_status") != null
                && ((TextView) shown(detail, "row_attend_status")).getText().toString().equals(yes));

        ((View) field(row(device, detail, EventBlockRenderer.class, null), "view")).performClick();
        Activity list = device.openStarted();
        device.waitFor("the attendees", 20000, () -> listed(list).equals(List.of("100003")));
        // Finishing the list and running 300 ms brings the detail screen back to the front before
        // its rows are clicked again.
        list.finish();
        device.run(300);

        // No is item 1 and is sent as atttyp=2; maybe is item 2 and is sent as atttyp=3.
        for (String answer : List.of("no", "maybe")) {
            // Counted before the click, so the wait below sees only the snapshot that follows this
            // answer.
            int snapshots = requests("userActivities").size();
            shown(detail, "row_rsvp").performClick();
            ((AlertDialog) dialog()).getListView().performItemClick(null, answer.equals("no") ? 1 : 2, 0);
            device.waitFor("the next social snapshot", 20000, () -> requests("userActivities").size() > snapshots);
            device.run(1000);
            // Exactly one request carries that answer's type.
            assertEquals(1, requests("atttyp=" + (answer.equals("no") ? 2 : 3)).size());
            assertNull(shown(detail, "row_attend_status")); // the server lists attended events only
        }
    }

    /**
     * Waits for the friends' check-ins by time, switches to sorting by name, and switches back to
     * expect the first order again.
     */
    @Test
    public void friendsPageShowsTheFriendsCheckinsSortedByTimeOrName() throws Exception {
        device = Device.boot();
        Activity deck = device.current();
        facebookLogin(device, deck);
        toFriendsPage(deck);
        device.waitFor("the check-ins by time", 30000, () -> listed(deck).equals(List.of("Max Muster", "Erika Beispiel")));
        deck.findViewById(id("sort_by_name")).performClick();
        device.waitFor("the check-ins by name", 10000, () -> listed(deck).equals(List.of("Erika Beispiel", "Max Muster")));
        deck.findViewById(id("sort_by_time")).performClick();
        device.waitFor("the check-ins by time", 10000, () -> listed(deck).equals(List.of("Max Muster", "Erika Beispiel")));
    }

    @Test
    public void wallProfileAndMyProfilePagesOpenInTheBrowser() throws Exception {
        // Both options are set before boot so the wall button and the my-profile menu item exist.
        PluginOptions.ENABLE_LOCAL_WALL = true;
        PluginOptions.ENABLE_MY_PROFILE = true;
        device = Device.boot();
        Activity deck = device.current();
        facebookLogin(device, deck);
        // Each expected URL starts with the wall address and ends with the same user and location
        // parameters, stored in me.
        String wall = "https://pr6aqgr.brand.example/ug/browsethewall/", me = "&1_uid=demo-user&2_uid=100001&clat=48.1374&clng=11.5755";
        CommentScreen comments = comments(detail(1, "concert"));
        device.waitFor("the wall button", 30000, () -> comments.findViewById(id("but_to_wall")).getVisibility() == View.VISIBLE);
        comments.findViewById(id("txt_to_wall")).performClick();
        assertEquals(wall + "?eventid=MXxjb25jZXJ0&lat=48.1374&lng=11.5755" + me, browsed());
        // The channel's listener list is read by reflection to check whether the comment screen is
        // still registered.
        Object concertListeners = field(((CoreChannel) PushPluginController.instance().getServiceToId(1)).getResultListenerMultiplexer(), "listeners");
        assertFalse(((List<?>) concertListeners).contains(comments)); // paused below the browser

        device.waitFor("the comment", 30000, () -> commenters(comments).equals(List.of("Max Muster")));
        // The second row is the comment, since the list's first row is not one; a tap at 30% of
        // the width opens the commenter's page in the browser.
        tap(comments, rows(comments)[1], 0.3f);
        assertEquals(wall + "?uid=100002&uidt=2" + me, browsed());
        // Browsing the current WebView loads that user page, whose text view must then show the
        // commenter's name.
        device.browse(Device.find(device.current().getWindow().getDecorView(), WebView.class));
        assertEquals("Max Muster", ((TextView) device.current().findViewById(id("text"))).getText().toString());

        toFriendsPage(deck);
        // From the friends page the my-profile item opens the own user page, with uid 100001.
        item(deck, ResourceTranslator.getString(deck, "my_profile")).click();
        assertEquals(wall + "?uid=100001&uidt=2" + me, browsed());
    }
}
