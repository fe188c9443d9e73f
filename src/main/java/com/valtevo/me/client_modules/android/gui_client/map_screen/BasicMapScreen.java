/*
 * Drives an Android map screen on behalf of a hosting activity, which forwards its lifecycle,
 * menu, dialog, key and activity-result callbacks here. onCreate builds the layout (header,
 * footer, map view, button row, search row) and installs an overlay created from the intent
 * extras; each replaceOverlay pushes its intent on a stack so Back can restore the previous
 * overlay. A free-text search runs the geocoder on a worker thread with retries, then posts
 * results to the UI thread as a choice dialog, a direct overlay hand-off or an error dialog.
 * Recent searches live in a static list that is loaded on create and written on pause. Push
 * events, status and position updates and the orientation sensor are forwarded to the overlay
 * between onResume and onPause; onDestroy nulls mapView and mapScreen, so background callbacks
 * read those fields into locals before use.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.QuickTipDialog;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.overlays.MapOverlayFactory;
import com.valtevo.me.client_modules.android.plugin.ValtevoControlActivity;
import com.valtevo.me.client_modules.android.plugin.IFooter;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.street_view.IStreetViewCheckWaiter;
import com.valtevo.me.client_modules.android.street_view.StreetViewAvailabilityCache;
import com.valtevo.me.client_modules.android.tools.PositionSimulator;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ViewFader;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginStatus;
import com.valtevo.me.client_modules.shared.gui.IPluginStatusListener;
import com.valtevo.me.client_modules.shared.gui.IPositionUpdateListener;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Basic map screen.
 * Contains a map view handler and an overlay.
 * Allows switching the overlays.
 */
public class BasicMapScreen implements IEventListener, IPluginStatusListener, IPositionUpdateListener, SensorEventListener {
	/**
	 * Only the presence of this extra is checked in onCreate; when present, all other open
	 * activities are closed before this screen registers itself.
	 */
	public static final String EXTRA_KEY_CLEAN_ACTIVITY_STACK = "cleanActivities";
	/**
	 * Read as a long in onCreate to look up the service whose events this screen subscribes to in
	 * onResume.
	 */
	public static final String EXTRA_KEY_SERVICE_ID = "service";
	public static final int LOCATION_UPDATE_MIN_DISTANCE = 25;
	public static final int LOCATION_UPDATE_MIN_TIME = 7500;
	/** Maximum number of geocoding trials, when doing a freetext query */
	protected static final int MAX_SEARCH_GEOCODE_TRIALS = 4;
	/**
	 * Milliseconds slept after each failed geocoder call, so a search that fails all four trials
	 * waits about 8000 ms in sleeps before the connection error is shown.
	 */
	private static final long GEOCODE_RETRIAL_DELAY = 2000;
	/**
	 * Dialog ids used with showDialog; onCreateDialog gives the overlay the first chance for every
	 * id, so overlay dialog ids must differ from these for the built-in dialogs to appear.
	 */
	public static final int WAIT_DIALOG_ID = 257;
	private static final int NO_RESULTS_DIALOG_ID = 233;
	private static final int MISSING_CONNECTION_DIALOG_ID = 299;
	private static final int RESULT_DIALOG = 219;
	private static final int QUICK_TIP_FIRST_MAP = 221;
	private static final int QUICK_TIP_FIRST_RETURN_ID = 222;
	/** The key to store the set of recent search entries under */
	private static final String RECENT_ADDRESS_SEARCHES_KEY = "com.valtevo.me.client_modules.android.gui.mapscrn";
	/**
	 * Static so the history is shared by every map screen in the process and survives recreation;
	 * it holds the newest entry first, is capped at 51 entries by startSearch and is read from
	 * storage only while empty.
	 */
	private static List<String> recentSearches = new ArrayList<String>();
	/**
	 * Dirty flag for writeRecentSearchEntries; loading also sets it, so the first pause after a
	 * load writes the list back.
	 */
	private static boolean recentSearchesChanged = false;
	/**
	 * Static, together with lastResults, because the result dialog title and list are built from
	 * them when onCreateDialog runs on the UI thread.
	 */
	private static String lastSearchString = null;
	/**
	 * The first-map quick tip needs timesOpened greater than this, so it can appear from the third
	 * onCreate in a process onward.
	 */
	private static final int TIMES_TO_OPEN_BEFORE_QUICKTIP = 2;
	private static IAddress[] lastResults = null;
	private static final int QUICK_TIP_FIRST_FAKE_SET_ID = 223;
	/**
	 * Incremented once per onCreate and never reset, so it counts map screens opened in this
	 * process.
	 */
	private static int timesOpened = 0;
	/**
	 * Last azimuth from the orientation sensor, kept statically so getBearing can serve callers
	 * without an instance.
	 */
	private static float bearing = 0;
	/**
	 * True from onCreate until the first onPause, so only the first onResume of a screen zooms to
	 * fit all overlay content.
	 */
	private boolean noInteractionYet;
	private IFooter footer;
	// ******* GUI contents and widgets *****
	protected IHeader header;

	// ******** Internal state *************
	private Activity mapScreen;
	protected IMapView mapView;
	protected ABasicOverlay overlay = null;
	protected ViewFader streetViewButtonHider;
	/**
	 * Holds a copy of the intent of every overlay installed, the current one on top; onKeyDown
	 * pops it to go back.
	 */
	private Stack<Intent> previousOverlays = new Stack<Intent>();
	private SensorManager sensorManager;
	/**
	 * True only while an orientation sensor listener is registered, from onResume until onPause.
	 */
	private boolean compassActive = false;
	private IService service;
	private LinearLayout buttons;
	private FrameLayout routeButton;
	protected FrameLayout streetViewButton;
	protected Button searchButton;
	private ImageView streetViewIcon;
	private StreetViewAvailabilityCache streetViewCache = new StreetViewAvailabilityCache();
	private MenuItem navigateThere;
    /**
     * Saved through onRetainNonConfigurationInstance so the search row can survive a configuration
     * change.
     */
    private boolean showSearch = false;

	/**
	 * Steps run in order: the content view must exist before any findViewById, and mapView plus
	 * routeButton must be set before replaceOverlay, which uses both. Call this before any other
	 * lifecycle method of this class.
	 */
	public void onCreate(Activity activity, IMapViewFactory mapViewFactory, Bundle savedInstanceState) {
		mapScreen = activity;
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityCreated(activity);
		}
		if (activity.getIntent().hasExtra(EXTRA_KEY_CLEAN_ACTIVITY_STACK)) {
			ValtevoActivity.closeAllActivities();
		}

		ValtevoActivity.registerAsOpenScreen(activity);

		ResourceTranslator.initExplicitly(activity);
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		// Android requires window features to be requested before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.setContentView(ResourceTranslator.getLayoutId("aq_map"));

		// create the header
		header = PluginOptions.getHeaderFactory().createHeader(activity);
		if (header != null) {
			FrameLayout headerSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("header_spacer"));
			headerSpacer.addView(header.getView());
		}
		// create the footer
		footer = PluginOptions.getFooterFactory().createFooter(activity);
		if (footer != null) {
			FrameLayout footerSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("footer_spacer"));
			footerSpacer.addView(footer.getView());

		}
		mapView = mapViewFactory.createMapView(activity);
		FrameLayout contentSpacer = (FrameLayout) activity.findViewById(ResourceTranslator.getWidgetId("content_spacer"));
		contentSpacer.addView(mapView.getView());
		// Inflated without a parent; the row is attached only when the map view supplies layout
		// params, but its buttons are wired either way.
		buttons = (LinearLayout) activity.getLayoutInflater().inflate(ResourceTranslator.getLayoutId("aq_map_buttons"), null);

		routeButton = (FrameLayout) buttons.findViewById(ResourceTranslator.getWidgetId("map_route_button"));
		routeButton.setBackgroundResource(android.R.drawable.btn_default_small);
		routeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				routeButtonClicked();
			}
		});
		ImageView imageView = (ImageView) routeButton.findViewById(ResourceTranslator.getWidgetId("map_route_icon"));
		imageView.setImageResource(android.R.drawable.ic_menu_directions);

		streetViewButton = (FrameLayout) buttons.findViewById(ResourceTranslator.getWidgetId("map_street_view"));
		streetViewButton.setBackgroundResource(android.R.drawable.btn_default_small);
		streetViewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				streetViewClicked();
			}
		});
		// Starts hidden; updateStreetViewButton shows it through the fader only once availability
		// is reported as available.
		streetViewButton.setVisibility(View.GONE);
		streetViewButtonHider = new ViewFader(streetViewButton);
		streetViewIcon = (ImageView) buttons.findViewById(ResourceTranslator.getWidgetId("map_street_view_icon"));
		RelativeLayout.LayoutParams mpLayoutParams = mapView.getMapButtonsLayout();
		if (mpLayoutParams != null) {
			RelativeLayout contentPane = (RelativeLayout) activity.findViewById(ResourceTranslator.getWidgetId("content_pane"));
			contentPane.addView(buttons, mpLayoutParams);
		}

		// Set the search listener
		AutoCompleteTextView searchBox = (AutoCompleteTextView) activity.findViewById(ResourceTranslator.getWidgetId("search_input"));
		searchButton = (Button) activity.findViewById(ResourceTranslator.getWidgetId("search_button"));
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable txt) {
				// Enabled from two characters up, the same threshold as the checks in showSearch
				// and onResume.
				searchButton.setEnabled(txt.length() > 1);
			}
		});
		searchBox.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-up events act. Enter starts a search and consumes the key; Back closes
				// the search row but returns false so the Back press still reaches the activity.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						startSearch();
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						hideSearch();
					}
				}
				return false;
			}
		});
		searchBox.setHint(ResourceTranslator.getString(mapScreen, "enter_address"));
		searchButton.setText(ResourceTranslator.getString(mapScreen, "search"));
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		// The filler covers the map while the search row is open; a tap on it closes search and
		// consumes the touch so the map does not react.
		activity.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSearch();
				return true;
			}
		});
		if (overlay == null) {
			replaceOverlay(mapScreen.getIntent());
		}
		// The retained object is the Boolean from onRetainNonConfigurationInstance; the search row
		// stays open only if it was open before recreation, otherwise it is hidden.
		Object lastConfig = activity.getLastNonConfigurationInstance();
		if (lastConfig == null || !(lastConfig instanceof Boolean) || !((Boolean) lastConfig)) {
			hideSearch();
		}
		// A failed read is only logged; search still works, starting with an empty history.
		try {
			loadRecentSearchEntries();
		} catch (IOException e) {
			Logger.log("[MapScreen] reading of recent searches failed: " + e.getMessage(), null);
		}
		// getLong yields 0 when the extra is absent, and that id is passed to the service lookup
		// as is.
		long serviceId = activity.getIntent().getExtras().getLong(EXTRA_KEY_SERVICE_ID);
		service = PushPluginController.instance().getServiceToId(serviceId);

		if (header != null) {
			header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
		}

		timesOpened++;
		noInteractionYet = true;
	}

	/**
	 * Clears the content footer and both top button spacers so the new overlay starts with empty
	 * slots, then pushes a copy of the intent before creating the overlay. The old overlay is
	 * cleaned up only after the new one is set on the map view. If the factory returns null, the
	 * old overlay is cleaned up and the activity finishes, with the intent already on the stack.
	 */
	public void replaceOverlay(Intent intent) {
		ABasicOverlay oldOverlay = overlay;
		FrameLayout contentFooter = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		contentFooter.removeAllViews();

        FrameLayout topRightButtonSpacer = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("top_right_button_spacer"));
        topRightButtonSpacer.removeAllViews();
        FrameLayout topLeftButtonSpacer = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("top_left_button_spacer"));
        topLeftButtonSpacer.removeAllViews();
		previousOverlays.push(new Intent(intent));
		overlay = MapOverlayFactory.createOverlay(this, mapView, intent.getExtras());
		if (overlay == null) {
			Log.e("Valtevo", "[BasicMapScreen] No matching overlay created. Abort screen.");
			if (oldOverlay != null) {
				oldOverlay.cleanUp();
			}
			mapScreen.finish();
		} else {
			// Copies the current manual-positioning state to the new overlay so it does not wait
			// for the next status update.
			overlay.setManualPositioned(PushPluginController.instance().getCurrentStatus().isManuallyPositioning());
			mapView.setOverlay(overlay);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.GONE);
			routeButton.setVisibility(overlay.showRouteButton() ? View.VISIBLE : View.GONE);
			if (oldOverlay != null) {
				oldOverlay.cleanUp();
			}
		}
	}

	/**
	 * Storage format is an int count followed by that many strings in Util's short-length format.
	 * Loading is skipped when the list already has entries, so reopening the screen in the same
	 * process does not duplicate them; a missing or empty record leaves the list empty.
	 */
	private void loadRecentSearchEntries() throws IOException {
		if (recentSearches.size() <= 0) {
			IStorageHandler storageHandler = PushPluginController.instance().getStorageHandler();
			if (storageHandler != null) {
				byte[] searches = storageHandler.read(RECENT_ADDRESS_SEARCHES_KEY, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
				if (searches != null && searches.length >= 1) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(searches));
					int count = in.readInt();
					for (int i = 0; i < count; i++) {
						recentSearches.add(Util.readShortLenString(in));
					}
					recentSearchesChanged = true;
					in.close();
				}
			}
		}
	}

	/**
	 * Writes the same count-then-strings format read by loadRecentSearchEntries, and only when the
	 * dirty flag is set; the flag is cleared only after store returns, so an IOException leaves it
	 * set for the next pause.
	 */
	private void writeRecentSearchEntries() throws IOException {
		if (recentSearchesChanged) {
			IStorageHandler storageHandler = PushPluginController.instance().getStorageHandler();
			if (storageHandler != null) {
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(byteStream);
				out.writeInt(recentSearches.size());
				int count = recentSearches.size();
				for (int i = 0; i < count; i++) {
					Util.writeShortLenString(out, recentSearches.get(i));
				}
				out.flush();
				storageHandler.store(RECENT_ADDRESS_SEARCHES_KEY, byteStream.toByteArray(), IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
				out.close();
				recentSearchesChanged = false;
			}
		}
	}

	/**
	 * Shows the search row and, unless the overlay keeps the bar permanently, the touch-catching
	 * filler. The search button state is recomputed from the current text, and the history list
	 * becomes the autocomplete source when it has entries.
	 */
	protected void showSearch(boolean showKeyboard) {
		showSearch = true;
		mapScreen.findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row")).setVisibility(View.VISIBLE);
		if (!overlay.alwaysShowSearchBar()) {
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.VISIBLE);
		}
		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		Button searchButton = (Button) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_button"));
		searchButton.setEnabled(inputBox.getText().length() >= 2);
		inputBox.requestFocus();
		if (showKeyboard) {
			InputMethodManager mgr = (InputMethodManager) mapScreen.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(inputBox, InputMethodManager.SHOW_FORCED);
		}

		if (recentSearches.size() > 0) {
			inputBox.setAdapter(new ArrayAdapter<String>(mapScreen, ResourceTranslator.getLayoutId("aq_recent_searches"), recentSearches));
		}
	}

	/**
	 * Does nothing while no overlay exists or the overlay keeps the search bar always visible, so
	 * a permanent bar is never hidden by Back, taps or pause.
	 */
	protected void hideSearch() {
		if (overlay != null && !overlay.alwaysShowSearchBar()) {
			showSearch = false;
			View v = mapScreen.findViewById(ResourceTranslator.getWidgetId("search_overlay_input_row"));
			v.setVisibility(View.GONE);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("overlay_filler")).setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) mapScreen.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public Object onRetainNonConfigurationInstance() {
		return new Boolean(showSearch);
	}

	/**
	 * Records the query and hides the keyboard. A new query is put first in the history, then a
	 * wait dialog appears. The search is delegated to the overlay when it has its own finder,
	 * otherwise a SearchResultFinder runs on a new thread, with the overlay's result handler when
	 * one is supplied.
	 */
	public void startSearch() {

		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		lastSearchString = inputBox.getText().toString();
		InputMethodManager imm = (InputMethodManager) mapScreen.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);

		if (!recentSearches.contains(lastSearchString)) {
			recentSearches.add(0, lastSearchString);
			// Keeps indices 0 to 50: for example, a list of 51 grows to 52 on insert and the loop
			// removes index 51, leaving 51 entries with the oldest dropped.
			for (int i = recentSearches.size() - 1; i > 50; i--) {
				recentSearches.remove(i);
			}
			recentSearchesChanged = true;
		}
		if (recentSearches.size() > 0) {
			inputBox.setAdapter(new ArrayAdapter<String>(mapScreen, ResourceTranslator.getLayoutId("aq_recent_searches"), recentSearches));
		}
		tryShowDialog(WAIT_DIALOG_ID);
		if (overlay.hasSearchResultFinder()) {
			overlay.doSearch(lastSearchString);
		} else {
			SearchResultFinder searchResultFinder;
			if (overlay.getSearchResultHandler() != null) {
				searchResultFinder = new SearchResultFinder(lastSearchString, overlay.getSearchResultHandler());
			} else {
				searchResultFinder = new SearchResultFinder(lastSearchString);
			}
			new Thread(searchResultFinder).start();
		}
	}

	/**
	 * Any exception from showDialog is logged and swallowed, so callers never see a failure here.
	 */
	protected void tryShowDialog(int dialogId) {
		try {
			mapScreen.showDialog(dialogId);
		} catch (Exception e) {
			Log.e("Valtevo", "[MapScreen] Caught Exception when showing dialog " + dialogId + ": " + e);
		}
	}

	/**
	 * Activity.dismissDialog throws for an id that was never shown; that and any other exception
	 * is logged and ignored.
	 */
	public void tryDismissDialog(int id) {
		try {
			mapScreen.dismissDialog(id);
		} catch (Exception e) {
			Log.e("Valtevo","[MapScreen] Caught illegal state exception for dialog "+id+". Aborted." );
		}

	}

	/**
	 * The waiter for the most recent availability check; each new coordinate aborts the previous
	 * waiter so a late answer for an old position cannot change the button.
	 */
	private StreetViewWaiter streetViewWaiter = new StreetViewWaiter();

	/**
	 * Update the street view button for the given coordinate.
	 *
	 * @param nuCoord
	 */
	public void updateStreetViewButton(Coord nuCoord) {
		// The coordinate is stored as the button tag for streetViewClicked. The availability
		// returned by the cache is applied at once, and the new waiter may deliver a later result
		// through checkComplete.
		if (mapView != null && mapView.showStreetViewButton()) {
			streetViewButton.setTag(nuCoord);
			if (streetViewWaiter != null) {
				streetViewWaiter.abort();
			}
			streetViewWaiter = new StreetViewWaiter();
			updateStreetViewButton(streetViewCache.checkAvailability(nuCoord, streetViewWaiter));
		}
	}

	/**
	 * Off the main thread it re-posts itself through runOnUiThread, since widgets may only be
	 * changed on the UI thread. An unknown state only swaps the icon and leaves visibility as it
	 * is; available shows the button; any other value hides it. The button is enabled only when
	 * available.
	 */
	protected void updateStreetViewButton(byte availability) {
		if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			mapScreen.runOnUiThread(new StreetViewButtonUpdator(availability));
		} else {
			if (availability == StreetViewAvailabilityCache.AVAILABILITY_UNKNOWN) {
				streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view_unknown"));
			} else if (availability == StreetViewAvailabilityCache.AVAILABLE) {
				streetViewButtonHider.show();
				streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view"));
			} else {
				streetViewButtonHider.hide();
				streetViewIcon.setImageDrawable(ResourceTranslator.getDrawable(mapScreen, "aq_street_view_na"));
			}
			streetViewButton.setEnabled(availability == StreetViewAvailabilityCache.AVAILABLE);
		}
	}

	/**
	 * The Go to item appears only when the overlay asks for it. navigateThere is kept in a field
	 * because onPrepareOptionsMenu toggles it, and the overlay adds its own items last.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		if (overlay != null && overlay.showGotoMenu()) {
			MenuItem gotoMenu = menu.add(ResourceTranslator.getString(mapScreen, "go_to"));
			gotoMenu.setIcon(android.R.drawable.ic_menu_search);
			gotoMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showSearch(true);
					return true;
				}
			});
		}
		navigateThere = menu.add(ResourceTranslator.getString(mapScreen, "navigate_there"));
		navigateThere.setIcon(android.R.drawable.ic_menu_directions);
		navigateThere.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				navigateToCurrentTarget();
				return true;
			}
		});
		MenuItem mylocationItem = menu.add(ResourceTranslator.getString(mapScreen, "my_location"));
		mylocationItem.setIcon(android.R.drawable.ic_menu_mylocation);
		mylocationItem.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				zoomOnMyLocation();
				return true;
			}
		});
		if (overlay != null) {
			overlay.enrichMenu(mapScreen, menu);
		}
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed every time the menu opens, so it follows the overlay currently installed.
		navigateThere.setVisible(overlay != null && overlay.showNavigateToMenuItem());
		return true;
	}

	protected void routeButtonClicked() {
		routeToCurrentTarget();
	}

	/**
	 * Falls back to the latest known position when no coordinate was tagged, and does nothing when
	 * neither exists. Locale.US keeps a dot as decimal separator, e.g. lat 48.1 and lon 11.5 give
	 * "google.streetview:cbll=48.100000,11.500000".
	 */
	protected void streetViewClicked() {
		Coord pos = (Coord) streetViewButton.getTag();
		if (pos == null) {
			pos = PushPluginController.instance().getLatestPosition();
		}
		if (pos != null) {
			String posString = String.format(Locale.US, "%f,%f", pos.getLat(), pos.getLon());
			Uri uri = Uri.parse("google.streetview:cbll=" + posString);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			mapScreen.startActivity(intent);
		}
	}

	protected void navigateToCurrentTarget() {
		mapView.navigateTo(this, overlay.getNavigationTarget(), overlay.getNavigationTargetName());
	}

	protected void routeToCurrentTarget() {
		mapView.routeTo(this, overlay.getNavigationTarget(), overlay.getNavigationTargetName());
	}

	/**
	 * The overlay is asked first; ids it does not handle are matched against this class's ids. An
	 * unmatched id asks the overlay again and otherwise gets a generic message dialog, so this
	 * method returns a dialog for every id. Activity keeps created dialogs per id, so a dialog is
	 * built here only once unless removed.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog ret = overlay.onCreateDialog(id);
		if (ret == null) {
			if (id == QUICK_TIP_FIRST_RETURN_ID) {
				ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_RETURN_TO_REAL_POSITION);
			} else if (id == QUICK_TIP_FIRST_MAP) {
				ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_MAP);
			} else if (id == QUICK_TIP_FIRST_FAKE_SET_ID) {
				ret = new QuickTipDialog(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_FAKE_POSITION_SET);
				// When the tip closes, the Back press it intercepted (down and up, since the screen
				// closes on the up) is dispatched again. mapScreen is copied because onDestroy sets
				// it to null.
				ret.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
						Activity mapScreenCopy = mapScreen;
						if (mapScreenCopy != null) {
							mapScreenCopy.dispatchKeyEvent(backEvent);
							mapScreenCopy.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
						}
					}
				});
			} else if (id == WAIT_DIALOG_ID) {
				ProgressDialog dlg = new ProgressDialog(mapScreen);
				dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dlg.setMessage(ResourceTranslator.getString(mapScreen, "searching"));
				ret = dlg;
			} else if (id == MISSING_CONNECTION_DIALOG_ID) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setTitle(ResourceTranslator.getString(mapScreen, "error"));
				builder.setMessage(ResourceTranslator.getString(mapScreen, "error_search_no_connection"));
				builder.setPositiveButton(mapScreen.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ret = builder.create();
			} else if (id == RESULT_DIALOG) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setTitle(ResourceTranslator.getString(mapScreen, "results_for") + " " + lastSearchString + ":");
				// Each line is the display address when present, otherwise "addressLine,
				// countryCode" with null parts left out; for example, line "Main St 1" and code
				// "DE" give "Main St 1, DE", and only "DE" gives "DE".
				String[] lines = new String[lastResults.length];
				int count = lines.length;
				for (int i = 0; i < count; i++) {
					IAddress currentResult = lastResults[i];
					String currentString = "";
					if (currentResult.displayAddress() != null) {
						currentString = currentResult.displayAddress();
					} else {
						if (currentResult.getAddressLine() != null) {
							currentString += currentResult.getAddressLine() + ", ";
						}
						if (currentResult.getCountryCode() != null) {
							currentString += currentResult.getCountryCode();
						}
					}
					lines[i] = currentString;
				}
				builder.setItems(lines, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (overlay != null) {
							// Bounds the tapped index to 0 to length minus 1 before reading the
							// static lastResults.
							which = Utilities.clamp(which, 0, lastResults.length - 1);
							overlay.handleSearchResult(lastResults[which]);
						}
						dialog.dismiss();
						hideSearch();
					}
				});
				ret = builder.create();
			} else if (id == NO_RESULTS_DIALOG_ID) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
				builder.setMessage(ResourceTranslator.getString(mapScreen, "error_no_search_results"));
				builder.setPositiveButton(mapScreen.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ret = builder.create();
			} else {
				ret = overlay.onCreateDialog(id);
				if (ret == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mapScreen);
					builder.setMessage("Uncritical error! Please try again.");
					ret = builder.create();
				}
			}
		}
		return ret;
	}

	/**
	 * Registers the status, position and event listeners and the orientation sensor, all of which
	 * onPause removes again. It also fills the street view cache for the latest position with a
	 * no-op waiter. On the first resume after onCreate it zooms to fit all content, and it ends by
	 * applying the current status at once.
	 */
	public void onResume(Activity activity) {
		PluginControl.applyLayout(mapScreen);
		ValtevoControlActivity.onResumeCalled();
		if (header != null) {
			header.onResume();
		}
		if (footer != null) {
			footer.onResume();
		}

		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityResumed(mapScreen);
		}
		Button searchButton = (Button) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_button"));
		AutoCompleteTextView inputBox = (AutoCompleteTextView) mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input"));
		searchButton.setEnabled(inputBox.getText().length() >= 2);

		PushPluginController.instance().addPluginStatusListener(this);
		PushPluginController.instance().setPositionUpdateListener(this);
		if (overlay.alwaysShowSearchBar()) {
			showSearch(false);
			mapScreen.findViewById(ResourceTranslator.getWidgetId("search_input")).requestFocus();
		}
		if (overlay == null || !overlay.showRouteButton()) {
			routeButton.setVisibility(View.GONE);
		}
		// With the threshold 2, timesOpened must be at least 3, and both the overlay and
		// QuickTipDialog's stored state must allow the tip.
		if (timesOpened > TIMES_TO_OPEN_BEFORE_QUICKTIP && overlay.shouldShowQuicktip(QuickTipDialog.QUICK_TIP_FIRST_MAP) && QuickTipDialog.shouldShowQuicktip(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_MAP)) {
			mapScreen.showDialog(QUICK_TIP_FIRST_MAP);
		}
		PushPluginController.instance().addEventListener(this, service);
		// Filling the cache
		streetViewCache.checkAvailability(PushPluginController.instance().getLatestPosition(),
				new IStreetViewCheckWaiter() {
					@Override
					public void checkComplete(byte availability) {
					}
				});

		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		// Only the first orientation sensor is used; without one compassActive stays false and
		// onSensorChanged is never called.
		if (sensorList.size() > 0) {
			compassActive = true;
			sensorManager.registerListener(this, sensorList.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
		overlay.onResume();
		if (noInteractionYet) {
			zoomToShowEverything();
		}
		receiveStatusUpdate(PushPluginController.instance().getCurrentStatus());
	}

	/**
	 * While positioning manually with both positions known, animates to the box spanning both: the
	 * upper-left corner takes the larger latitude and smaller longitude. For example, manual
	 * (48.2, 11.4) and real (48.1, 11.6) give corners (48.2, 11.4) and (48.1, 11.6). Otherwise it
	 * centres on the latest position, or does nothing when none is known.
	 */
	protected void zoomOnMyLocation() {
		boolean manuallyPositioning = PushPluginController.instance().getCurrentStatus().isManuallyPositioning();
		Coord manPos = PushPluginController.instance().getLatestPosition();
		Coord realPos = PushPluginController.instance().getLatestRealPosition();
		if (manuallyPositioning && manPos != null && realPos != null) {
			Coord upperLeft = new Coord();
			Coord lowerRight = new Coord();
			upperLeft.setLat(Math.max(manPos.getLat(), realPos.getLat()));
			upperLeft.setLon(Math.min(manPos.getLon(), realPos.getLon()));
			lowerRight.setLat(Math.min(manPos.getLat(), realPos.getLat()));
			lowerRight.setLon(Math.max(manPos.getLon(), realPos.getLon()));
			mapView.animateTo(upperLeft, lowerRight);
			overlay.updateUserPosition();
		} else {
			Coord latestPosition = PushPluginController.instance().getLatestPosition();
			if (latestPosition != null) {
				mapView.animateTo(latestPosition);
				overlay.updateUserPosition();
			}
		}
	}
	/**
	 * The overlay fills both corners with its content bounds. Equal corners would form an empty
	 * box, so the lower-right longitude is moved 0.01 west; for example, both at (48.0, 11.0)
	 * become (48.0, 11.0) and (48.0, 10.99).
	 */
	public void zoomToShowEverything() {
		Coord upperLeft = new Coord();
		Coord lowerRight = new Coord();
		overlay.getContentBoundingCoordinates(upperLeft, lowerRight);
		if (upperLeft.equals(lowerRight)) {
			lowerRight.setLon(lowerRight.getLon() - 0.01);
		}
		mapView.animateTo(upperLeft, lowerRight);
		overlay.updateUserPosition();
	}

	/**
	 * Undoes the registrations made in onResume and writes the search history, so the history is
	 * saved on every pause. Clearing noInteractionYet stops later resumes from zooming to fit
	 * content again.
	 */
	public void onPause(Activity activity) {
		sensorManager.unregisterListener(this);
		compassActive = false;
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityPaused(activity);
		}
		if (header != null) {
			header.onPause();
		}
		if (footer != null) {
			footer.onPause();
		}
		PushPluginController.instance().removeEventListener(this);
		PushPluginController.instance().removePluginStatusListener(this);
		PushPluginController.instance().setPositionUpdateListener(null);
		ValtevoControlActivity.onPauseCalled();
		try {
			writeRecentSearchEntries();
		} catch (IOException e) {
			Logger.log("[MapScreen] Writing of recent searches failed: " + e.getMessage(), null);
		}
		if (overlay != null) {
			overlay.onPause();
		}
		hideSearch();
		noInteractionYet = false;
	}

	/**
	 * Cleans up the overlay before the map view and then nulls mapView and mapScreen; worker
	 * threads and sensor callbacks that arrive later see null and skip their UI work.
	 */
	public void onDestroy(Activity activity) {
		ValtevoActivity.registerAsClosedScreen(activity);
		if (header != null) {
			header.cleanUp();
		}
		if (footer != null) {
			footer.cleanUp();
		}
		if (overlay != null) {
			overlay.cleanUp();
			overlay = null;
		}
		if (mapView != null) {
			mapView.cleanUp();
		}
		mapView = null;
		streetViewCache.stop();
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityDestroyed(activity);
		}
		mapScreen = null;
	}

	// ************ Data event listeners ***
	@Override
	public void handleEventChanged(IPushEvent changedEvent, IService inChildService, byte changeType) {
		// Refreshes the overlay content on the UI thread through invalidateOverlayContent.
		invalidateOverlayContent();
	}

	@Override
	public void handleEventRemoved(IPushEvent removed, IService inChildService) {
		invalidateOverlayContent();
		// Read once into a local so the null check and the call see the same value even if
		// onDestroy runs in between.
		IMapView mapViewCopy = mapView;
		if (mapViewCopy != null) {
			mapViewCopy.postInvalidate();
		}
	}

	@Override
	public void handleNewEvent(IPushEvent newEvent, IService inChildService) {
		invalidateOverlayContent();
		IMapView mapViewCopy = mapView;
		if (mapViewCopy != null) {
			mapViewCopy.postInvalidate();
		}
	}

	/**
	 * The overlay handles keys first. Back with more than one stacked overlay then restores the
	 * previous one: with stack [A, B], B is popped, A is popped and replaceOverlay pushes A again,
	 * leaving [A]. Back while positioning manually may show the fake-position tip once; otherwise
	 * the plugin callback receiver decides.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (overlay.onKeyDown(keyCode, event)) {
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && previousOverlays.size() > 1) {
			previousOverlays.pop();
			replaceOverlay(previousOverlays.pop());
			ret = true;
		} else {
			IPluginStatus status = PushPluginController.instance().getCurrentStatus();
			if (keyCode == KeyEvent.KEYCODE_BACK && status.isManuallyPositioning() && QuickTipDialog.shouldShowQuicktip(mapScreen, QuickTipDialog.QUICK_TIP_FIRST_FAKE_POSITION_SET)) {
				mapScreen.showDialog(QUICK_TIP_FIRST_FAKE_SET_ID);
				ret = true;
			} else {
				IPluginActivityCallbackReceiver handler = PluginOptions.getCallbackReceiver();
				if (handler != null) {
					ret = handler.handlePostOnKeyDown(mapScreen, keyCode, event);
				}
			}
		}
		return ret;
	}

	/**
	 * Unless the overlay consumes the key, the volume keys start and stop the position simulator
	 * when the option is enabled; the method still returns false, so the volume changes too.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (overlay.onKeyUp(keyCode, event)) {
			ret = true;
		} else {
			if (PluginOptions.ENABLE_POSITION_SIMULATOR) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					PositionSimulator.start();
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					PositionSimulator.stop();
				}
			}
		}
		return ret;
	}

	@Override
	public void handleBulkEventChange(IService inChildService, IPushEvent[] removedEvents, IPushEvent[] newEvents) {
		invalidateOverlayContent();
		IMapView mapViewCopy = mapView;
		if (mapViewCopy != null) {
			mapViewCopy.postInvalidate();
		}
	}

	// ********** Status or position updates **
	@Override
	public void receiveStatusUpdate(IPluginStatus newStatus) {
		// Read once into a local so the null check and the call use the same overlay even if
		// onDestroy clears the field meanwhile.
		ABasicOverlay overlayCopy = overlay;
		if (overlayCopy != null) {
			overlayCopy.setManualPositioned(newStatus.isManuallyPositioning());
		}
		invalidateOverlayContent();
		IMapView mapViewCopy = mapView;
		if (mapViewCopy != null) {
			mapViewCopy.postInvalidate();
		}
	}

	/**
	 * Posts to the UI thread and reads overlay inside the runnable, so it refreshes whichever
	 * overlay is installed when it runs and skips if none is. Nothing is posted after onDestroy
	 * has cleared mapScreen.
	 */
	private void invalidateOverlayContent() {
		Activity mapScreenCopy = mapScreen;
		if (mapScreenCopy != null) {
			mapScreenCopy.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (overlay != null) {
						overlay.invalidateContentSynch();
					}
				}
			});
		}
	}

	@Override
	public void handlePositionUpdate(Coord nuPosition) {
		ABasicOverlay overlayCopy = overlay;
		if (overlayCopy != null) {
			overlayCopy.updateUserPosition();
			overlayCopy.requestRepaint();
		}
	}

	/**
	 * replaceOverlay empties this frame, so an overlay must add its footer view after it has been
	 * created.
	 */
	public void setContentFooter(View legend) {
		FrameLayout contentFooter = (FrameLayout) mapScreen.findViewById(ResourceTranslator.getWidgetId("map_content_footer"));
		contentFooter.addView(legend);
	}

	@SuppressWarnings("unused")
	private class SearchResultFinder implements Runnable {
		private final String searchString;
		/**
		 * Optional; when null, results go through the built-in result dialog or straight to the
		 * overlay.
		 */
		private ISearchResultHandler resultHandler;

		public SearchResultFinder(String searchString) {
			this.searchString = searchString;
		}

		public SearchResultFinder(String searchString, ISearchResultHandler resultHandler) {
			this(searchString);
			this.resultHandler = resultHandler;
		}

		@Override
		public void run() {
			IGeoCoder geoCoder = PushPluginController.instance().getGeoCoder();
			boolean success = false;
			IAddress[] resultCandidates = null;
			int i = 0;
			while (geoCoder != null && i < MAX_SEARCH_GEOCODE_TRIALS) {
				try {
					resultCandidates = geoCoder.loadCoordCandidatesToFreeQuery(searchString);
					success = true;
					break;
				} catch (Exception e) {
					try {
						Thread.sleep(GEOCODE_RETRIAL_DELAY);
					} catch (InterruptedException e1) {
						// Do nothing...
					}
				}
				i++;
			}
			// Final copies for the runnables; mapScreen is copied once so a later onDestroy cannot
			// turn the check and the posts into a mix of null and non-null.
			final IAddress[] results = resultCandidates;
			final Activity mapScreenCopy = mapScreen;
			if (mapScreenCopy != null) {
				if (!success) {
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lastResults = results;
							tryDismissDialog(WAIT_DIALOG_ID);
							tryShowDialog(MISSING_CONNECTION_DIALOG_ID);
						}
					});
				} else {
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lastResults = results;
							// A successful query with no candidates shows the no-results dialog;
							// the wait dialog is dismissed in every case.
							if (lastResults == null || lastResults.length == 0) {
								tryShowDialog(NO_RESULTS_DIALOG_ID);
							}
							tryDismissDialog(WAIT_DIALOG_ID);
						}
					});
				}
				if (resultHandler != null) {
					resultHandler.handleResults(results, success);
				} else if (success) {
					mapScreenCopy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lastResults = results;
							// Several candidates show the choice list; exactly one is handed to
							// the overlay without asking; a null or empty array does nothing more
							// here.
							if (lastResults != null && lastResults.length > 1) {
								try {
									if (mapScreen != null) {
										// Discards the dialog Activity cached for this id, so
										// onCreateDialog builds it again with the new title and
										// list.
										mapScreen.removeDialog(RESULT_DIALOG);
									}
								} catch (Exception ex) {
								}
								tryShowDialog(RESULT_DIALOG);
							} else if (lastResults != null && lastResults.length == 1) {
								if (overlay != null) {
									overlay.handleSearchResult(lastResults[0]);
								}
								hideSearch();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * checkComplete posts the result to the UI thread unless abort was called because a newer
	 * coordinate replaced this waiter.
	 */
	private class StreetViewWaiter implements IStreetViewCheckWaiter {
		private boolean aborted = false;
		@Override
		public void checkComplete(byte availability) {
			if (!aborted) {
				mapScreen.runOnUiThread(new StreetViewButtonUpdator(availability));
			}
		}
		public void abort() {
			aborted = true;
		}
	}
	/**
	 * Carries one availability value to the UI thread; when it runs, updateStreetViewButton is on
	 * the main thread and applies it directly.
	 */
	private class StreetViewButtonUpdator implements Runnable {
		private final byte availability;
		public StreetViewButtonUpdator(byte availability) {
			this.availability = availability;
		}
		@Override
		public void run() {
			updateStreetViewButton(availability);
		}
	}
	public IMapView getMapView() {
		return mapView;
	}
	public ABasicOverlay getOverlay() {
		return overlay;
	}
	public String getLastSearchString() {
		return lastSearchString;
	}
	public Activity getMapScreen() {
		return mapScreen;
	}

	public IHeader getHeader() {
		return header;
	}

	public Button getSearchButton() {
		return searchButton;
	}
	/**
	 * The button row is shown only when the map view supplied layout params in onCreate.
	 */
	public void addButton(View buttonView) {
		buttons.addView(buttonView);
	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (overlay != null) {
			overlay.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	/**
	 * For the orientation sensor, values[0] is the azimuth in degrees; it is stored statically and
	 * passed to the overlay along with compassActive.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		bearing = event.values[0];
		if (overlay != null) {
			overlay.bearingChanged(compassActive, bearing);
		}
	}

	public boolean isCompassActive() {
		return compassActive;
	}

	/**
	 * Returns the last azimuth received, which keeps its value after onPause stops updates.
	 */
	public static float getBearing() {
		return bearing;
	}
}
