/*
 * Builds and runs the main channel overview: a FlipView whose pages are the channel button grid
 * managed by ButtonPageManager plus optional social, favorites and friends pages, with a promo
 * area, a title bar and two footer rows that swap between a map button and sort buttons. onResume
 * reads an optional bundle_parent id from the intent, and when it resolves to a service the screen
 * enters bundle mode: it shows only that service's children, hides the flip header and drops the
 * extra pages. onResume registers this activity with PushPluginController as service, event and
 * plugin-status listener. onPause removes those registrations, saves the centered page and button
 * order, and remembers the selected button so the next repopulate can refocus it. Status updates
 * drive a chain of dialogs in which the EULA comes first, and first-start, update and rating
 * dialogs wait in postponedDialogs while it is showing.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.IOrientationProcessor;
import com.valtevo.me.client_modules.android.gui_client.IShutDownNotifier;
import com.valtevo.me.client_modules.android.gui_client.InfoScreen;
import com.valtevo.me.client_modules.android.gui_client.Notificator;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.detail_screen.DetailScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.ButtonPageManager;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.MovableButton;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page.ServiceButton;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.favorites_page.FavoritesPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.friends_page.FriendsPage;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.social_page.SocialPage;
import com.valtevo.me.client_modules.android.gui_client.settings.GPSControl;
import com.valtevo.me.client_modules.android.gui_client.settings.SettingsScreen;
import com.valtevo.me.client_modules.android.gui_client.shop.ShopMain;
import com.valtevo.me.client_modules.android.gui_client.vlist_screen.ResultListScreen;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.AndroidGuiStorageHandler;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.RatingDialogController;
import com.valtevo.me.client_modules.android.tools.UpdateDialogController;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.FlipView;
import com.valtevo.me.client_modules.android.widgets.HideRow;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.me.shared.constants.PBConstants;

import java.util.ArrayList;

/**
 * Screen showing a list of available channels.
 * If this activity receives a "bundle_parent" in the extras, the normal view is switched to showing
 * the associated child-service of the extra.
 */
public class OverviewScreen extends ValtevoActivity implements 
								IServiceListener, IEventListener, IPluginStatusListener, IShutDownNotifier, ButtonPageManager.IPageManagerListener,
								FlipView.IPageFocusListener{

    private FlipView flipView;
    private ButtonPageManager pageManager;
    private PromoAreaController promoController;
    private OverviewTitleBar titleBar;
    /**
     * Parent service in bundle mode, resolved in onResume from the intent extra; null means the
     * top-level overview. Page setup, listener scope, stored sorting and the Back key all branch
     * on it.
     */
    private IService bundleParentService = null;
	/**
	 * Intent extra key for the parent service id; handleButtonPressed writes it for a nested
	 * overview and onResume reads it, with Long.MIN_VALUE meaning absent.
	 */
	private static final String BUNDLE_PARENT_ID_KEY = "bundle_parent";
    /**
     * Dialog ids dispatched by createDialog; each must differ from the others so showDialog,
     * dismissDialog and postponedDialogs all refer to exactly one dialog.
     */
    private static final int SHUTDOWN_DIALOG = 654;
    private static final int FIRST_START_DIALOG = 12;
    private static final int EULA_DIALOG = 689;
    private static final int RATING_DIALOG = 690;
	private static final int QUICK_TIP_FIRST_MAINDECK_DIALOG = 688;
    private static final int UPDATE_AVAILABLE_DIALOG = 691;
	/**
	 * True from the moment receiveStatusUpdate schedules the EULA dialog until acceptEula; while
	 * true, other dialogs are queued in postponedDialogs instead of shown.
	 */
	private boolean eulaDialogShowing;
	/**
	 * Tri-state cache of the stored EULA flag: UNKNOWN until eulaAccepted() first reads storage,
	 * then YES or NO; acceptEula and declineEula overwrite it directly.
	 */
	private byte eulaAccepted = Utilities.UNKNOWN;
	/**
	 * Dialog ids deferred while the EULA dialog shows, drained by acceptEula and then cleared. The
	 * same id can be added once per status update that asks for it, and each entry is passed to
	 * showDialog.
	 */
	private ArrayList<Integer> postponedDialogs = new ArrayList<Integer>(1);
	private MenuItem showOnMap;
	private FavoritesPage favoritesPage;
	private SocialPage socialPage;
	/**
	 * Static, so it lives as long as the process: the EULA dialog is scheduled at most once even
	 * when the activity is recreated.
	 */
	private static boolean eulaDialogShown = false;
    private HideRow footerMapRowContainer;
	/**
	 * SharedPreferences key in "valtevo_gui_storage" holding the centered page index; written by
	 * StoreLeftDeckTask and read by getLeftDeck.
	 */
	private static final String LEFTDECK_STORAGE_KEY = "overviewscreen.leftdeck";
	private MenuItem myProfile;
	private FriendsPage friendsPage;
	private IShopChannel connectedShopChannel = null;
	/**
	 * Static guard so registerAlienAccount runs at most once per process, whatever the number of
	 * onResume calls.
	 */
	private static boolean alienRegistered = false;
	private Button sortByName;
	private Button sortByTime;
    private HideRow footerResortRowContainer;
	/**
	 * Service id of the button selected when the screen last paused, or Long.MIN_VALUE if none;
	 * repopulateView hands it to pageManager.focusOn when the restored page index is above 0.
	 */
	private long leftFocusID = Long.MIN_VALUE;
	private MenuItem facebookLogOut;


    /**
     * Order matters here: requestWindowFeature must precede setContentView or Android throws, and
     * initWidgets must follow setContentView because it looks up promo_area and
     * vlist_footer_spacer in the inflated layout.
     */
    @Override
    public void doOnCreate(Bundle savedInstanceState) {
        
		//Preload buttons.
		ServiceButton.init(getApplicationContext());
		
		//Prepare context specific valtevo control if not yet present.
		PluginControl.startValtevoBackendAsynch(this);	
		
        // Notificator is process-wide; it is set up and registered only when absent, so recreating
        // this activity does not register it a second time.
        if(Notificator.instance() == null){
        	Notificator.init(getApplicationContext());
        	
        	//Add the pluginStatus listener if allowed, the plugin listener is init at the same time.
        	if(PluginOptions.ALLOW_NOTIFICATIONS){
        		// The listener returned by Notificator.init(this) gets status updates; the event
        		// listener is registered with null as the service argument, the same value
        		// onResume passes outside bundle mode.
        		PushPluginController.instance().addPluginStatusListener(Notificator.init(this));
        		PushPluginController.instance().addEventListener(Notificator.instance(), null);
        	}
        }
        
        setTitle(getString(ResourceTranslator.getStringId("main_deck")));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceTranslator.getLayoutId("aq_overview"));
                
        // initWidgets runs only once per instance; later pages are reused and only repopulated in
        // onResume.
        if(flipView == null){
        	initWidgets();
        }
        
        // Sets the calling thread to Thread.MAX_PRIORITY (10) for the rest of its life, not just
        // for this method.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        FrameLayout contentSpacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        // -1 is MATCH_PARENT in both dimensions, so the flip view fills the spacer.
        contentSpacer.addView(flipView, new FrameLayout.LayoutParams(-1, -1));
        
        //Prevent the contentSpacer from taking the focus.
        contentSpacer.setFocusable(false);
        
        View poweredSpacer = findViewById(ResourceTranslator.getWidgetId("overview_powered_spacer"));
        // GONE removes the subline from layout entirely, so it takes no space when the option is
        // off.
        poweredSpacer.setVisibility(PluginOptions.POWERED_BY_VALTEVO_SUBLINE ? View.VISIBLE : View.GONE);
        
        GPSControl.instance().resetProfileIfNecessary(this);
    }
    

	/**
	 * Bearing updates reach bearingChanged only when the compass option is on.
	 */
	@Override
	protected boolean listenForOrientation() {
		return PluginOptions.ENABLE_COMPASS;
	}
    
    /**
     * Opens the map screen in position-pick mode via the pickFakePos extra; openGotoView builds
     * the same intent.
     */
    protected void openPositionPickScreen() {
		Intent mapScreenIntent = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
		mapScreenIntent.putExtra("pickFakePos", true);
		startActivity(mapScreenIntent);
	}
    
    /**
     * Builds the flip view, the three extra pages, the page manager, title bar, promo controller
     * and both footer rows. One pageBackground drawable instance is shared by the flip view and
     * every page.
     */
    private void initWidgets(){
		flipView = new FlipView(this);
		IDrawable pageBackground = PluginLayout.backgroundFactory.createDrawable(this);
		
		flipView.setShowPageIndicator(false);
		flipView.setBackground(pageBackground);
		flipView.setHeaderHeight((int) ResourceTranslator.getDimension(this, "overview_screen_header_height"));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The flip header takes 35% of the view width; onResume sets the same value again.
		flipView.setHeaderWidthPercentage(0.35f);
		
		socialPage = new SocialPage(this);
		socialPage.setPageBackground(pageBackground);
		
		favoritesPage = new FavoritesPage(this);
		favoritesPage.setPageBackground(pageBackground);
				
		friendsPage = new FriendsPage(this);
		friendsPage.setPageBackground(pageBackground);

		
		// The page manager gets the flip view and the configured channel page index; with
		// setListener below, button presses, add-slot presses and removals come back through the
		// IPageManagerListener methods further down.
		pageManager = new ButtonPageManager(this, flipView, PluginOptions.PAGE_INDEX_CHANNELS);
		
		// Ignore tags are registered here, before onResume's first repopulate hands services to
		// the page manager.
		for (String tag : PluginOptions.CHANNEL_IGNORE_TAGS) {
			pageManager.addIgnoreTag(tag);			
		}
		
		if(PluginOptions.POWERED_BY_VALTEVO_INSET){
			throw new RuntimeException("Implement me: Powered by inset!");
		}
		
		pageManager.setPageBackground(pageBackground);
		pageManager.setContentBackground(new ColorDrawable(PluginColors.background));
		pageManager.setListener(this);
		

		titleBar = new OverviewTitleBar(this);
		
		promoController = new PromoAreaController(this, (FrameLayout) findViewById(ResourceTranslator.getWidgetId("promo_area")));
		
		// Both footer rows sit in the same vlist_footer_spacer; showFooterIfNecessary keeps at
		// most one of them visible.
		footerMapRowContainer = new HideRow(this);
		View footerMapRow = getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_list_footer"), null);
		footerMapRowContainer.setContentView(footerMapRow);
		
		
		((RelativeLayout)findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"))).addView(footerMapRowContainer);
        
		footerResortRowContainer = new HideRow(this);
		View footerSortRow = getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_sort_footer"), null);
		footerResortRowContainer.setContentView(footerSortRow);	
		((RelativeLayout)findViewById(ResourceTranslator.getWidgetId("vlist_footer_spacer"))).addView(footerResortRowContainer);
		
		
		TextView sortByLabel = (TextView) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_label"));
		sortByLabel.setText(ResourceTranslator.getStringId("sort_by_label"));
		
		Button vlistToMapView = (Button) footerMapRow.findViewById(ResourceTranslator.getWidgetId("vlist_to_mapview"));
        vlistToMapView.setText(ResourceTranslator.getString(this, "view_on_map"));
        vlistToMapView.setTextColor(PluginColors.listscreen_MapButtonText);
        // Marks the button pressed on ACTION_DOWN and returns false, so the button's own touch
        // handling still runs and the click listener below fires.
        vlistToMapView.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
                	((Button)v).setPressed(true);
                }
				return false;
			}
        });
        
        vlistToMapView.setOnClickListener(new View.OnClickListener(){             
			public void onClick(View v) {
				showOnMap();       
			}        	
        });
        
        sortByName = (Button) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_name"));
        sortByName.setText(ResourceTranslator.getStringId("name"));
        sortByName.setTextColor(PluginColors.listscreen_MapButtonText);
        // Also clears sortByTime so the two sort buttons behave like a radio pair from the first
        // touch.
        sortByName.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
                	((Button)v).setPressed(true);
                	sortByTime.setPressed(false);
                }
				return false;
			}
        	
        });
        
        sortByName.setOnClickListener(new View.OnClickListener(){

			public void onClick(final View v) {
				sortByName();
                   // Re-asserts the pressed pair 150 ms after the click, so the chosen sort button
                   // stays highlighted after the framework clears the pressed state on release.
                   v.postDelayed(new Runnable(){
                  	 public void run() {
                  		if(sortByName != null){
                      		sortByTime.setPressed(false);
                      		sortByName.setPressed(true);
                      		sortByTime.invalidate();
                      		sortByName.invalidate();
                  		}
                  	} 
                   }, 150);
			}
        	
        });
        

        sortByTime = (Button) footerSortRow.findViewById(ResourceTranslator.getWidgetId("sort_by_time"));
        sortByTime.setText(ResourceTranslator.getStringId("time"));
        sortByTime.setTextColor(PluginColors.listscreen_MapButtonText);
        // Mirror of sortByName's touch handling: press this one, release the other.
        sortByTime.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
                	((Button)v).setPressed(true);
                	sortByName.setPressed(false);
                }
				return false;
			}
        	
        });
        sortByTime.setOnClickListener(new View.OnClickListener(){

			public void onClick(final View v) {
				sortByTime();
                // Same delayed re-assertion as for sortByName, with the roles reversed.
                v.postDelayed(new Runnable(){
                   public void run() {
                 		if(sortByName != null){
                   		 sortByTime.setPressed(true);
                   		 sortByName.setPressed(false);
                   		 sortByTime.invalidate();
                   		 sortByName.invalidate();
                 		}
               }
                }, 150);
			}
        	
        });
    }
    
    
    /**
     * The sort row is only shown while the friends page is centered, see showFooterIfNecessary.
     */
    protected void sortByTime() {
		friendsPage.sortByTime();
		
	}

	protected void sortByName() {
		friendsPage.sortByName();
	}


	/**
     * Show the map footer row if there is something to show on the map from the services.
     */
	private void showFooterIfNecessary(FlipView.IFlipPage optionalPage){
		// Uses the page passed in, or the centered page when null; pageFocusChanged passes the
		// newly focused page, footerUpdater passes null.
		boolean shouldShowMapButton = false;
		boolean shouldShowResortButton = false;
		FlipView flip = flipView;
		if(flip != null){
			FlipView.IFlipPage currentPage = optionalPage == null ? flip.getCurrentlyCenteredPage() : optionalPage;
			if(currentPage instanceof AChannelPage){
				IService service = ((AChannelPage) currentPage).getService();
				// A channel page without a service counts as having no events, so it never shows
				// the map button.
				IPushEvent[] events = (service == null) ? new IPushEvent[0]:service.getEvents();
				// One event with a map position is enough; the loop stops at the first one.
				for (int i = 0; i < events.length; i++) {
					if(events[i].getMapPosition() != null){
						shouldShowMapButton = true;
						break;
					}
				}
				// The friends page only qualifies through the AChannelPage branch above and only
				// when it reports that it wants a footer.
				if(currentPage == friendsPage &&   friendsPage.showFooter()){
					shouldShowResortButton = true;
				}
			} 
			
			if(footerMapRowContainer != null){
				// The sort row wins over the map row: on the friends page with showFooter true and
				// mappable events, the sort row appears and the map row hides.
				if(shouldShowResortButton){
					// Syncs the radio pair with the page's current sort order before showing it.
					boolean sortedByName = friendsPage.sortedByName();
					sortByName.setPressed(sortedByName);
					sortByTime.setPressed(!sortedByName);
					footerResortRowContainer.appear();
					footerMapRowContainer.hide();
				}else if(shouldShowMapButton){
					footerResortRowContainer.hide();
					footerMapRowContainer.appear();
				}else{
					footerMapRowContainer.hide();
					footerResortRowContainer.hide();
				}
			}
		}
	}


	@Override
	protected Dialog createDialog(int id){
		Dialog dialog;
		// Each id builds a new dialog; ids not handled here fall through to the superclass.
		if(id == EULA_DIALOG){
			dialog = createEulaDialog();
		} else if(id == SHUTDOWN_DIALOG){
    		ProgressDialog progress = new ProgressDialog(this);
    		dialog = progress;
    		
        	// Non-cancelable and indeterminate, so the user can't dismiss it while the backend
        	// stops; onResume dismisses it if the activity comes back.
        	progress.setTitle("");
        	progress.setCancelable(false);
        	progress.setIndeterminate(true);
        	// The message template takes the app name as its single format argument.
        	progress.setMessage(String.format(
					ResourceTranslator.getString(this, "dialog_shutting_down"),
					ResourceTranslator.getString(this, "app_name")));
    	} else if (id == FIRST_START_DIALOG) {
    		// The dialog's click listener shuts down both the client and the backend service.
    		FirstStartDialog startup = new FirstStartDialog(this, new View.OnClickListener(){

    			public void onClick(View v) {
    				closeClientAndService();
    			}});
    		startup.setOnDismissListener(new DialogInterface.OnDismissListener() {			
    			public void onDismiss(DialogInterface dlg) {
    				// Chains the first main-deck quick tip after the first-start dialog, but only
    				// if it was dismissed normally, the activity is still alive and QuickTipDialog
    				// says the tip is still due.
    				if (!isFinishing() && !((FirstStartDialog)dlg).wasCanceled()){
    					if(QuickTipDialog.shouldShowQuicktip(OverviewScreen.this, QuickTipDialog.QUICK_TIP_FIRST_MAIN_DECK)){
    						runOnUiThread(new Runnable(){

								public void run() {
									showDialog(QUICK_TIP_FIRST_MAINDECK_DIALOG);
								}
    							
    						});
    					}
    				}
    			}
    		});
    		dialog = startup;
    	} else if(id == QUICK_TIP_FIRST_MAINDECK_DIALOG){
    		dialog = new QuickTipDialog(this, QuickTipDialog.QUICK_TIP_FIRST_MAIN_DECK);
    	} else if(id == RATING_DIALOG){
    		dialog = RatingDialogController.getMarketRateDialog(this, RATING_DIALOG);
    	}else if(id == UPDATE_AVAILABLE_DIALOG){
    		// The offered version is taken from the plugin status at the moment the dialog is
    		// built.
    		dialog = UpdateDialogController.getUpdateDialog(this, PushPluginController.instance().getCurrentStatus().getUpdateVersion());
    	}else{
    		dialog = super.createDialog(id);
    	}
    	return dialog;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Alt+X shuts everything down. Back on the top-level overview, with footer set and no
		// bundle parent, sends the task to the background instead of closing the service. The
		// event is still passed to super in every case.
		if(keyCode == KeyEvent.KEYCODE_X && event.isAltPressed()){
			closeClientAndService();
		}else if(keyCode == KeyEvent.KEYCODE_BACK && footer != null && bundleParentService == null){
			//cancel the activity and get back without closing the service.
			moveTaskToBack(true);
		}
		
		// Shift plus AndroidSettings.INFO_MAGIC_KEY opens the InfoScreen.
		if(event.isShiftPressed() && keyCode == AndroidSettings.INFO_MAGIC_KEY){
			Intent msi =  new Intent(getBaseContext(),InfoScreen.class);
			startActivity(msi);
		}
		return super.onKeyDown(keyCode, event);
	}


    /**
     * showOnMap, myProfile and facebookLogOut are kept in fields because onPrepareOptionsMenu
     * toggles their visibility every time the menu opens; settings and help are added only when
     * their options allow.
     */
    @Override
    public void fillMenu(Menu menu) {		
		if(PluginOptions.SHOW_SERVICES_SCREEN){
	        MenuItem settings = menu.add(ResourceTranslator.getString(this, "menu_settings"));
	        settings.setIcon(ResourceTranslator.getDrawableId("aq_menu_services"));
	        settings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openServicesScreen();
					return true;
				}
	        });
		}
		
		showOnMap = menu.add(StringProvider.instance().getString(IStringProvider.STRING_SHOW_ON_MAP));
        showOnMap.setIcon(android.R.drawable.ic_menu_mapmode);
        showOnMap.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				showOnMap();
				return true;
			}
        });
        
        myProfile = menu.add(ResourceTranslator.getString(this, "my_profile"));
        myProfile.setIcon(ResourceTranslator.getDrawable(this, "aq_menu_my_profile"));
        myProfile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showMyProfile();
				return true;
			}
        	
        });
        
        facebookLogOut = menu.add(ResourceTranslator.getString(this, "menu_log_out"));
        facebookLogOut.setIcon(ResourceTranslator.getDrawableId("aq_fb_menu"));
        facebookLogOut.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				fbLogOut();
				return true;
			}
        	
        });
        
        if(PluginOptions.SHOW_VALTEVO_HELP){
	        MenuItem help = menu.add(ResourceTranslator.getString(this, "menu_help"));
	        help.setIcon(android.R.drawable.ic_menu_help);
	        help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openHelp();
					return true;
				}
	        });
        }
	}


	/**
	 * Opens the in-app browser on the profile URL from the social controller; the info flag is
	 * false, unlike openHelp.
	 */
	protected void showMyProfile() {
		Intent intent = new Intent(getBaseContext(),ValtevoBrowser.class);
		intent.putExtra("url", PushPluginController.instance().getSocialController().getMyProfileURL());
		intent.putExtra("info", false);
		startActivity(intent);
		
	}


	/**
	 * Only the social and favorites pages can show channels on a map; on any other page both the
	 * footer button and the menu item do nothing.
	 */
	protected void showOnMap() {
		FlipView.IFlipPage currentPage = flipView.getCurrentlyCenteredPage();
		if(currentPage == socialPage){
			socialPage.showChannelOnMap(this);
		}
		if(currentPage == favoritesPage){
			favoritesPage.showChannelOnMap(this);
		}
		
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The map flag is true if either page exists and has mappable events.
		boolean hasMapEvents = socialPage == null?false:socialPage.hasMapEvents();
		hasMapEvents |= favoritesPage == null?false:favoritesPage.hasMapEvents();
		
		boolean isOnFavoritesPage = false;
		boolean isOnSocialPage = false;
		boolean isOnFriendsPage = false;
		
		FlipView flip = flipView;
		if(flip != null){
			// If reading the centered page throws, the map item is hidden by forcing the flag
			// false; the page flags stay false.
			try{
				FlipView.IFlipPage currentPage = flip.getCurrentlyCenteredPage();
				isOnFavoritesPage = currentPage == favoritesPage;
				isOnSocialPage = currentPage == socialPage;
				isOnFriendsPage = currentPage == friendsPage;
			}catch (Exception e) {
				hasMapEvents = false;
			}
		}
		
		// Example: with ENABLE_MY_PROFILE on, the profile item shows on the social or friends page
		// and hides on favorites or channel pages.
		myProfile.setVisible(PluginOptions.ENABLE_MY_PROFILE && (isOnSocialPage || isOnFriendsPage));
		showOnMap.setVisible((isOnFavoritesPage || isOnSocialPage) && hasMapEvents);
		// The log-out item needs both the option and a social status whose Facebook state is
		// FACEBOOK_ONLINE.
		facebookLogOut.setVisible(PluginOptions.SHOW_FACEBOOK_LOGOUT_ON_MAINDECK && PushPluginController.instance().getSocialController().getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE);
		
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Same map intent as openPositionPickScreen.
	 */
	protected void openGotoView() {
		Intent mapScreenIntent = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
		mapScreenIntent.putExtra("pickFakePos", true);
		startActivity(mapScreenIntent);
	}


	private void openHelp() {
		// Analytics is told the help was opened from "MainDeck" before the browser starts, with
		// info set to true.
		PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("MainDeck");
		Intent help = new Intent(getBaseContext(), ValtevoBrowser.class);
		help.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_OVERVIEW));
		help.putExtra("info", true);
		startActivity(help);
	}


	/**
	 * Closes the client and proceeds to attempt to close the backend service.
	 */
    private void closeClientAndService() {
		// The notificator only exists if doOnCreate ran in this process.
		if(Notificator.instance() != null){
			Notificator.instance().shutDown();
		}
		
		// Animation ends and state is stored before the shutdown dialog, so page index and button
		// order are saved even though onPause also stores them.
		Animator.instance().end();
		//Save the state as we leave the client.
		storeActivityState();
		this.showDialog(SHUTDOWN_DIALOG);

		//ask the widget to close the screen if present.
		WidgetControlService widget = WidgetControlService.getActiveInstance();
		// A widget service instance exists only while the widget is active.
		if(widget != null){
			widget.handleTurnOff();
		}
		
		
		//ask the android service to close the app.
		PluginControl.stopValtevoBackendAsynch(this);
		// Closes every other ValtevoActivity and leaves this one showing the shutdown dialog until
		// coreShutDownComplete.
		ValtevoActivity.closeAllButMe(this);
	}


	/**
	 * IShutDownNotifier callback; hands over to the inherited startShutDown once the core reports
	 * it has stopped.
	 */
	@Override
	public void coreShutDownComplete() {
		startShutDown();
	}
    
    /**
     * Walks the getBundle chain to the top-level ancestor, so the settings screen centers on the
     * root channel. Example: a selected service C inside bundle B inside top-level A sends A's id.
     * With no selection or a non-service button, no start_center_id is sent.
     */
    public void openServicesScreen(){
    	Intent servicesScreen = new Intent(getBaseContext(),SettingsScreen.class);
    	if(bundleParentService != null){
    		IService parent = bundleParentService;
    		while(parent.getBundle()!=null){
    			parent = parent.getBundle();
    		}
    		
    		servicesScreen.putExtra("start_center_id", parent.getID());
    	}else{
    		MovableButton button = pageManager.getSelectedButton();
    		
    		if(button instanceof ServiceButton){
    			IService service = ((ServiceButton)button).getService();
    			
    			while(service.getBundle()!=null){
    				service = service.getBundle();
    			}
    			
    			servicesScreen.putExtra("start_center_id",service.getID());
    		}
    	}
		startActivity(servicesScreen);
		
    }
    
    private void storeButtonPositions(){
    	// Copies positions into parallel id and position arrays; a null entry leaves 0 for both at
    	// that index.
    	ArrayList<ButtonPageManager.ServicePosition> positions = pageManager.getServicePositions();
    	long[] posServiceID = new long[positions.size()];
    	short[] postions = new short[posServiceID.length];
    	for (int i = postions.length-1; i >= 0; i--) {
    		ButtonPageManager.ServicePosition serv = positions.get(i);
    		if(serv != null){
    			posServiceID[i] = serv.serviceID;
    			postions[i] = serv.position;
    		} 
		}
    	// Bundle mode stores the order of the children under their parent; the top level stores it
    	// with a null parent.
    	if (bundleParentService != null) {
			PushPluginController.instance().setServicesSorting(bundleParentService, posServiceID, postions);
		}else{
			PushPluginController.instance().setServicesSorting(null, posServiceID, postions);
		}
    }
    

	@Override
	protected void onResume() {
		super.onResume();
		
		// dismissDialog throws IllegalArgumentException when the dialog was never shown, the
		// normal case here, so the exception is only logged.
		try{
			dismissDialog(SHUTDOWN_DIALOG);
		}catch (Exception e) {
			CoreLog.v("No Shutdown screen closed.");
		}
		
		//Bundle mode: this screen was started with a parent service id in the extras.
		final Bundle extras = getIntent().getExtras();
		// A missing extra or key yields Long.MIN_VALUE; bundleParentService then holds whatever
		// getServiceToId returns, and null means top-level mode.
		long id = extras == null ? Long.MIN_VALUE : extras.getLong(BUNDLE_PARENT_ID_KEY, Long.MIN_VALUE);
		bundleParentService = PushPluginController.instance().getServiceToId(id);
		
		FrameLayout overviewHeadlineBar = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("overview_headline_bar"));
		// The headline bar is cleared and refilled below only when the bundle title applies.
		overviewHeadlineBar.removeAllViews();

		
		// Repopulates before the listeners are added, so the first callbacks act on a filled page
		// manager.
		repopulateView();
		
		// The title bar shows only when a parent id was passed, it resolved to a service, and
		// header.showService returns false for it; the parent is then also marked read.
		if (id != Long.MIN_VALUE && bundleParentService != null && !header.showService(bundleParentService)) {
			//Show only the nice headline if the originally started overview is not already visible in the main overview.
			titleBar.setBundleService(bundleParentService);
			PushPluginController.instance().setServiceRead(bundleParentService);
			if(overviewHeadlineBar.getChildCount() < 1){
				overviewHeadlineBar.addView(titleBar);
			}
		}else{
			if(overviewHeadlineBar.getChildCount() > 0){
				overviewHeadlineBar.removeAllViews();
			}
		}

		
        // Added here and removed in onPause, so callbacks arrive only while resumed; the event
        // listener is scoped to bundleParentService.
        PushPluginController.instance().addServiceListener(this);
        PushPluginController.instance().addEventListener(this, bundleParentService);
        PushPluginController.instance().addPluginStatusListener(this);        
        // Applies the current status at once, so EULA, first-start and update dialogs come up
        // without waiting for the next status change.
        receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());
        
        
        flipView.setHeaderWidthPercentage(0.35f);
        // Focus is requested 300 ms later; the null check covers an activity destroyed in the
        // meantime, since onDestroy nulls flipView.
        flipView.postDelayed(new Runnable(){

			@Override
			public void run() {
				if(flipView != null){
					flipView.requestFocus();
				}
			}
        	
        }, 300);
		// Removed again in onPause, which keeps one registration per resume.
		flipView.addPageFocusListener(this);
				
		//Force FlipView update.
		flipView.postInvalidate();
		promoController.start();
		
		executeAlienRegistration();
		showRatingDialogIfNecessary();
	}
	
	/**
	 * While the EULA dialog is up the rating dialog joins the queue that acceptEula replays.
	 */
	private void showRatingDialogIfNecessary() {
		if (RatingDialogController.shouldDisplayRatingDialog(getApplicationContext())) {
			if (eulaDialogShowing) {
				postponedDialogs.add(RATING_DIALOG);
			}else{
				showDialog(RATING_DIALOG);
			}
		}
	}

	/**
	 * The page index is written on a background AsyncTask, so the preference commit stays off the
	 * UI thread.
	 */
	private void storeLeftDeck(){
		if(flipView != null){
			short centerIndex = flipView.getCurrentlyCenteredPageIndex();
			StoreLeftDeckTask task = new StoreLeftDeckTask();
			// The short is autoboxed to Short, which is what doInBackground casts params[1] back
			// to; the argument order must match.
			task.execute(this, centerIndex);
		}
	}
	
	
	/**
	 * Static nested class, so it holds no implicit reference to the activity; params are the
	 * Context followed by the centered index, and commit writes synchronously on the worker
	 * thread.
	 */
	private static class StoreLeftDeckTask extends AsyncTask<Object,Void,Void>{
		@Override
		protected Void doInBackground(Object... params) {
			Context context = (Context)params[0];
			short centerIndex = (Short)params[1];
			SharedPreferences pref = context.getSharedPreferences("valtevo_gui_storage",Context.MODE_PRIVATE);
			if(pref != null){
				SharedPreferences.Editor edt = pref.edit();
				if(edt != null){
					edt.putInt(LEFTDECK_STORAGE_KEY,centerIndex);
					edt.commit();
				}
			}
			return null;	
		}
		
	}
	
	/**
	 * Without a stored value the channel page index is used; the stored int is narrowed to byte,
	 * and a negative result means repopulateView does not flip.
	 */
	private byte getLeftDeck(){
		SharedPreferences pref = getSharedPreferences("valtevo_gui_storage",Context.MODE_PRIVATE);
		if(!pref.contains(LEFTDECK_STORAGE_KEY)){
			return (byte) PluginOptions.PAGE_INDEX_CHANNELS;
		}else{
			return (byte)pref.getInt(LEFTDECK_STORAGE_KEY, PluginOptions.PAGE_INDEX_CHANNELS); 
		}
	}
	
	/**
	 * Runs only when alien registration is enabled, and then only once per process via the static
	 * flag.
	 */
	private void executeAlienRegistration(){
		if(PluginOptions.USE_ALIEN_REGISTRATION){
        	if(!alienRegistered){
        		PushPluginController.instance().registerAlienAccount(PluginOptions.ALIEN_REGISTRATION_NAME);
        		alienRegistered = true;
        	}
		}
	}
	
	private void repopulateView(){
		// Bundle mode shows the parent's children; the top level shows a copy of all services.
		pageManager.setBundleMode(bundleParentService != null);
		IService[] services;
		if(bundleParentService == null){
			services = PushPluginController.instance().getServicesCopy();
		}else{
			services = bundleParentService.getChildServices();
		}
		
		//Show the header only when this is no bundle overview.
		flipView.showHeader(bundleParentService == null);
		
		// Each extra page is added, repopulated or dropped according to its option and bundle
		// mode.
		repopulateSocialPage();
		pageManager.repopulate(services);		
		repopulateFavorites();
		repopulateFriends();
		
		// The restore waits until the flip view has been laid out. Attempts run 20 ms apart:
		// attempts 1 to 4 repost while the width is 0, and the fifth returns without reposting, so
		// after about 100 ms of zero width nothing is restored. A destroyed flip view also stops
		// it.
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable(){
			private int trials = 0;
			@Override
			public void run() {
				trials ++;
				if(flipView == null || flipView.getWidth() == 0){
					if(trials < 5){
						//try again.
						new Handler(Looper.getMainLooper()).postDelayed(this, 20);
					}
					return;
				}
				byte leftDeck = getLeftDeck();
				
				// Example: stored index 0 flips to the first page without refocusing; index 2
				// flips and then focuses the button remembered in leftFocusID.
				if(leftDeck >= 0){
					flipView.flipImmediatelyToPageIndex(leftDeck);
				}
				
				if(leftDeck > 0){
					pageManager.focusOn(leftFocusID);
				}
				
				// With the page restored, the footer row is chosen for the centered page.
				showFooterIfNecessary(null);
			}
			
		}, 20);
		
	}

	private void repopulateFriends() {
		// When enabled and at the top level, the page is added only if getPageIndex reports it
		// absent (negative), then refreshed. Otherwise it is cleaned up and the field nulled, and
		// initWidgets does not run again to recreate it in this instance.
		if(PluginOptions.ENABLE_FRIENDS_PAGE && bundleParentService == null){
			if(friendsPage != null){
				if(flipView.getPageIndex(friendsPage)<0){
					flipView.addPage(friendsPage);
				}
				friendsPage.repopulate();
			}
		}else if(friendsPage != null){
			friendsPage.cleanUp();
			friendsPage = null;
		}
		
	}

	private void repopulateFavorites() {		
		// Same rule as repopulateFriends, except the page is added at index 0.
		if(PluginOptions.ENABLE_FAVORITES_PAGE && bundleParentService == null){
			if(favoritesPage != null){
				if(flipView.getPageIndex(favoritesPage)<0){
					flipView.addPage(favoritesPage,0);
				}
				favoritesPage.repopulate();
			}
		}else if(favoritesPage != null){
			favoritesPage.cleanUp();
			favoritesPage = null;
		}
	}

	private void repopulateSocialPage() {
		// Same rule as repopulateFriends for the local wall page, also added at index 0.
		if(PluginOptions.ENABLE_LOCAL_WALL && bundleParentService == null){
			if(socialPage != null){
				if(flipView.getPageIndex(socialPage)<0){
					flipView.addPage(socialPage,0);
				}
				socialPage.repopulate();
			}
		}else if(socialPage != null){
			socialPage.cleanUp();
			socialPage = null;
		}
		
	}

	private void acceptEula(){
		// Clears the showing flag before replaying queued dialogs, so dialogs they trigger are
		// shown rather than queued again.
		dismissDialog(EULA_DIALOG);
		eulaDialogShowing = false;
		eulaAccepted = Utilities.YES;
		AndroidGuiStorageHandler.init(this).setEulaAccepted(true);
		FlipView flip = flipView;
		if(flip != null){
			flip.post(new Runnable(){
				@Override
				public void run() {
					// Replays in reverse insertion order on the UI thread. Integer is unboxed, so
					// ids compare by value. A queued first-start dialog shows only while the
					// status is still FIRST_START_BUSY. Example: queue [first start, update] shows
					// the update first, then first start if still busy.
					for (int i= postponedDialogs.size()-1; i >= 0; i--) {
						if(postponedDialogs.get(i) != FIRST_START_DIALOG || PushPluginController.instance().getCurrentStatus().getBusyState() == IPluginStatus.FIRST_START_BUSY){
							showDialog(postponedDialogs.get(i));
						}
					}
					postponedDialogs.clear();
				}
			});
		}
		
	}
	
	private void declineEula(){
		// Persists the refusal, then shuts down the client and backend.
		eulaAccepted = Utilities.NO;
		AndroidGuiStorageHandler.init(this).setEulaAccepted(false);
		closeClientAndService();
	}
	
	/**
	 * Cancelable, but cancel calls declineEula, so Back acts like Decline and never just dismisses
	 * the dialog.
	 */
	private AlertDialog createEulaDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(ResourceTranslator.getString(this, "eula_title"));
		builder.setCancelable(true);
		builder.setMessage(ResourceTranslator.getString(this, "eula"));
		builder.setNegativeButton(ResourceTranslator.getString(this, "decline"), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				declineEula();
			}
		});
		
		builder.setPositiveButton(ResourceTranslator.getString(this, "accept"), new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				acceptEula();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				declineEula();
			}
			
		});
		
		return builder.create();
	}
	
	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		synchronized (this) {
			// Sleep mode drops the static button buffers that ServiceButton.init fills.
			if(newStatus.isInSleepMode()){
				ServiceButton.clearStaticBuffers();
			}
		
			synchronized (this) {
				// The static flag limits the EULA to one scheduling per process. eulaDialogShowing
				// is set before the dialog really appears, so dialogs requested later in this same
				// update are queued behind it.
				if(	PluginOptions.SHOW_VALTEVO_EULA &&
						!eulaAccepted() && !eulaDialogShown){
					eulaDialogShown = true;
					eulaDialogShowing = true;
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							showDialog(EULA_DIALOG);
						}
					});
				}
			}
		
			// The first-start and update decisions run in posts on the flip view, so
			// eulaDialogShowing is read on the UI thread when each one runs.
			if(PluginOptions.SHOW_FIRST_START_DIALOG && newStatus.getBusyState() == IPluginStatus.FIRST_START_BUSY){
				flipView.post(new Runnable(){
					@Override
					public void run() {
						if(eulaDialogShowing){
							postponedDialogs.add(FIRST_START_DIALOG);
						}else{
							showDialog(FIRST_START_DIALOG);
						}
					}
				});
			}
		
			// UpdateDialogController decides per offered version whether the dialog is still due.
			if(PluginOptions.SHOW_UPDATE_DIALOG && newStatus.isUpdateAvailable() && UpdateDialogController.shouldShowDialog(this, newStatus.getUpdateVersion())){
				flipView.post(new Runnable(){
					@Override
					public void run() {
						if(eulaDialogShowing){
							postponedDialogs.add(UPDATE_AVAILABLE_DIALOG);
						}else{
							showDialog(UPDATE_AVAILABLE_DIALOG);
						}
					}
				});
			}
		
			if(!newStatus.getConnected()){
			}
		}
	}
	
	/**
	 * Storage is read at most once per instance; later calls use the cached byte.
	 */
	private boolean eulaAccepted(){
		if(eulaAccepted == Utilities.UNKNOWN){
			eulaAccepted = AndroidGuiStorageHandler.init(this).getEulaAccepted() ? Utilities.YES : Utilities.NO;
		}
		return eulaAccepted == Utilities.YES;
	}

	@Override
	protected void onPause() {
		
		// Marking the parent read clears its notification marks when leaving a bundle overview.
		if(inBundleMode()){
			//Mark the bundle parent read so that the notification marks go.
			PushPluginController.instance().setServiceRead(bundleParentService);
		}
		
		//persist storing index etc
		storeActivityState();
		
		//storing focus started.
		ServiceButton selectedBtn = pageManager.getSelectedButton();
		// Remembered for repopulateView's refocus; Long.MIN_VALUE when nothing is selected.
		leftFocusID = selectedBtn == null ? Long.MIN_VALUE : selectedBtn.getService().getID();
		
		//remove locally stored listeners and handles
		flipView.removePageFocusListener(this);
		// Mirrors the registrations in onResume; missing one would deliver callbacks to a paused
		// screen.
		PushPluginController.instance().removeServiceListener(this);
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().removePluginStatusListener(this);
		promoController.stop();
		
		// Each extra page may have been nulled by its repopulate method, hence the checks.
		if(socialPage != null){
			socialPage.unhook();
		}
		
		if(friendsPage != null){
			friendsPage.unhook();
		}
		
		if(favoritesPage != null){
			favoritesPage.unhook();
		}
		
		if(connectedShopChannel != null){
			//Unsubscribe all job listeners.
			connectedShopChannel.removeAllJobListeners();
		}
		
		super.onPause();
	}
	
	/**
	 * The centered page is only stored at the top level, so a bundle overview never overwrites it;
	 * button positions are stored in both modes.
	 */
	private void storeActivityState(){
		if(!inBundleMode()){
			storeLeftDeck();
		}		
		storeButtonPositions();
	}
	
	
	@Override
	protected void onDestroy() {
		// Nulling these lets posted runnables and callbacks detect a destroyed screen through
		// their null checks.
		flipView.cleanUp();
		flipView = null;
		
		pageManager.cleanUp();
		pageManager = null;
		
		titleBar.cleanUp();
		titleBar = null;
		// Resets the rating controller's start-count flag for the next activity start.
		RatingDialogController.resetStartCountIncreased();
		super.onDestroy();
		
	}
	
	/**
	 * Replaces the intent so the onResume that follows reads the new bundle_parent extra.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		this.setIntent(intent);
	}
	

	public void handleNewService(IService newService) {
		// A new service gets a button only if it belongs to the level on screen: a top-level
		// service at the top level, or, in bundle mode, a child whose bundle id equals the
		// parent's. Example: in the overview of bundle 7, a service with bundle id 7 is added and
		// one with no bundle is ignored. Ids are compared, not references.
		IService daddy = newService.getBundle();
		if(bundleParentService == null && daddy == null || 
				bundleParentService != null && daddy != null && bundleParentService.getID() == daddy.getID()){
			pageManager.addButtonAsynch(newService);
		}
	}


	private boolean inBundleMode(){
		return bundleParentService != null;
		
	}
	/**
	 * These service callbacks only keep the page manager's buttons in step with the service list.
	 */
	public void handleServiceChanged(IService changedService) {
		pageManager.invalidateServiceButton(changedService);
	}


	public void handleServiceDeleted(IService deletedService) {
		pageManager.removeButtonToService(deletedService);
	}
	
	public void handleServiceReplaced(IService oldService, IService replacement) {
		pageManager.replaceButtonService(oldService, replacement);
	}


	/**
	 * Each event callback only refreshes the button of the service that holds the event; the event
	 * itself is not used.
	 */
	public void handleEventChanged(IPushEvent changedEvent,
			IService inChildService, byte changeType) {
		invalidateServiceButton(changedEvent, inChildService);
	}

	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		invalidateServiceButton(removed, inChildService);
	}

	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		invalidateServiceButton(newEvent, inChildService);
	}

	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		// One refresh per bulk change, using the first new event or else the first removed one,
		// followed by a footer update.
		if(newEvents.length > 0){
			invalidateServiceButton(newEvents[0], inChildService);
		}else if(removedEvents.length > 0){
			invalidateServiceButton(removedEvents[0], inChildService);
		}
		// runOnUiThread runs the update at once on the UI thread or posts it from any other
		// thread.
		runOnUiThread(footerUpdater);
	}
	
	public void updateFooter(){
		runOnUiThread(footerUpdater);
	}
	
	/**
	 * One shared runnable; passing null makes the footer follow the centered page.
	 */
	private Runnable footerUpdater = new Runnable(){
		@Override
		public void run() {
			showFooterIfNecessary(null);
		}
	};
	

	private void invalidateServiceButton(IPushEvent ev, IService inChildService) {
		// The page manager is null after onDestroy.
		if(pageManager != null){
			pageManager.invalidateServiceButton(inChildService);
		}
	}


	/**
	 * The empty add slot opens the shop with the slot's position, so a subscribed channel can land
	 * there.
	 */
	public void handleAddButtonPressed(short targetPosition) {
		playClickSound();
		openStore(targetPosition);
	}
	
	
	private void openStore(short targetPosition){
		Intent store1 = new Intent(getBaseContext(), ShopMain.class);
		store1.putExtra("targetPosition",targetPosition);
		PushPluginController.instance().getAnalyticsReporter().reportShopEntered();
		startActivity(store1);
	}


	public void handleButtonPressed(ServiceButton btn) {
		// Analytics and the click sound happen on every press, even for a bundle without children
		// that opens nothing.
		PushPluginController.instance().getAnalyticsReporter().reportChannelEntered(btn.getService());
		playClickSound();
		// A bundle with children opens a nested OverviewScreen in bundle mode. A bundle without
		// children does nothing. A reactive-only service opens the browser. Other types go to the
		// detail screen for fewer than 2 events, otherwise to the list.
		if(btn.getService().getServiceType() == PBConstants.SERVICE_TYPE_BUNDLE && btn.getService().getChildServices() != null && btn.getService().getChildServices().length > 0){
			// The nested overview is this same class, started with the bundle id, so it runs in
			// bundle mode.
			Intent bundleClick = new Intent(getBaseContext(),OverviewScreen.class);
			bundleClick.putExtra(BUNDLE_PARENT_ID_KEY, btn.getService().getID());
			startActivity(bundleClick);
		}else if(btn.getService().getServiceType() != PBConstants.SERVICE_TYPE_BUNDLE){
			if(btn.getService().getServiceType() == PBConstants.SERVICE_TYPE_REACTIVE_ONLY){
				Intent activateIntent = new Intent(getBaseContext(), ValtevoBrowser.class);
				activateIntent.putExtra("url", PushPluginController.instance().getReactiveQueryURL(btn.getService()));
				startActivity(activateIntent);
			}else{
				// Example: counts 0 and 1 open the detail screen; count 2 opens the result list.
				if(btn.getService().getOverallEventCount() < 2){
					Intent detailView = new Intent(getBaseContext(), DetailScreen.class);
					detailView.putExtra("serviceId", btn.getService().getID());
					startActivity(detailView);				
				}else{
					Intent vlistView = new Intent(getBaseContext(), ResultListScreen.class);
					vlistView.putExtra("serviceName", btn.getService().getID());
					
					startActivity(vlistView);
				}
			}
		}
	}
	

	/**
	 * Forwards the current bearing to every page that implements IOrientationProcessor; the
	 * compass must be enabled for this to be called.
	 */
	@Override
	protected void bearingChanged(SensorEvent event) {
		if(flipView != null){
			ArrayList<FlipView.IFlipPage> pages = flipView.getPages();
			for (int i = pages.size()-1; i >= 0; i--) {
				if(pages.get(i) instanceof IOrientationProcessor){
					((IOrientationProcessor)pages.get(i)).orientationChanged(getBearing());
				}
			}			
		}
	}

	/**
	 * Removing a channel button also unsubscribes the channel in the shop controller.
	 */
	public void handleButtonRemoved(ServiceButton removedButton) {
		PushPluginController.instance().getShopController().unsubscribeChannel(removedButton.getService());
	}

	/**
	 * Passes the focused page explicitly, so the footer matches the page that just gained focus.
	 */
	public void pageFocusChanged(FlipView.IFlipPage focusPage) {
		showFooterIfNecessary(focusPage);
	}
}
