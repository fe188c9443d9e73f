/*
 * Lets the user pick one content service for a home-screen widget, or for a caller that wants the
 * choice back as a broadcast. onCreate builds the layout and an empty list. onResume reads the
 * widget ID, sets a cancelled result and restores the stored choice. A worker thread then starts
 * the background service, waits for the main deck and fills the list on the UI thread, while
 * service-listener callbacks add or remove rows as services change. Checking a row enables OK. OK
 * either broadcasts the ID, or shows a please-wait view, posts an Executor that stores the config
 * and triggers a widget update, and returns RESULT_OK.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetBlocker;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetPersistentData;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetServiceConfig;
import com.valtevo.me.client_modules.android.gui_client.widget.WidgetViewFactory;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.android.widgets.ColorDrawable;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.IDynamicListRow;
import com.valtevo.me.client_modules.android.widgets.ViewListHost;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.content_aloqame.pull_services.FriendsCheckinsService;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;

/**
 * Receives row clicks as ServiceRow.ICheckedRequestListener and service add or delete events as
 * IServiceListener; both paths change the list only on the UI thread.
 */
public class WidgetConfigScreen extends Activity implements ServiceRow.ICheckedRequestListener, IServiceListener {

	private static final boolean DEBUG = true;
	public static final String EXTRA_KEY_WIDGET_ID = "widgetID";
	public static final String EXTRA_KEY_PRESELECTION = "preSelected";
	public static final String EXTRA_SELECTION_RESULT_KEY_KEY = "selectionKey";
	/**
	 * With 2000 ms between trials, six failed trials add 12 s of sleeping, because the loop also
	 * sleeps after the last failure, plus however long each wait call blocks.
	 */
	private static final int MAX_DECK_WAIT_TRIALS = 6;
	private static final long RETRIAL_DELAY = 2000;
	
	private Bitmap radioOn, radioOnFocus, radioOff, radioOffFocus;
	
	/**
	 * Stays -1 until onResume reads it from the launching intent.
	 */
	private int widgetID = -1;
	/**
	 * The row whose radio is on, so the next click can switch it off and keep a single selection.
	 */
	private ServiceRow lastChecked = null;
	/**
	 * Long.MIN_VALUE means nothing is selected; okButtonPressed treats that value as a cancel.
	 */
	private long currentlyCheckedID = Long.MIN_VALUE;
	private String currentlyCheckedIconUrl;
	private String broadcastAction = null;
	private String selectionResultKey = null;
	
	private DynamicListView listView;
	private LoadingRow loadingRow;
	
	private Button okButton = null;

	/** Set when OK stores the selection; a screen finishing without it was cancelled. */
	private boolean okPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ValtevoService.setTemporaryShutdownLock(999);

		// Must run before the ResourceTranslator lookups for layout, widget and drawable IDs
		// below.
		ResourceTranslator.initExplicitly(this);

		PluginControl.applyLayout(this);

		setContentView(ResourceTranslator.getLayoutId("aq_widget_config"));
		
		findViewById(ResourceTranslator.getWidgetId("widget_config_container")).setBackgroundColor(PluginColors.background);
		
		TextView selectLabel = (TextView) findViewById(ResourceTranslator.getWidgetId("widget_select_label"));
		
		selectLabel.setTextColor(PluginColors.detailpage_Headline);
		
		
		okButton = (Button) findViewById(ResourceTranslator.getWidgetId("widget_but_ok"));
		okButton.setText(getString(android.R.string.ok));
		// Stays disabled until handleCheckedRequested runs, so a row pre-checked from storage
		// still needs a click before OK is usable.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				okButtonPressed();
			}
		});
		
		Button cancelButton = (Button) findViewById(ResourceTranslator.getWidgetId("widget_but_cancel"));
		cancelButton.setText(getString(android.R.string.cancel));
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancelButtonPressed();
			}
		});
		
		((TextView) findViewById(ResourceTranslator.getWidgetId("widget_select_label"))).setVisibility(View.GONE);
		
		// The four radio bitmaps are loaded once and handed to every ServiceRow; each cast expects
		// the drawable to be a BitmapDrawable.
		radioOn = ((BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_on"))).getBitmap();
		radioOnFocus = ((BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_on_pressed"))).getBitmap();
		radioOff = ((BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_off"))).getBitmap();
		radioOffFocus = ((BitmapDrawable)getResources().getDrawable(ResourceTranslator.getDrawableId("aq_btn_radio_off_pressed"))).getBitmap();
		
		final ViewListHost host = new ViewListHost(this);
		listView = new DynamicListView(host);
		listView.setBackground(new ColorDrawable(PluginColors.background));
		listView.setFadeColor(PluginColors.shadowColorDeep);
		
		loadingRow = new LoadingRow(this, listView);
		
		final FrameLayout contentSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("widget_content_spacer"));

		contentSpacer.addView(host);
		
		// Called only after the views and list have been built.
		super.onCreate(savedInstanceState);
		
	}

	protected void cancelButtonPressed() {
		if (DEBUG)
			Log.d("Valtevo", "[WidgetConfigScreen] cancelButtonPressed");
		
		// The config argument is null here; onPostExecute stops the service client once the save
		// has run.
		new SavePersistentDataAsync().execute(this, widgetID, null);
		ValtevoActivity.closeAllActivities();
		finish();
	}

	/**
	 * This will be called on GUI thread.
	 */
	protected void okButtonPressed() {
		if (DEBUG)
			Log.d("Valtevo", "[WidgetConfigScreen] okButtonPressed");
		
		ValtevoActivity.closeAllActivities();
		// Pressing OK with no selection behaves exactly like Cancel.
		if (currentlyCheckedID == Long.MIN_VALUE) {
			cancelButtonPressed();
		}
		else {
			// Set before finish() so that onPause, which runs while finishing, can tell an OK from
			// a cancel.
			okPressed = true;
			// On the broadcast path the widget is not touched; the selection goes out as a long
			// extra under selectionResultKey, and onPause stores the config.
			if (broadcastAction != null) {
				Intent broadCast = new Intent(broadcastAction);
				broadCast.putExtra(selectionResultKey, currentlyCheckedID);
				sendBroadcast(broadCast);
			}
			else {
				updateWidget();
				// Store the selection shortly afterwards via the handler queue.
				Handler h = new Handler();
				// The Executor gets copies of the ID and icon URL taken now, so it does not read
				// activity fields after finish().
				h.postDelayed(new Executor(this, widgetID, currentlyCheckedID, currentlyCheckedIconUrl), 10);
				
				// set the resultCode to OK so the widget does not get deleted.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
				// Replaces the RESULT_CANCELED set in onResume.
				setResult(RESULT_OK, resultValue);
			}
			stopServiceClient();
			finish();
		}
	}

	private void stopServiceClient() {
		// The stop call runs on its own thread so the UI thread does not wait for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ValtevoService.stopService(false, "widget_config");
			}
		}).start();
	}
	
	/**
	 * Shows the please-wait view on the widget.
	 */
	private void updateWidget() {
		AppWidgetManager appWidgetManager  = AppWidgetManager.getInstance(this);
		RemoteViews update = WidgetViewFactory.buildPleaseWaitView(this);
		// When the factory returns null, the widget keeps its current view.
		if (update != null) {
			appWidgetManager.updateAppWidget(widgetID, update);
		}
	}

	@Override
	protected void onResume() {	
		// Looks for the screen's own extra first, then falls back to the AppWidgetManager key.
		// With no extras at all, widgetID stays Integer.MIN_VALUE.
		widgetID = getIntent().getIntExtra(EXTRA_KEY_WIDGET_ID, Integer.MIN_VALUE);
		if (widgetID == Integer.MIN_VALUE) {
			// other key carrying the widget id
			Bundle extras = getIntent().getExtras();
			if (null != extras) {
				widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			}
		}
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
		// The default result is cancelled, so back, Cancel and OK without a selection all report
		// RESULT_CANCELED; only the widget path of OK changes it.
		setResult(RESULT_CANCELED, resultValue);

		// Restored on every resume, so the row whose service has this ID starts checked.
		currentlyCheckedID = WidgetPersistentData.getServiceIDtoWidgetID(this, widgetID);
		
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(this, widgetID);
		// An empty string stands for the icon URL when no config is stored.
		currentlyCheckedIconUrl = (widgetConfig == null) ? "" : widgetConfig.getServiceIconUrl();
		
		setTitle(ResourceTranslator.getString(ValtevoActivity.getAppContext(), "choose_widget_channel"));
			
		// Add myself as a service listener
		PushPluginController.instance().addServiceListener(this);
		
		// start the wait for maindeck in a worker thread
		listView.clearSynched();
		// The list is cleared and shows only the loading row until ReplaceAgent or the first
		// ServiceAdder removes it.
		loadingRow.reset(this);
		listView.addRow(loadingRow);
		// Runs off the UI thread because waitForMaindeck blocks, including its sleeps.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				repopulateServiceList();
			}
		}).start();
		super.onResume();
		
		// invalidate the content area
		FrameLayout contentSpacer = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("widget_content_spacer"));
		contentSpacer.invalidate();
	}
	
	@Override
	protected void onPause() {
		PushPluginController.instance().removeServiceListener(this);
		super.onPause();
		// A cancelled configuration (cancel, back) is not stored again, and an OK on the widget
		// path is stored by the Executor instead.
		if (isFinishing() && (!okPressed || broadcastAction == null)) {
			return;
		}
		
		WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(this, widgetID);
		if (null == widgetConfig) {
			widgetConfig = new WidgetConfig(widgetID);
		}
		// The event index goes back to 0 together with the new service ID.
		widgetConfig.setCurrentEventIndex(0);
		widgetConfig.setServiceID(currentlyCheckedID);
		widgetConfig.setServiceIconUrl(currentlyCheckedIconUrl);
		
		// store data in the background, then stop the service client.
		new SavePersistentDataAsync().execute(this, widgetID, widgetConfig);
		
	}
	
	/**
	 * Runs on the worker thread; both outcomes are posted to the UI thread.
	 */
	protected void repopulateServiceList() {
		if (DEBUG)
			Log.d("Valtevo", "[WidgetConfigScreen] repopulating...");
		boolean gotMaindeck = waitForMaindeck();
		if (DEBUG)
			Log.d("Valtevo", "[WidgetConfigScreen] stopped waiting for deck. Got a deck: " + gotMaindeck);
		
		if (!gotMaindeck) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCouldntLoadDeckMessage();
				}
			});
		}
		else
			runOnUiThread(new ReplaceAgent());
	}

	/**
	 * Walks depth-first, so a family service at any depth is replaced by its leaf services. Only
	 * leaves that pass widgetAble get a row, and a leaf matching the restored ID is checked and
	 * remembered as lastChecked.
	 */
	private void addSuitableChildServices(IService[] services) {
		final int l = services.length;
		
		for (int i = 0 ; i < l ; i++) {
			final IService currentService = services[i];
			IService[] childServices = currentService.getChildServices();
			if ((childServices != null) && (childServices.length > 0))  {
				
				addSuitableChildServices(childServices);
				
			}
			else {
				// not a family-service. Just add it if it can be shown in a widget.
				if (widgetAble(currentService)) {
					final ServiceRow nuRow = new ServiceRow(this, radioOff, radioOffFocus, radioOn, radioOnFocus, currentService, listView);
					nuRow.setCheckedRequestListener(this);

					if (currentService.getID() == currentlyCheckedID) {
						nuRow.setChecked(true);
						lastChecked = nuRow;
					}
					listView.addRow(nuRow);
				}
			}
		}
	}
	
	protected void showCouldntLoadDeckMessage() {
		
		// make the text fit on the screen.
		listView.getEmptyMessagePaint().setTextSize(GuiSettings.getDDP(26));
		
		listView.setEmptyMessage(ResourceTranslator.getString(ValtevoActivity.getAppContext(), "no_channels_found"));
		// The loading row goes away so that the empty-list message shows.
		listView.removeRow(loadingRow);
		Toast.makeText(this, ResourceTranslator.getString(ValtevoActivity.getAppContext(), "error_connection_problem"), Toast.LENGTH_LONG).show();
		
	}

	// excludes service types 0, 5 and 6 and the friends channel
	private boolean widgetAble(IService s) {
		// Only leaf services reach this check, both from addSuitableChildServices and from
		// handleNewService.
		final byte serviceType = s.getServiceType();
		return ((serviceType != 0) &&
				(serviceType != 5) &&
				(serviceType != 6) &&
				(s.getID() != FriendsCheckinsService.FRIENDS_CHANNEL_ID));
	}

	@Override
	protected void onDestroy() {
		// Releases the list and loading row and stops the service client on the destroy path.
		listView.cleanUp();
		loadingRow.cleanUp();
		stopServiceClient();
		super.onDestroy();
	}

	private boolean waitForMaindeck() {
		
		// The minimal awake state is read when the service asks for it: fully awake while the
		// screen is on, asleep otherwise.
		ValtevoService.startService(this, new WidgetServiceConfig("widget_config") {

			@Override
			public byte getMinimalAwakeState() {
				return ScreenOnOffReceiver.isScreenOn() ? IPluginController.AWAKE_MODE_FULLY_AWAKE : IPluginController.AWAKE_MODE_FULL_ASLEEP;
			}
			
		});
		
		
		WidgetBlocker widgetBlocker = new WidgetBlocker();
		
		boolean gotMaindeck = false;
		if (DEBUG)
			Log.i("Valtevo Widget Service", "[WidgetConfigScreen] Wait for maindeck...");
		// If the first trial succeeds, it returns true at once without sleeping; if all six fail,
		// it returns false.
		for (int i = 0; i < MAX_DECK_WAIT_TRIALS; i++) {
			gotMaindeck = widgetBlocker.waitForCompleteMainDeck();
			if (gotMaindeck) {
				break;
			}
			else if (DEBUG)
				Log.i("Valtevo Widget Service", "[WidgetConfigScreen] trial " + i + "... DONE! Got a deck: " + gotMaindeck);
			try {
				Thread.sleep(RETRIAL_DELAY);
			} catch (InterruptedException e) {}
		}
		return gotMaindeck;		
	}
	
	
	@Override
	public void handleCheckedRequested(ServiceRow checked) {
		// Unchecks the previous row before checking the new one, which keeps the radio behaviour.
		if (lastChecked != null) {
			lastChecked.setChecked(false);
		}
		checked.setChecked(true);
		okButton.setEnabled(true);
		
	    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    am.playSoundEffect(AudioManager.FX_KEY_CLICK);
	    
		lastChecked = checked;
		// These two values are what OK and onPause later store or send.
		currentlyCheckedID  = checked.getService().getID();
		currentlyCheckedIconUrl = checked.getService().getIconUrl();
	}
	
	@Override
	public void handleNewService(IService newService) {
		// Like the initial fill, a family service contributes its leaves instead of itself.
		IService[] childServices = newService.getChildServices();
		if ((childServices != null) && (childServices.length > 0)) {
			for (IService child : childServices) {
				handleNewService(child);
			}
		}
		else if (widgetAble(newService)) {
			// The row is built on the UI thread; ServiceAdder skips a service whose ID already has
			// a row.
			runOnUiThread(new ServiceAdder(newService));
		}		
	}

	/**
	 * Linear search by service ID. The loading row is skipped by the instanceof test; it returns
	 * the first match or null.
	 */
	protected ServiceRow findRow(IService s) {
		IDynamicListRow[] rows = listView.getRows();
		final int l = rows.length;
		final long searchID = s.getID();
		for (int i = 0 ; i < l ; i++) {
			if (rows[i] instanceof ServiceRow) {
				if (((ServiceRow)rows[i]).getService().getID() == searchID)
					return (ServiceRow) rows[i];
			}
		}
		return null;
	}

	@Override
	public void handleServiceChanged(IService changedService) {
	}

	@Override
	public void handleServiceDeleted(IService deletedService) {
		// Looks up only the row whose ID equals the deleted service; child rows of a family
		// service are not searched here.
		runOnUiThread(new ServiceDeleter(deletedService));
	}

	@Override
	public void handleServiceReplaced(IService oldService, IService replacement) {
		// not relevant
	}
	
	private class ReplaceAgent implements Runnable {

		@Override
		public void run() {
			// clearSynched also drops any rows that ServiceAdder added during the wait, so the
			// list is rebuilt once from a fresh copy of the services.
			listView.clearSynched();
			listView.removeRow(loadingRow);
			IService[] services = PushPluginController.instance().getServicesCopy();
			addSuitableChildServices(services);			
		}
		
	}
	
	private class ServiceAdder implements Runnable {

		private final IService newService;
		
		public ServiceAdder(IService newService) {
			this.newService = newService;
		}
		
		@Override
		public void run() {
			// Rows added this way are not compared with currentlyCheckedID, so they start
			// unchecked.
			if (findRow(newService) == null) {
				final ServiceRow nuRow = new ServiceRow(WidgetConfigScreen.this, radioOff, radioOffFocus, radioOn, radioOnFocus, newService, listView);
				nuRow.setCheckedRequestListener(WidgetConfigScreen.this);
				// The first service to arrive ends the loading state.
				listView.removeRow(loadingRow);
				listView.addRow(nuRow);
			}
		}
	}
	
	private class ServiceDeleter implements Runnable {

		private final IService deletedService;
		
		public ServiceDeleter(IService deletedService) {
			this.deletedService = deletedService;
		}
		
		@Override
		public void run() {
			ServiceRow foundRow = findRow(deletedService);
			if (foundRow != null)
				listView.removeRow(foundRow);
		}
		
	}
	
	/**
	 * Holds the activity as its Context plus the values captured at OK time, and runs from the
	 * handler queue after the activity has called finish().
	 */
	private static class Executor implements Runnable {

		private final Context c;
		private final int widgetID;
		private final long currentlyCheckedID;
		private final String currentlyCheckedIconUrl;
		
		public Executor(Context c, int widgetID, long currentlyCheckedID, String currentlyCheckedIconUrl) {
			this.c = c;
			this.widgetID = widgetID;
			this.currentlyCheckedID = currentlyCheckedID;
			this.currentlyCheckedIconUrl = currentlyCheckedIconUrl;
		}
		
		@Override
		public void run() {
			if (DEBUG)
				Log.d("Valtevo", "[WidgetConfigScreen] run Executor to set widgetConfig");
			WidgetConfig widgetConfig = WidgetPersistentData.getWidgetConfig(c, widgetID);
			if (null == widgetConfig) {
				widgetConfig = new WidgetConfig(widgetID);
			}
			widgetConfig.setCurrentEventIndex(0);
			
			// If the selected service changed, clear the widget awake locks of the old one.
			final long oldID = widgetConfig.getServiceID();
			// Example: stored ID 12 and new ID 34 clear the widget awake locks of service 12 if
			// the controller still knows it. An unchanged ID keeps its locks.
			if (oldID != currentlyCheckedID) {
				final IPluginController ppc = PushPluginController.instance();
				final IService oldService = ppc.getServiceToId(oldID);
				if (oldService != null) {
					ppc.clearAwakeLocks(oldService, GuiSettings.WIDGET_AWAKE_LOCK);
				}
			}
			widgetConfig.setServiceID(currentlyCheckedID);
			widgetConfig.setServiceIconUrl(currentlyCheckedIconUrl);
			WidgetPersistentData.setWidgetConfig(c, widgetID, widgetConfig);
			
			// trigger an update of the widget.
			Intent updateIntent = new Intent(c, WidgetControlService.class);
			// Starting WidgetControlService triggers a widget update with the stored config.
			c.startService(updateIntent);
		}
		
	}
	
	/**
	 * Expects params in the order context, Integer widget ID, and WidgetConfig or null. It returns
	 * the activity so onPostExecute, on the UI thread, can stop the service client.
	 */
	private static class SavePersistentDataAsync extends AsyncTask<Object, Void, WidgetConfigScreen> {

		@Override
		protected void onPostExecute(WidgetConfigScreen result) {
			super.onPostExecute(result);
			result.stopServiceClient();
			if (DEBUG)
				Log.d("Valtevo", "[WidgetConfigScreen] SavePersistentDataAsync.onPostExecute");
		}

		@Override
		protected WidgetConfigScreen doInBackground(Object... params) {
			WidgetPersistentData.setWidgetConfig((Context)params[0], (Integer) params[1], (WidgetConfig) params[2]);
			if (DEBUG)
				Log.d("Valtevo", "[WidgetConfigScreen] SavePersistentDataAsync.doInBackground");
			// params[0] must be a WidgetConfigScreen for this cast; both callers pass the activity
			// itself.
			return (WidgetConfigScreen) params[0];
		}
		
	}
}
