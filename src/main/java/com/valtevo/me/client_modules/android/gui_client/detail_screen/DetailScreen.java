/*
 * Shows one service's events as flippable pages and keeps read state, favourites, analytics and a
 * widget's position in step with the page the user is on. onResume resolves the service from the
 * intent, either directly or through a widget's stored config. It registers as event listener and
 * calls showEvents, which rebuilds every page and passes the visible event to eventShown; page
 * flips reach eventShown through pageFocusChanged. shownEvent and shownSince are the shared state
 * that eventShown and onPause use to time page views, and the menu, row clicks and dialogs all act
 * on shownEvent. Event-list callbacks are moved to the UI thread and rebuild the pages through
 * eventsChanged.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.comment_screen.CommentScreen;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.AddressBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CheckinBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.CommentsBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks.EventBlockRenderer;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentSession;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.content_aloqame.GuiShareContentBlock;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IAction;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IInputFormAction;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.UrlAction;

import java.util.ArrayList;

/**
 * The detail screen of one service's events: one ContentBlockPage per event in a FlipView,
 * starting at the event named in the intent. Started with the extras serviceId and startEvent, or
 * from a widget with widgetMod (the widget's id; its config names the service) and startEvent.
 */
public class DetailScreen extends ValtevoActivity implements ADynamicListRow.IRowClickListener, FlipView.IPageFocusListener, IEventListener {

    /**
     * Read with getLongExtra, so the id is a long; -1 when the extra is absent.
     */
    public static final String EXTRA_KEY_SERVICE_ID = "serviceId";

    /**
     * An int; its mere presence switches onResume to the widget path, whatever the value.
     */
    public static final String EXTRA_KEY_WIDGET_ID = "widgetMod";

    /**
     * onPause rewrites this extra to the event then shown, so a later onResume reopens that event.
     */
    public static final String EXTRA_KEY_START_EVENT = "startEvent";

    /**
     * Shown from favoriteEvent and built in createDialog as a QuickTipDialog.
     */
    private static final int DIALOG_ID_FAVORITE_QUICKTIP = 656;

    /**
     * Built in createDialog into the attendance choice list.
     */
    private static final int DIALOG_ID_RSVP = 657;

    /** An event shown for longer than this is marked read. */
    private static final int TIME_SPAN_TO_READ = 200;

    /** Page views shorter than this are not reported. */
    private static final int MIN_PAGE_VIEW_TIME = 1000;

    /**
     * Set to null in onDestroy; runnables posted later test it for null before touching the pages.
     */
    private FlipView flipView;

    /** The rows' views live here, behind the flip view. */
    private RelativeLayout rowRoot;

    /**
     * Null when the intent names no known service or a widget's service is not yet loaded; then no
     * pages are built.
     */
    private IService service;

    /**
     * Kept in page order: index i here is page i of flipView, which pageFocusChanged and the
     * analytics index both rely on.
     */
    private final ArrayList<IPushEvent> events = new ArrayList<IPushEvent>();

    /**
     * The event on the visible page, or null with no pages; eventShown compares it by identity.
     */
    private IPushEvent shownEvent;

    /** The start event while it has not arrived (a widget opens this screen as the backend starts). */
    private String pendingStartEvent;

    /**
     * Milliseconds timestamp from which the current page view is timed.
     */
    private long shownSince;

    /**
     * Unlike shownEvent it is not reset to null, so the back key can still report the channel
     * closed after the pages have emptied.
     */
    private IPushEvent latestShownEvent;

    /**
     * -1 unless opened from a widget; every other method tests it with >= 0.
     */
    private int widgetID = -1;

    /**
     * onResume runs on every return to the screen, but the widget click is reported only once per
     * activity instance.
     */
    private boolean widgetClickReported = false;

    /**
     * Runs the delayed read marking on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Created empty in fillMenu; onPrepareOptionsMenu fills in its title, icon and visibility.
     */
    private MenuItem likeItem;

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {
        // The title still names the activity outside the window, although the next line hides the
        // title bar.
        setTitle(getString(ResourceTranslator.getStringId("detail_screen")));
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_details"));

        FrameLayout contentSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        // The pages place their row views in this layout.
        rowRoot = new RelativeLayout(this);
        // The layout paints nothing of its own, so drawing can skip it.
        rowRoot.setWillNotDraw(true);
        // Added before flipView, so the FrameLayout draws it beneath the flip view.
        contentSpacer.addView(rowRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        flipView = new FlipView(this);
        flipView.setBackground(PluginLayout.backgroundFactory.createDrawable(this));
        flipView.setHeaderHeight((int) ResourceTranslator.getDimension(this, "overview_screen_header_height"));
        // The page header takes 55 percent of the width.
        flipView.setHeaderWidthPercentage(0.55f);
        flipView.setShowPageIndicator(false);
        contentSpacer.addView(flipView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    @Override
    protected void onResume() {
        // Each resume reads the intent again and rebuilds all pages, so events changed while
        // paused show up.
        super.onResume();
        IPluginController ppc = PushPluginController.instance();
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_KEY_WIDGET_ID)) {
            // A widget may open this screen while the backend is not running.
            PluginControl.startValtevoBackendAsynch(this);
            widgetID = intent.getIntExtra(EXTRA_KEY_WIDGET_ID, -1);
            WidgetConfig wc = WidgetPersistentData.getWidgetConfig(this, widgetID);
            // Without a stored config the service stays null and the screen stays empty until
            // eventsChanged finds it.
            service = wc == null ? null : ppc.getServiceToId(wc.getServiceID());
            if (wc != null && !widgetClickReported) {
                widgetClickReported = true;
                ppc.getAnalyticsReporter().reportWidgetClick(wc.getServiceID(), widgetID);
            }
        } else {
            service = ppc.getServiceToId(intent.getLongExtra(EXTRA_KEY_SERVICE_ID, -1));
        }
        if (service != null) {
            ppc.setServiceRead(service);
        }
        // Registers even when service is null; eventsChanged replaces this registration once the
        // widget's service is known.
        ppc.addEventListener(this, service);
        header.showService(service);

        IPushEvent start = null;
        String startEventId = intent.getStringExtra(EXTRA_KEY_START_EVENT);
        if (service != null && startEventId != null) {
            start = service.getEvent(startEventId);
        }
        // An id whose event is not there yet is kept so eventsChanged can jump to it on arrival; a
        // found event or no id leaves nothing pending.
        pendingStartEvent = start == null ? startEventId : null;
        // Restarts the view timer so time spent away from the screen does not count towards the
        // next page view.
        shownSince = System.currentTimeMillis();
        // Paired with the removal in onPause, so the listener is added once per resume.
        flipView.addPageFocusListener(this);
        showEvents(start);
    }

    /**
     * Rebuilds the pages from the service's events and shows the given event, or the first.
     */
    private void showEvents(IPushEvent toShow) {
        for (FlipView.IFlipPage page : flipView.getPages()) {
            // Old pages are cleaned up before they are dropped.
            page.cleanUp();
        }
        flipView.removeAllPages();
        // Removes the row views of the old pages along with them.
        rowRoot.removeAllViews();
        events.clear();
        if (service != null) {
            IPushEvent[] serviceEvents = service.getEvents();
            for (int i = 0; i < serviceEvents.length; i++) {
                events.add(serviceEvents[i]);
            }
        }
        for (int i = 0; i < events.size(); i++) {
            IPushEvent event = events.get(i);
            // Each page gets the shared rowRoot to place its row views in.
            ContentBlockPage page = new ContentBlockPage(this, event.getHeadline(), rowRoot);
            page.setPageBackground(PluginLayout.backgroundFactory.createDrawable(this));
            // Added at index i, so the page order matches the events list.
            flipView.addPage(page, i);
            page.repopulate(service, event, false);
        }
        // indexOf gives -1 for a null or vanished event, which max turns into page 0; a removed
        // shown event therefore falls back to the first page.
        int index = Math.max(0, events.indexOf(toShow));
        // With zero or one page, flipping is switched off.
        flipView.disableFlipping(events.size() < 2);
        if (!events.isEmpty()) {
            flipView.flipImmediatelyToPageIndex(index);
            eventShown(events.get(index));
        } else {
            // eventShown(null) reports the last view and clears shownEvent.
            eventShown(null);
        }
    }

    @Override
    public void pageFocusChanged(FlipView.IFlipPage newFocus) {
        // Maps the page to its event by position; pages not found (-1) or beyond the event list
        // are ignored.
        int index = flipView.getPages().indexOf(newFocus);
        if (index >= 0 && index < events.size()) {
            eventShown(events.get(index));
        }
    }

    /**
     * Completes the event shown. A newly shown one also reports the view of the event left, is
     * marked read once it has been shown a moment and puts its favourite star into the header.
     */
    private void eventShown(final IPushEvent event) {
        if (event != null) {
            // Also when only the pages were rebuilt: their blocks may be new and want completing.
            PushPluginController.instance().requestPushEventCompletion(event);
        }
        // A rebuild that keeps the same event neither reports a view nor restarts the timer.
        if (event == shownEvent) {
            return;
        }
        // Must come before the fields change, as it times and reports the old shownEvent.
        reportPageViewOfShownEvent();
        shownEvent = event;
        shownSince = System.currentTimeMillis();
        if (event == null) {
            // With no event the star button and latestShownEvent keep their previous state.
            return;
        }
        latestShownEvent = event;
        // After 200 ms the runnable checks that the same event is still shown, so an event flipped
        // past sooner is not marked read; leaving it at 150 ms means shownEvent differs and
        // nothing happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shownEvent == event) {
                    PushPluginController.instance().setEventRead(event);
                }
            }
        }, TIME_SPAN_TO_READ);
        showFavoriteStar();
    }

    private void reportPageViewOfShownEvent() {
        // Example: an event shown at t = 0 and left at t = 1500 reports 1500 ms with its list
        // index; one left at t = 800 reports nothing. The index is -1 if the event has left the
        // list.
        long watchTime = System.currentTimeMillis() - shownSince;
        if (shownEvent != null && watchTime > MIN_PAGE_VIEW_TIME) {
            PushPluginController.instance().getAnalyticsReporter().reportPageView(shownEvent, watchTime, events.indexOf(shownEvent));
        }
    }

    private void showFavoriteStar() {
        if (shownEvent != null) {
            // A favourite shows the unset button, any other event the set button; each click calls
            // favoriteEvent.
            header.showButton(shownEvent.isFavorite() ? IHeader.BUTTON_UNSET_FAVORITE : IHeader.BUTTON_SET_FAVORITE, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    favoriteEvent();
                }
            });
        }
    }

    private void favoriteEvent() {
        if (shownEvent != null) {
            // The quick tip is shown only while shouldShowQuicktip allows it; the favourite
            // toggles either way.
            if (QuickTipDialog.shouldShowQuicktip(this, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE)) {
                showDialog(DIALOG_ID_FAVORITE_QUICKTIP);
            }
            PushPluginController.instance().setEventAsFavorite(shownEvent, !shownEvent.isFavorite());
            // Chooses the button again from isFavorite after the change.
            showFavoriteStar();
        }
    }

    @Override
    protected void onPause() {
        // Closes the running page view; the timer is reset so the same span is not reported twice.
        reportPageViewOfShownEvent();
        shownSince = System.currentTimeMillis();
        IPluginController ppc = PushPluginController.instance();
        if (service != null) {
            ppc.setServiceRead(service);
        }
        ppc.removeEventListener(this);
        flipView.removePageFocusListener(this);
        // Removed first so that with no event shown the next resume starts at the first page.
        getIntent().removeExtra(EXTRA_KEY_START_EVENT);
        if (shownEvent != null) {
            // Coming back shows the same event again.
            getIntent().putExtra(EXTRA_KEY_START_EVENT, shownEvent.getID());
            // For a widget screen, the shown event's list index is written into the widget's
            // stored config.
            WidgetConfig wc = widgetID < 0 ? null : WidgetPersistentData.getWidgetConfig(this, widgetID);
            if (wc != null) {
                wc.setCurrentEventIndex(events.indexOf(shownEvent));
                WidgetPersistentData.setWidgetConfig(this, widgetID, wc);
            }
        }
        for (FlipView.IFlipPage page : flipView.getPages()) {
            ((ContentBlockPage) page).onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field lets the late runnables in handleEventChanged and eventsChanged skip
        // the view.
        flipView.cleanUp();
        flipView = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key always reports the channel closed for the last event seen, even when it
            // then goes on to the default handling.
            if (latestShownEvent != null) {
                PushPluginController.instance().getAnalyticsReporter().reportChannelClosed(latestShownEvent);
            }
            // Opened from outside the app (a notification or the widget): back goes to the main
            // deck.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 || widgetID >= 0) {
                // Returning true consumes the key, so the default back handling does not also run.
                closeAllActivities();
                startActivity(new Intent(this, OverviewScreen.class));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Like (as the like button of the former flip list screen did), comment (in the comment
     * dialog), then help.
     */
    @Override
    public void fillMenu(Menu menu) {
        // Starts with an empty title; onPrepareOptionsMenu sets title and icon each time the menu
        // is about to show.
        likeItem = menu.add("");
        likeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                likeEvent();
                return true;
            }
        });
        MenuItem comment = menu.add(ResourceTranslator.getString(this, "write_a_comment"));
        comment.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                commentEvent();
                return true;
            }
        });
        // The help item exists only when this option is on.
        if (PluginOptions.SHOW_VALTEVO_HELP) {
            MenuItem help = menu.add(ResourceTranslator.getString(this, "menu_help"));
            help.setIcon(android.R.drawable.ic_menu_help);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("DetailScreen");
                    Intent intent = new Intent(getBaseContext(), ValtevoBrowser.class);
                    // The browser gets the help page's URL and an info flag.
                    intent.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_FLIPLIST));
                    intent.putExtra("info", true);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * The like item shows the like count of the event shown and, by its icon, the own like.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ISocialInfo info = shownEvent == null ? null : shownEvent.getSocialInfo();
        // Hidden when no event is shown or its social info is missing or not likable.
        likeItem.setVisible(info != null && info.isLikable());
        if (info != null) {
            // Example: an overall like count of 3 gives the title Like (3).
            likeItem.setTitle("Like (" + info.getLikeCountOverall() + ")");
            // Liked shows the on icon, an unknown state the unknown icon, and any other state the
            // off icon.
            likeItem.setIcon(ResourceTranslator.getDrawableId(info.getLikeState() == ISocialInfo.LIKE_STATE_LIKED ? "aq_like_button_on"
                    : info.getLikeState() == ISocialInfo.LIKE_STATE_UNKNOWN ? "aq_like_button_unknown" : "aq_like_button_off"));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Likes the event shown, or takes the like back if it is liked.
     */
    private void likeEvent() {
        if (shownEvent != null && shownEvent.getSocialInfo().isLikable()) {
            // Passes true to like when the event is not liked yet, and false to take a like back.
            PushPluginController.instance().getSocialController().likeEvent(shownEvent, shownEvent.getSocialInfo().getLikeState() != ISocialInfo.LIKE_STATE_LIKED, false);
        }
    }

    /**
     * Opens the comment dialog on the event shown.
     */
    private void commentEvent() {
        if (shownEvent != null) {
            // The session is reset before the event is set, so nothing from an earlier comment
            // carries over.
            CommentSession.reset();
            CommentSession.setEvent(shownEvent);
            showDialog(DIALOG_ID_COMMENT_FORM);
        }
    }

    /**
     * Called by the action rows before their own intent, if any, starts. Input forms open in
     * the form dialog; sharing hands the e-mail subject and text to the system.
     */
    public void actionSelected(IAction action) {
        // Taken once into a local, so the whole method works on one event.
        IPushEvent event = shownEvent;
        if (event == null) {
            return;
        }
        IPluginController ppc = PushPluginController.instance();
        // Every action is reported and the event added to the recent channel before its type is
        // looked at.
        ppc.getAnalyticsReporter().reportActionActivated(event, action);
        ppc.addEventToRecentEventChannel(event);
        if (action.getType() == IAction.TYPE_INPUT_FORM) {
            // The post session is reset and filled before showDialog opens the input form.
            PostSession.reset();
            PostSession.setEvent(event);
            // May be null when no URL action of the event matches.
            PostSession.setUrlAction(findFormUrlAction(event, action));
            PostSession.setInputForm(((IInputFormAction) action).getInputForm());
            showDialog(DIALOG_ID_INPUT_FORM);
        } else if (action.getType() == IAction.TYPE_SHARE) {
            // Element 0 is the subject and element 1 the text.
            String[] subjectAndText = ppc.createEmailSubjectAndText(event, ((GuiShareContentBlock.GuiShareAction) action).getEMailAction());
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_SUBJECT, subjectAndText[0]);
            send.putExtra(Intent.EXTRA_TEXT, subjectAndText[1]);
            // The message/rfc822 type asks the chooser for e-mail apps.
            send.setType("message/rfc822");
            startActivity(Intent.createChooser(send, ResourceTranslator.getString(this, "share_chooser_title")));
        }
    }

    /**
     * The event's URL action that has an input form and carries the action's label.
     */
    private UrlAction findFormUrlAction(IPushEvent event, IAction action) {
        // Returns the first UrlAction that has an input form and the same label, two null labels
        // counting as equal; a null label matches only an unlabelled action.
        Action[] actions = Utilities.getActionArray(event.getOnExecuteAction());
        String label = action.getCustomLabel();
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof UrlAction
                    && PushPluginController.instance().getInputFormForUrlAction(event, (UrlAction) actions[i]) != null
                    && (label == null ? actions[i].getCustomLabel() == null : label.equals(actions[i].getCustomLabel()))) {
                return (UrlAction) actions[i];
            }
        }
        return null;
    }

    /**
     * Address rows open the map on the event, check-in rows the check-ins, attend rows the
     * attendees and comment rows the comments.
     */
    @Override
    public void onClicked(IDynamicListRow row) {
        // Taken once into a local; with no event shown, clicks do nothing.
        IPushEvent event = shownEvent;
        if (event == null) {
            return;
        }
        Intent intent;
        if (row instanceof AddressBlockRenderer) {
            intent = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
            // The map gets the subscription id and the event id, the latter both as the push event
            // and as the event to show.
            intent.putExtra("service", event.getSubscriptionId());
            intent.putExtra("pushEvent", event.getID());
            intent.putExtra("showEvent", event.getID());
        } else if (row instanceof CheckinBlockRenderer || row instanceof EventBlockRenderer) {
            intent = new Intent(this, CheckinsListScreen.class);
            intent.putExtra(CheckinsListScreen.EXTRA_KEY_SERVICE, event.getSubscriptionId());
            intent.putExtra(CheckinsListScreen.EXTRA_KEY_EVENT, event.getID());
            // True for check-in rows, false for event rows.
            intent.putExtra(CheckinsListScreen.EXTRA_KEY_CHECKINS, row instanceof CheckinBlockRenderer);
        } else if (row instanceof CommentsBlockRenderer) {
            intent = new Intent(this, CommentScreen.class);
            intent.putExtra(CommentScreen.EXTRA_KEY_SERVICE, event.getSubscriptionId());
            intent.putExtra(CommentScreen.EXTRA_KEY_EVENT, event.getID());
        } else {
            // Any other row starts nothing.
            return;
        }
        startActivity(intent);
    }

    @Override
    protected Dialog createDialog(int id) {
        if (id == DIALOG_ID_RSVP) {
            return new AlertDialog.Builder(this)
                    .setTitle(ResourceTranslator.getString(this, "attend_rsvp_label"))
                    .setItems(ResourceTranslator.getArray("rsvp_choices"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The choices are yes, no and maybe: attend states 1, 2 and 3.
                            if (shownEvent != null) {
                                // which is the 0-based position in the list, so adding one gives
                                // the attend state.
                                PushPluginController.instance().getSocialController().attend(shownEvent, (byte) (which + 1));
                            }
                        }
                    }).create();
        } else if (id == DIALOG_ID_FAVORITE_QUICKTIP) {
            return new QuickTipDialog(this, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE);
        }
        // Other dialog ids, such as the comment and input forms, go to the superclass.
        return super.createDialog(id);
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService parentService, byte changeType) {
        // The pages update themselves; only the star may have changed, and blocks the change
        // rebuilt want completing again.
        if (changedEvent == shownEvent) {
            PushPluginController.instance().requestPushEventCompletion(changedEvent);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flipView != null) { // the screen may be gone since the change came in
                        showFavoriteStar();
                    }
                }
            });
        }
    }

    @Override
    public void handleNewEvent(IPushEvent newEvent, IService parentService) {
        // Each callback leads to a full rebuild through eventsChanged.
        eventsChanged();
    }

    @Override
    public void handleBulkEventChange(IService parentService, IPushEvent[] added, IPushEvent[] removed) {
        // A bulk change with nothing added or removed causes no rebuild.
        if (added.length > 0 || removed.length > 0) {
            eventsChanged();
        }
    }

    @Override
    public void handleEventRemoved(IPushEvent removedEvent, IService parentService) {
        eventsChanged();
    }

    private void eventsChanged() {
        // Callbacks may come from any thread, so the rebuild is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (service == null && widgetID >= 0) {
                    // Opened from a widget while the backend was starting: its service is known
                    // once events arrive, and the screen listens to it from then on.
                    IPluginController ppc = PushPluginController.instance();
                    WidgetConfig wc = WidgetPersistentData.getWidgetConfig(DetailScreen.this, widgetID);
                    service = wc == null ? null : ppc.getServiceToId(wc.getServiceID());
                    if (service != null) {
                        // The earlier registration is removed before the one for the found service
                        // is added, so the screen is not registered twice.
                        ppc.removeEventListener(DetailScreen.this);
                        ppc.addEventListener(DetailScreen.this, service);
                        header.showService(service);
                    }
                }
                // The pending start event is looked up on each change until it appears; clearing
                // it then lets later rebuilds keep the user's page.
                IPushEvent start = service == null || pendingStartEvent == null ? null : service.getEvent(pendingStartEvent);
                if (start != null) {
                    pendingStartEvent = null;
                }
                if (flipView != null) {
                    // Without a start event the rebuild keeps the event shown, falling back to
                    // page 0 if it is gone.
                    showEvents(start != null ? start : shownEvent);
                }
            }
        });
    }
}
