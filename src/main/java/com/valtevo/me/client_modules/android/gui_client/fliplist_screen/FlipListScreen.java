package com.valtevo.me.client_modules.android.gui_client.fliplist_screen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.comment_screen.CommentScreen;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.settings.SettingsScreen;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.IAnimatable;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventSortingListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialInfo;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.UrlAction;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;
import java.util.Locale;

/**
 * This is the central screen that shows all events of one service in
 * a horizontal flip list.
 * 
 * There is an overview bar at the top.
 * */
public class FlipListScreen extends ValtevoActivity implements IAnimatable, IEventListener, IEventSortingListener {
    
    /** 
     * This applet can be started with the following extras:<br>
     * 
     * <b>EXTRA_KEY_SERVICE_ID</b>: The service to show, optional.<br>
     * 
     * <b>EXTRA_KEY_WIDGET_ID</b>: Indicates a widget that is open, and which service is
     * followed. Optional: *not* needed to show a normal service.<br>
     * 
     * <b>EXTRA_KEY_START_EVENT</b>: The event to show first. Optional.<br>
     * */
    
    /** 
     * The service id to show in this applet.
     * */
    public static final String EXTRA_KEY_SERVICE_ID = "serviceId";
    
    /** 
     * If a widget, this indicates the WidgetInstance that was tapped.
     * */
    public static final String EXTRA_KEY_WIDGET_ID = "widgetMod";
    
    /** 
     * The event to show first, if given.
     * */
    public static final String EXTRA_KEY_START_EVENT = "startEvent";

    
    // PRIVATE CONSTANTS
    
    private static final int TIME_SPAN_TO_READ = 200; // if we show something for longer than this, we request completion + mark it read

    /** 
     * The interval of this screen's animation steps.
     * */
    private static final int ANIMATION_INTERVALL = 750; // milliseconds
    
    /**
     * How long to hold scrolling keys to activate scrolling, in Ms.
     * */
    private static final int KEY_HOLD_SCROLL_TIME = 500;
    
    
    //================ DIALOGS ================
    private static final int DIALOG_ID_ACTION_SELECT = 565;
    private static final int DIALOG_ID_FAVORITE_QUICKTIP = 656;
    
    
    //================ INSTANCE VARIABLES ================
    
    /** 
     * Stuff we have to put back on orientation change. */
    private static class OrientationChangeStorage {
        public IPushEvent leftEvent;
    }

    private MenuItem loginFacebookItem;
    private MenuItem logoutFacebookItem;
    private MenuItem configureServiceMenuItem;

    private boolean inWidgetMode = false;
    
    /**
     * -1 means not in widget mode or not yet read from the intent.
     */
    private int widgetID = -1;
    private long widgetServiceID = -1L;
    
    private boolean widgetClickReported = false;

    private OverviewBar overviewBar;

    private EventPanel eventPanel;  

    /** List of all known events to the service or widget shown */
    private ArrayList<IPushEvent> pushEvents;

    
    /**
     * Time the current event counts as shown from. It can lie in the future to hold back read
     * marking.
     */
    private long eventDisplayTime;

    /** Index of the event currently shown. */
	private int displayedEventIndex = 0;
    
    private KeyEvent currentHeldKeyEvent = null;
    
    private long lastScrollingTime = 0L;
    
    private float lastTrackBallX = 0f;

    private IService service = null;

    
    /**
     * -1 means no event has been shown yet.
     */
    private int latestShownIndex = -1;

    private IPushEvent latestShownEvent;

    
    /** Whether we asynchronously requested completion from the server yet. */
    private boolean completeRequested = false;


    /** Whether we want to login before liking a specific event. */
    private boolean loginToLike = false;

    /** Holds stuff valuable during the orientation change. */
    private OrientationChangeStorage orientationChangeStorage = null;


    /**
     * Start of the current page view, used for the watch-time reports.
     */
    private long lastEventSwitchTime;
    
    
    @Override
    public void doOnCreate(Bundle savedInstanceState) {
        pushEvents = new ArrayList<IPushEvent>(15);
        
        setTitle(getString(ResourceTranslator.getStringId("detail_screen")));


        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_fliplist"));

        // overview bar
        overviewBar = new OverviewBar(this, this);
        overviewBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        ((FrameLayout)findViewById(ResourceTranslator.getWidgetId("fliplist_overview"))).addView(overviewBar);
        
        // the event panel
        eventPanel = new EventPanel(this);
        eventPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        ((FrameLayout)findViewById(ResourceTranslator.getWidgetId("fliplist_eventPanel"))).addView(eventPanel);        

        // spacer
        FrameLayout spacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("header_spacer"));
        // Touches on the header spacer are handled by the overview bar.
        spacer.setOnTouchListener(overviewBar);
        
        final OverviewBar bar = overviewBar;
        final EventPanel panel = eventPanel;
        panel.post(new Runnable() {
            @Override
            public void run() {
                bar.setTouchDelegate(new TouchDelegate(new Rect(0,0,panel.getWidth(),200), panel));
            }
        });
        
        // Set by onRetainNonConfigurationInstance of the previous instance. It is null on a normal
        // start.
        Object data = getLastNonConfigurationInstance();
        if(data != null) {
            orientationChangeStorage = (OrientationChangeStorage) data;
        }

    }
    
    @Override
    protected boolean listenForOrientation() {
        return PluginOptions.ENABLE_COMPASS; // Only if we want to show the bearing, we require orientation hook.
    }
    
    @Override
    public void fillMenu( Menu menu ) {
        configureServiceMenuItem = menu.add("config");
        configureServiceMenuItem.setIcon(android.R.drawable.ic_menu_manage);

        if(PluginOptions.SHOW_SERVICES_SCREEN) {
            MenuItem settings = menu.add("settings");
            settings.setIcon(ResourceTranslator.getDrawableId("aq_menu_services"));
            settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    openServicesScreen();
                    return true;
                }
            });  
        }

        
        if(PluginOptions.ENABLE_FACEBOOK) {
            // facebook login menuitem
            loginFacebookItem = menu.add("login");
            loginFacebookItem.setIcon(ResourceTranslator.getDrawableId("aq_fb_menu"));
            loginFacebookItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    showDialog(DIALOG_ID_FACEBOOK_LOGIN);
                    return true;
                }
            });

            // facebook logout menuitem
            logoutFacebookItem = menu.add("logout");
            logoutFacebookItem.setIcon(ResourceTranslator.getDrawableId("aq_fb_menu"));
            logoutFacebookItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    fbLogOut();
                    Toast.makeText(getBaseContext(), "logout successful", Toast.LENGTH_LONG).show();
                    return true;
                }
            });    
        }
        
        // help menu item
        if(PluginOptions.SHOW_VALTEVO_HELP) {
            MenuItem help = menu.add("help");
            help.setIcon(android.R.drawable.ic_menu_help);
            help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem arg0) {
                    openHelp();
                    return true;
                }
            });
        }
    }
    
    private void openHelp() {
        PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("FlipListScreen");
        Intent intent = new Intent(getBaseContext(), ValtevoBrowser.class);
        intent.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_FLIPLIST));
        intent.putExtra("info", true);
        startActivity(intent);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // configuration url
        if(service == null || service.getConfigurationURL() == null || service.getConfigurationURL().equals("") || service.getConfigurationURL().equals("null")) {
            // NO CONFIGURATION URL! 
            configureServiceMenuItem.setVisible(false);
        } else { // HAS CONFIG URL
            Intent intent = new Intent(getBaseContext(), ValtevoBrowser.class);
            intent.putExtra("url", service.getConfigurationURL());
            configureServiceMenuItem.setIntent(intent);
            configureServiceMenuItem.setVisible(true);
        }
    
        // disable facebook items!!!
        if(loginFacebookItem != null) loginFacebookItem.setVisible(false);
        if(logoutFacebookItem != null) logoutFacebookItem.setVisible(false);
    
        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event) {
        synchronized(this) {
            // Only left and right are remembered as held keys for hold scrolling. Any other key,
            // apart from the handled back case, clears the held key.
            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                currentHeldKeyEvent = event;
            } else if(keyCode == KeyEvent.KEYCODE_BACK
                   && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                        || inWidgetMode)
            ) {
                closeAllActivities();
                Intent intent = new Intent(this, OverviewScreen.class);
                startActivity(intent);
                return true;
            } else {
                currentHeldKeyEvent = null;
            }
        }
        
        // Every key press restarts the hold timer, so hold scrolling starts only
        // KEY_HOLD_SCROLL_TIME after the press.
        lastScrollingTime = event.getEventTime();
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        
        synchronized(this) {
            currentHeldKeyEvent = null;
        }  
        
        // Reports the highest-index event reached, not the one on screen.
        if(keyCode == KeyEvent.KEYCODE_BACK && latestShownEvent != null) {
            PushPluginController.instance().getAnalyticsReporter().reportChannelClosed(latestShownEvent);    
        } else if(keyCode == KeyEvent.KEYCODE_F) {
            // toggle favorite for the current event:
            IPushEvent curr = getDisplayedEvent();
            if(curr != null) PushPluginController.instance().setEventAsFavorite(curr, !curr.isFavorite());
        }
        
        boolean executed = false;
        // Runs the key's action on release only if the key went down at or after
        // lastScrollingTime. Once the hold-scroll in animationStep has advanced lastScrollingTime
        // past the down time, releasing the key does not turn one more page.
        if(event.getDownTime() >= lastScrollingTime) {
            executed = executeKeyEvent(keyCode);
        }
     
        return executed;
    }

    private boolean executeKeyEvent(int keyCode) {
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            setDisplayedEventIndex(displayedEventIndex - 1);
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            setDisplayedEventIndex(displayedEventIndex + 1);
        } else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            activateEvent();
        } else return false;
        
        return true;
    }
    
    @Override
    public void animationStep() {
        if(eventPanel.getWindowVisibility() != View.VISIBLE) return;

        // long press to scroll
        if(currentHeldKeyEvent != null) {
            // Hold scrolling turns one page each time more than KEY_HOLD_SCROLL_TIME (500 ms) has
            // passed since the last turn or key press. Steps come every ANIMATION_INTERVALL (750
            // ms), so a held key turns at most one page per step.
            if(Animator.CURRENT_STEP_TIME_MILLIS - lastScrollingTime > KEY_HOLD_SCROLL_TIME) {
                lastScrollingTime = Animator.CURRENT_STEP_TIME_MILLIS;
                // View.post runs the page turn on the UI thread.
                eventPanel.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(this) { // try to cancel it
                            if(currentHeldKeyEvent != null) executeKeyEvent(currentHeldKeyEvent.getKeyCode());
                        }
                    }
                }); // keeps turning the page - without repeatCount!!!!
            }
        }

        
        if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) {
            // are we sure the user read this???
            if(Animator.CURRENT_STEP_TIME_MILLIS - eventDisplayTime > TIME_SPAN_TO_READ) {                                
                final IPushEvent displayed = getDisplayedEvent();
                if(displayed == null) return;
    
                // can ask for completion once we're sure to have been at least a few millis on this one
                if(!completeRequested) {
                    PushPluginController.instance().requestPushEventCompletion(displayed);
                    completeRequested = true;
                }

                // setEventRead moves eventDisplayTime ahead, so later steps do not post this again
                // for the same event.
                if(!displayed.getRead()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setEventRead();
                        }
                    });
                }
            }
        }        
    }
    
    
    
    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        // Trackball motion adds up until it passes ±0.4, then turns one page and starts again. For
        // example, three moves of 0.15 add up to 0.45 and turn one page right.
        lastTrackBallX += motionEvent.getX();
        // Releasing the trackball activates the centred event.
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            activateEvent();
        }
            
        if(lastTrackBallX > 0.4f) {
            setDisplayedEventIndex(displayedEventIndex + 1);
            lastTrackBallX = 0;
        } else if(lastTrackBallX < -0.4f) {
            setDisplayedEventIndex(displayedEventIndex - 1);
            lastTrackBallX = 0;
        }
        
        eventPanel.handleVerticalTrackBallMovement(motionEvent);
        
        return true;
    }



    public void enterOptionsMenu() {
        openOptionsMenu();
    }

    
    public void openServicesScreen() {
        Intent intent = new Intent(getBaseContext(), SettingsScreen.class);
        
        if(service != null) {
            IService toFocusOn = service;
            while(toFocusOn.getBundle() != null) toFocusOn = toFocusOn.getBundle();
            intent.putExtra("start_center_id", toFocusOn.getID()); // hilight the master service!
        }
        
        startActivity(intent);
        
        // remember what we were looking at for when we come back!
        synchronized(pushEvents) {
		    // Keeps the current event in the intent, so onResume returns to it.
		    setLeftEvent(getDisplayedEvent());
		}
    }


    public void activateEvent() {
        IPushEvent currentlyCentered = getDisplayedEvent();
        if(currentlyCentered != null) {
            setEventRead(); // make sure we flag the event read on action activation!

            Action[] acts = Utilities.getActionArray(currentlyCentered.getOnExecuteAction());

            ArrayList<Action> actualActs = new ArrayList<Action>();
            // remember: we have to go backwards
            for(int i=acts.length-1; i>=0; i--) {
                // Show-on-map actions are left out of the choice. Because the loop runs backwards,
                // actualActs holds the rest in reverse order. One remaining action runs directly,
                // two or more open the selection dialog, and none does nothing.
                if(acts[i].getActionType() != PBConstants.ACTION_SHOW_ON_MAP) {
                    actualActs.add(acts[i]);
                }
            }

            if(actualActs.size() == 1) { 
                actionSelected(actualActs.get(0));
            } else if(actualActs.size() > 1) {
                showDialog(DIALOG_ID_ACTION_SELECT);
            }
        }
    }
    
    @Override
    protected Dialog createDialog(int id) {
        Dialog ret;
        IPushEvent evt = getDisplayedEvent();
        // If no event is displayed, for example when the dialog is rebuilt after a configuration
        // change before onResume fills pushEvents, the event kept in orientationChangeStorage is
        // used instead.
        if(evt == null && orientationChangeStorage != null) evt = orientationChangeStorage.leftEvent;

        if(id == DIALOG_ID_ACTION_SELECT) {
            ret = new ActionSelectDialog(this, evt);
            
            ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    // Removing the dialog instead of hiding it makes the next showDialog build a
                    // new ActionSelectDialog for the event shown then.
                    removeDialog(DIALOG_ID_ACTION_SELECT);
                }
            });
            ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    removeDialog(DIALOG_ID_ACTION_SELECT);
                }
            });
            
        } else if(id == DIALOG_ID_FAVORITE_QUICKTIP) {
            ret = new QuickTipDialog(this, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE);
            
        } else if(id == DIALOG_ID_FACEBOOK_LOGIN) {
        	// DIALOG_ID_FACEBOOK_LOGIN is the id opened by the login menu item. Closing it by cancel or dismiss calls
        	// facebookLoginDone. A cancel also dismisses, so it can run twice; the second run
        	// finds loginToLike already false.
        	ret = super.createDialog(id);
        	
        	ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                	facebookLoginDone();
                }
            });
            ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                	facebookLoginDone();
                }
            });
        } else {        	
            ret = super.createDialog(id);
        }
        
        return ret;
    }
    
    
    
    /** 
     * Called when the facebook login dialog is closed.
     * */
    protected void facebookLoginDone() {
    	IPushEvent evt = getDisplayedEvent();
        if(evt != null) {
        	// rerun completion 
        	PushPluginController.instance().requestPushEventCompletion(evt); 

        	headerView.invalidate(); // redraw the header

        	// only run if the current event allows like
        	if(loginToLike) {
        		// The event is captured now, so the like goes to this event even if the user flips
        		// to another one before the retries finish.
        		runOnUiThread(new DelayedLiker(getDisplayedEvent())); // wait a tick! the preference has to be set!
        	}

        	loginToLike = false; // only one try
        }
	}
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Cached action dialogs are refilled with the event shown now before they appear.
        if(id == DIALOG_ID_ACTION_SELECT) ((ActionSelectDialog)dialog).repopulate(getDisplayedEvent());
        super.onPrepareDialog(id, dialog);
    }
    

    /** 
     * Runs the phone app with a given number. (Used for CallActions)
     * */
    private void initiateCall(String number) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        startActivity(intent);
    }



    public void setEventRead() {
        if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) {
            PushPluginController.instance().setEventRead(pushEvents.get(displayedEventIndex));
            overviewBar.postInvalidate(); // surely it has changed now
            // Pushes the display time about 16.7 minutes (1,000,000 ms) into the future. This
            // keeps the TIME_SPAN_TO_READ check in animationStep false, so the same event is not
            // marked read again on every step. The next call to setDisplayedEventIndex sets it
            // back to the current time.
            eventDisplayTime = System.currentTimeMillis() + 1000000; // for sanity, invalidate event display time. breaks when we come back!
        }
    }
    
    /**
     * Checks the like state for the current event, and sets
     * the reverse to the server.
     * */
    public void likeEvent() {
        IPushEvent curr = getDisplayedEvent();
        if(curr != null && curr.getSocialInfo().isLikable()) {
            // Passes true unless the event is currently liked, so repeated calls toggle the like.
            byte oldLikeState = curr.getSocialInfo().getLikeState();
            PushPluginController.instance().getSocialController().likeEvent(curr, oldLikeState != ISocialInfo.LIKE_STATE_LIKED, false);
        }
    }
    

    public void favoriteEvent() {
        IPushEvent curr = getDisplayedEvent();
        if(curr != null) {
            
            // The quick tip only adds a dialog. The favourite toggles either way.
            if(QuickTipDialog.shouldShowQuicktip(this, QuickTipDialog.QUICK_TIP_FIRST_FAVORITE)) {
                showDialog(DIALOG_ID_FAVORITE_QUICKTIP);
            }
            PushPluginController.instance().setEventAsFavorite(curr, !curr.isFavorite());
        }
    }

    /** 
     * Sets a different index in the displayed panel. The index is clamped
     * to the current list of pushevents.
     * */
    public void setDisplayedEventIndex(int nuIndex) {
        // Calls after onDestroy, which nulls the panel, are ignored.
        if(eventPanel == null) return;
        
        long watchTime = System.currentTimeMillis() - lastEventSwitchTime;

        if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) {
            // A page view is reported only when the index actually changes and the old event was
            // shown for more than 1000 ms. The event reported is the one being left, because the
            // index has not changed yet.
            if(nuIndex != displayedEventIndex && watchTime > 1000) { // ignore immediate switches, whether left or right
                PushPluginController.instance().getAnalyticsReporter().reportPageView(getDisplayedEvent(), watchTime, displayedEventIndex);
            }
        }

        synchronized(pushEvents) {
            // Clamps to the list. On an empty list, size()-1 is -1 and is then raised to 0, so
            // index 0 refers to no event and getDisplayedEvent returns null.
            if(nuIndex >= pushEvents.size()) nuIndex = pushEvents.size()-1;
            if(nuIndex < 0) nuIndex = 0; // must be at least 0
            
            // Restarting the display time undoes any future time set by setEventRead, so read
            // marking and completion can happen again for the new event.
            this.eventDisplayTime = System.currentTimeMillis();
            lastEventSwitchTime = eventDisplayTime;
            
            this.displayedEventIndex = nuIndex;
            
            // Reset on every call, even when the index does not change, so completion is requested
            // again for the event now shown.
            completeRequested = false; // mark that we want to ask server 
            
            // latestShownIndex only grows. It tracks the highest index shown in this session, and
            // that event is reported when the screen is closed with the back key. The size check
            // skips the empty-list case, where nuIndex is 0.
            if(nuIndex > latestShownIndex && nuIndex < pushEvents.size()) {
                latestShownIndex = nuIndex;
                latestShownEvent = getAllPushEvents().get(nuIndex);
            } 
        }
        
        // notify the view
        if(eventPanel != null) {
            eventPanel.scrollToIndex(nuIndex);
            overviewBar.postInvalidate();    
        }
    }

    
    @Override
    protected void onResume() {
        super.onResume();

        // find out what we're supposed to be showing
        Intent intent = getIntent();

        long serviceID = intent.getLongExtra(EXTRA_KEY_SERVICE_ID, -1);
        IPluginController ppc = PushPluginController.instance();

        service = ppc.getServiceToId(serviceID);
        
        // mark service read as long as it's in the screen
        if(service != null) { ppc.setServiceRead(service); }
        
        // Registered on every resume, even with a null service. onPause removes these listeners
        // again.
        ppc.addEventListener(this, service);

        ppc.addEventSortingListener(this, service);
        
        pushEvents.clear();
        
        // mode switch for widgets
        if(intent.hasExtra(EXTRA_KEY_WIDGET_ID)) {
            // Widget mode can start this screen without the backend running. handleBulkEventChange
            // resolves the service later if it is still missing here.
            PluginControl.startValtevoBackendAsynch(this);
            
            inWidgetMode = true; 
            widgetID = intent.getIntExtra(EXTRA_KEY_WIDGET_ID, -1);
            WidgetConfig wc = WidgetPersistentData.getWidgetConfig(this, widgetID);
            if(wc != null) {
                widgetServiceID = wc.getServiceID();
                // In widget mode the service comes from the widget's config and overrides the one
                // given in the intent.
                service = ppc.getServiceToId(widgetServiceID);
                if(service != null) {
                    IPushEvent[] arr = service.getEvents();
                    for(int i=0; i<arr.length; i++) {
                        pushEvents.add(arr[i]);
                    }                
                }
                
                // The widget click is reported only once per activity instance, not on every
                // resume.
                if(!widgetClickReported) {
                    widgetClickReported = true;
                    PushPluginController.instance().getAnalyticsReporter().reportWidgetClick(widgetServiceID, widgetID);
                }
                
            }
        } else { // normal mode
            inWidgetMode = false;
            widgetID = -1;
            if(service != null) {
                IPushEvent[] events = service == null ? new IPushEvent[0] : service.getEvents();
                for(int i=0; i<events.length; i++) { pushEvents.add(events[i]); }
            }
        }   

        // service header
        header.showService(service);

        // complete reset to first event!
        eventPanel.reset();
        
        // make sure we don't accidentally mark as read on re-start
        eventDisplayTime = System.currentTimeMillis() + 800; 
        lastEventSwitchTime = System.currentTimeMillis();

        // find out which event we're supposed to be showing!
        String whichEventString = getIntent().getStringExtra(EXTRA_KEY_START_EVENT);
        IPushEvent whichEvent = null;
        
        if(service != null && whichEventString != null) {
            whichEvent = service.getEvent(whichEventString);
        } 
       
        // An event kept across an orientation change takes precedence over the start event given
        // in the intent.
        if(orientationChangeStorage != null) {
            whichEvent = orientationChangeStorage.leftEvent;            
        }
        
        Animator.instance().animateMe(this, ANIMATION_INTERVALL);
        Animator.instance().animateMe(eventPanel, 25);

        // WARNING: pushEvents list HAS TO BE SET PREVIOUSLY! It has to be the exact list of EVENTS IN THE SERVICE!
        setDisplayedEventIndex(0);

        if(service != null && whichEvent != null) {
            for(int i=0; i<service.getEvents().length; i++) { 
                // This index is valid for pushEvents only because pushEvents was filled above from
                // the same service.getEvents() array, in the same order.
                if(whichEvent.equals(service.getEvents()[i])) {
                    setDisplayedEventIndex(i);
                    eventPanel.shortcutAnimation();
                    break;
                }
            }
        } else {
            if(service != null)  {
                setDisplayedEventIndex( 0 );
            } else if(service == null && inWidgetMode) {
               WidgetConfig wc = WidgetPersistentData.getWidgetConfig(this, widgetID);
               if(wc != null) {
                   setDisplayedEventIndex( wc.getCurrentEventIndex() );
               }
            }
        }

        // invalidate all the offsets!
        eventPanel.postInvalidate();

                     
        // orientation change data is only valid the first time!
        orientationChangeStorage = null;
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The displayed event is handed to the new instance after a configuration change, and
        // onCreate reads it back.
        OrientationChangeStorage storage = new OrientationChangeStorage();
        storage.leftEvent = getDisplayedEvent();
        return storage;
    }



    @Override
    protected void onPause() {
        if(service != null) {
            PushPluginController.instance().setServiceRead(service);
        }

        // set the event we was looking at on leaving
        setLeftEvent(getDisplayedEvent());
        
        long watchTime = System.currentTimeMillis() - lastEventSwitchTime;
        if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) {
            // Reports the last page view when leaving, using the same 1000 ms minimum as a page
            // switch.
            if(watchTime > 1000) PushPluginController.instance().getAnalyticsReporter().reportPageView(getDisplayedEvent(), watchTime, displayedEventIndex);
        }

        Animator.instance().unanimateMe(this);
        Animator.instance().unanimateMe(eventPanel);

        PushPluginController.instance().removeEventListener(this);        
        PushPluginController.instance().removeEventSortingListener(this);        

        PushPluginController.instance().setPositionUpdateListener(null);

        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	eventPanel.cleanUp();
    	// After this, setDisplayedEventIndex returns early and bulk changes skip the panel update.
    	eventPanel = null;
    	
    	overviewBar.cleanUp();
    	overviewBar = null;
    	
    	pushEvents.clear();
    	
        super.onDestroy();
    }
    

    public int getDisplayedEventIndex() {
        return displayedEventIndex;
    }
    
    public ArrayList<IPushEvent> getAllPushEvents() { return pushEvents; }

    public IPushEvent getDisplayedEvent() {
        IPushEvent ret;
        
        synchronized (pushEvents) {
            if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) {
                ret = pushEvents.get(displayedEventIndex);
            } else ret = null;
        }
        
        return ret;
    }


    public IService getService() {
        return service;
    } 


    private void showCurrentEventInStreetView(IPushEvent toShow) {
        Coord pos = toShow.getMapPosition();
        // Locale.US keeps '.' as the decimal separator on any device locale. For example, 52.5 and
        // 13.4 become "52.500000,13.400000".
        String osmLocation = String.format(Locale.US, "%f,%f", pos.getLat(), pos.getLon());
        Uri uri = Uri.parse("google.streetview:cbll=" + osmLocation);

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapIntent);    
    }

    private void showCurrentEventOnMap(IPushEvent toShow) {
        if(toShow != null) {
            Intent intent = MapScreenIntentFactory.createMapScreenIntent(this.getBaseContext());
            intent.putExtra("service", toShow.getSubscriptionId());
            intent.putExtra("pushEvent", toShow.getID());
            intent.putExtra("showEvent", toShow.getID());
            startActivity(intent);
        }
    }
    
    public void showCommentScreen(IPushEvent linkedEvent) {
        Intent intent = new Intent(getBaseContext(), CommentScreen.class);
        intent.putExtra("event", linkedEvent.getID());
        intent.putExtra("service", linkedEvent.getSubscriptionId());
        startActivity(intent);
    }
    
    public void actionSelected(Action selected) {
        IPushEvent currentlyCentered = getDisplayedEvent();
        if(currentlyCentered != null) {
            Action[] acts;
            
            // Flattens a top-level action list into acts, so the chosen action's
            // position can be found for actionIndex below.
            if(currentlyCentered.getOnExecuteAction().getActionType() == PBConstants.ACTION_LIST) {
                acts = ((ActionList)currentlyCentered.getOnExecuteAction()).getActions();
            } else acts = new Action[] { currentlyCentered.getOnExecuteAction() };

            
            IPluginController ppc = PushPluginController.instance();
            
            // send an analytics event
            if(selected.getActionType() != PBConstants.ACTION_LIST && currentlyCentered != null) {
                ppc.getAnalyticsReporter().reportActionActivated(currentlyCentered, selected);
                ppc.addEventToRecentEventChannel(currentlyCentered);
            }

            if(selected instanceof UrlAction) {

                // let the plugin-gui decide whether to use an input form for this or not
                if(ppc.getInputFormForUrlAction(currentlyCentered, (UrlAction)selected) != null) {
                    // bind the form to the current event here! this way, we can leave the action dialog and return to the event
                    PostSession.reset();
                    PostSession.setEvent(currentlyCentered);
                    PostSession.setUrlAction((UrlAction)selected);
                    showDialog(DIALOG_ID_INPUT_FORM);
                    
                } else if (selected.getActionType() == PBConstants.ACTION_EMAIL) {
                    EMailAction emailAction = (EMailAction) selected;
                    String[] subjectAndText = ppc.createEmailSubjectAndText(currentlyCentered, emailAction);
                    final Intent send = new Intent(Intent.ACTION_SEND);
                    // Element 0 is used as the subject and element 1 as the body.
                    send.putExtra(Intent.EXTRA_SUBJECT, subjectAndText[0]);
                    send.putExtra(Intent.EXTRA_TEXT, subjectAndText[1]);
                    send.setType("message/rfc822");
                    startActivity(Intent.createChooser(send, null));
                } else {
                    try {
                        // even if there is no form, we may have to persist parameters!
                        Intent intent = new Intent(getBaseContext(), ValtevoBrowser.class);
                        intent.putExtra("loadMode", ValtevoBrowser.LOAD_MODE_URL_ACTION);
                        
                        intent.putExtra("actionServiceID", currentlyCentered.getSubscriptionId());
                        intent.putExtra("actionEventID", currentlyCentered.getID());
                        // Position found by identity. If selected is not in acts, actionIndex
                        // equals acts.length.
                        int i = 0;
                        for(; i<acts.length; i++) {
                            if(acts[i] == selected) break;
                        }
                        intent.putExtra("actionIndex", i);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "connection error", 1000).show();
                    }
                    
                }

            } else { // no exceptional action
                switch(selected.getActionType()) {
                case PBConstants.ACTION_LIST: 
                    if(((ActionList)selected).getActions().length > 0) {
                        actionSelected(((ActionList)selected).getActions()[0]);
                    }
                    // Returns without setLeftEvent because the recursive call already did it.
                    return; // the first action of the list has been handled recursively
                case PBConstants.ACTION_CHAT: 
                    Log.d("Valtevo", "[FlipListScreen] Chat no longer supported!");
                    break;
                case PBConstants.ACTION_CALL:
                    initiateCall(((CallAction)selected).getNumber());
                    break;
                case PBConstants.ACTION_SHOW_ON_MAP:
                    if(selected instanceof StreetViewAction) {
                        showCurrentEventInStreetView(currentlyCentered);
                    } else showCurrentEventOnMap(currentlyCentered);
                    break;
                default:
                    break;
                }
            }
            
            // Writes the current event into the intent, so returning from the launched screen
            // shows the same event again.
            setLeftEvent(getDisplayedEvent());
        }
    }

    

    
    /** 
     * Remembers the event shown when leaving, so it is shown again on return,
     * and stores the shown index for a widget.
     * 
     * This is called on pause, or when an action or the services screen is opened.
     * */
    private void setLeftEvent(IPushEvent newLeftEvent) {
        // Removed first, so leaving with no event does not keep an older start event.
        getIntent().removeExtra(EXTRA_KEY_START_EVENT);
        
        if(newLeftEvent != null) {
            getIntent().putExtra(EXTRA_KEY_START_EVENT, newLeftEvent.getID());
            
            if(inWidgetMode) {
                WidgetConfig toSet = WidgetPersistentData.getWidgetConfig(this, widgetID);
                if(toSet != null) {
                    // The widget config keeps the index, not the event id. It is read back in
                    // onResume when the widget's service is missing.
                    toSet.setCurrentEventIndex(getDisplayedEventIndex());
                    WidgetPersistentData.setWidgetConfig(this, widgetID, toSet);
                }
            }
        }
    }

    

    private class NuEventAgent implements Runnable {
        private final IPushEvent newEvent;

        public NuEventAgent(IPushEvent newEvent, IService inChildService) {
            this.newEvent = newEvent;
            
        }
        @Override
        public void run() {
            if(service == null) {
                Logger.log("FlipListScreen: ... aborted, no parent service! now there are " + pushEvents.size() + " events", "er");
                return; // we have no service to take the event from
            }
            // Duplicate notifications for an event already in the list are ignored.
            if(pushEvents.contains(newEvent)) {
                Logger.log("FlipListScreen: ... aborted, already known! now there are " + pushEvents.size() + " events", "er");
                return; // we're already on the list, don't have to add us!
            }
            IPushEvent[] nuEvents = service.getEvents();
            int i=0;
            while(i<nuEvents.length && !(nuEvents[i] == newEvent)) i++;
            
            synchronized(pushEvents) {

                IPushEvent currentlyCentered;
                if(displayedEventIndex  >= 0 && displayedEventIndex < pushEvents.size()) {
                    currentlyCentered = pushEvents.get(displayedEventIndex);
                } else currentlyCentered = null;

                // i is the event's position in service.getEvents(), found by identity. If the
                // event is not found there, i equals the array length. When that is past the end
                // of pushEvents, the event is appended. For example, with 3 known events and a
                // service array of 5, i is 5, so the event is appended.
                if(i <= pushEvents.size()) pushEvents.add(i, newEvent); // if we couldn't find the accurate index, push at the end
                else pushEvents.add(newEvent);
                
                // Keeps the same event centred after the insert. For example, if the list is
                // [A,B,C] with B at index 1 and a new event goes in at index 0, B is now at index
                // 2 and the index follows it. With an empty or out-of-range list, the index falls
                // back to 0.
                displayedEventIndex =  currentlyCentered == null ? 0 : pushEvents.indexOf(currentlyCentered);
            }
            eventPanel.addEvent(i, newEvent);
            setDisplayedEventIndex(displayedEventIndex);// scrolls as necessary
        }
        
    }
    
    
    private class EventRemovedAgent implements Runnable {
        private final IPushEvent removed;

        public EventRemovedAgent(IPushEvent removed) {
            this.removed = removed;
        }
        
        @Override
        public void run() {
            synchronized(pushEvents) {
                // Only an event that was actually in the list is removed from the panel.
                // Re-setting the index clamps it. For example, showing index 4 of 5 and removing
                // one event leaves index 3.
                if(pushEvents.remove(removed)) {
                    eventPanel.removeEvent(removed.getID());
                    setDisplayedEventIndex(displayedEventIndex);
                }
            }
        }
   
        
    }

    @Override
    public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
        IPushEvent curr = getDisplayedEvent();
        // If the event on screen changed and is still unread, completion is requested again for
        // it.
        if(!changedEvent.getRead() && curr != null && curr.getID().equals(changedEvent.getID())) {
            PushPluginController.instance().requestPushEventCompletion(changedEvent); 
        }
        
        overviewBar.postInvalidate();
        // Also redraws the overview bar, since read and favourite state show there.
        eventPanel.invalidateEvent(changedEvent);
    }

    @Override
    public void handleEventRemoved(final IPushEvent removed, IService inChildService) {
        runOnUiThread(new EventRemovedAgent(removed));
    }
    
    
    @Override
    public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
        runOnUiThread(new NuEventAgent(newEvent, inChildService));
    }

    @Override
    public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
        // if we are in widget mode, we have to re-resolve the current service if we missed the first time/don't have one.
        IPluginController ppc = PushPluginController.instance();
        // In widget mode the service may be missing at onResume, because the backend is started
        // asynchronously. It is looked up again here, and the listeners are registered for it.
        if(inWidgetMode) {
            if(service == null) {
                service = ppc.getServiceToId(widgetServiceID);
                if(service != null) {
                    ppc.removeEventListener(this);
                    ppc.addEventListener(this, service);
                    ppc.addEventSortingListener(this, service);
                }
            }
            
            // doesn't matter what we get adverts for, rather what our service is context for
            if(inChildService.getID() != widgetServiceID) return;
        }
         
        // Events from other child services are already filtered out above in widget mode. The list
        // is rebuilt only when something was actually added or removed.
        if(removedEvents.length > 0 || newEvents.length > 0) {            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(pushEvents) {
                        IPushEvent currentlyCentered;
                        if(displayedEventIndex >= 0 && displayedEventIndex < pushEvents.size()) currentlyCentered = pushEvents.get(displayedEventIndex);
                        else currentlyCentered = null;
                        
                        // Rebuilds pushEvents as an exact copy of the service's events, which the
                        // index search in onResume relies on.
                        pushEvents.clear();
                        if(service != null) {
                            for(int i=0; i<service.getEvents().length; i++) { 
                                pushEvents.add(service.getEvents()[i]); 
                            }
                        }
                        // indexOf returns -1 if the previously centred event is no longer in the
                        // service. setDisplayedEventIndex then clamps -1 to 0, so the first event
                        // is shown.
                        displayedEventIndex = currentlyCentered == null ? 0 : pushEvents.indexOf(currentlyCentered);
                    }
                    
                    if(eventPanel != null) {
                        eventPanel.resynchEvents(!inWidgetMode);
                        setDisplayedEventIndex(displayedEventIndex);
                    }
                }
            });
        }
    }
    
    @Override
    protected void bearingChanged(SensorEvent sensorEvent) {
        if(eventPanel != null) eventPanel.bearingChanged();
    }

    @Override
    public void handleResorting(IService changedService) {
        if(service == null)return; // no service, nothing to resort
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPushEvent prevFocusedEvent = getDisplayedEvent();
                IPushEvent nowEvent;
                int newFocusPos = -1;
                synchronized(pushEvents) {
                    pushEvents.clear();
                    for(int i=0; i<service.getEvents().length; i++) {
                        nowEvent = service.getEvents()[i];
                        // The previously shown event is matched by identity. If it is no longer in
                        // the service, newFocusPos stays -1 and the displayed index is left
                        // unchanged.
                        if(nowEvent == prevFocusedEvent)newFocusPos = i; 
                        pushEvents.add(nowEvent);
                    }
                }

                eventPanel.eventsResorted();
                
                // edge case: was the event removed???
                if(newFocusPos > -1) setDisplayedEventIndex(newFocusPos);
                
            }
        });
    }



    private class DelayedLiker implements Runnable {
        private int trials = 0;
		private final IPushEvent displayedEvent;
		
        public DelayedLiker(IPushEvent displayedEvent) {
			this.displayedEvent = displayedEvent;
        }
        
		// this applies to the given event, not to the
		// currently shown event - after all, the user could
		// have moved further in the queue by the time stuff
		// happens
		@Override
		public void run() {
			if(displayedEvent != null) {
	            trials++;
	            ISocialController sc = PushPluginController.instance().getSocialController();
	            // Likes only once the social status reports Facebook state 2. Otherwise it retries
	            // after 350 ms. trials is counted before the check, so there are at most 5
	            // attempts, the last about 1.4 s after the first.
	            if(sc.getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE) {
	                sc.likeEvent(displayedEvent, true, false);
	            } else {
	                if(trials < 5) {
	                    new Handler().postDelayed(this, 350); // wait for session storage!
	                }
	            }
	            
	        }
		}
    }

}
