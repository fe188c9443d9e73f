/*
 * Settings activity hosting a service panel and a GPS profile slider with four steps. Slider
 * callbacks and the two end-point icons drive one sequence: start shows an explanation row, each
 * step rewrites its text, and done hides it, warns when the GPS provider is off, saves the profile
 * through GPSControl and notifies ValtevoService. onResume loads the saved profile into the slider
 * and registers the panel as a service listener, and onPause unregisters it and applies the
 * panel's changes. The options menu carries one Facebook item whose title toggles between log in
 * and log out.
 */
package com.valtevo.me.client_modules.android.gui_client.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.ValtevoBrowser;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;

/**
 * Main screen for Configurating the Valtevo client.
 */
public class SettingsScreen extends ValtevoActivity {

	private static final int GPS_OFF_DIALOG_ID = 123;
	/**
	 * Intent extra key holding a long service id; onResume centers the panel on that service when
	 * the extra is present.
	 */
	public static final String CENTERED_START_SERVICE_ID = "start_center_id";
	private ServiceModeView mainPanel;
	private Slider positionSlider;
	private TextView positionExplanator, positionNote;
	private LinearLayout explanationRow;
	private MenuItem logFacebookItem;

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView, otherwise Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_services"));
		mainPanel = new ServiceModeView(this);
		mainPanel.setBackgroundColor(PluginColors.background);

		// Default values
		positionSlider = new Slider(this);
		// The slider row is wired up only when profile control can have an effect; otherwise the
		// whole row is removed from layout with GONE, while the slider object still exists for
		// onResume and the icon handlers.
		if (GPSControl.instance().gpsControlAvailable()) {
			if (PluginLayout.SETTINGS_GPSROW_USE_DRAWABLE_BACK) {
				findViewById(ResourceTranslator.getWidgetId("services_position_slider_row"))
						.setBackgroundResource(
								ResourceTranslator
										.getDrawableId(PluginLayout.SETTINGS_GPSROW_BACK_DRAWABLE_NAME));
			} else {
				findViewById(ResourceTranslator.getWidgetId("services_position_slider_row"))
						.setBackgroundColor(PluginColors.settings_GpsRowBackgroundColor);
			}
			FrameLayout sliderSpacer = (FrameLayout)findViewById(ResourceTranslator
					.getWidgetId("services_position_bar_spacer"));
			sliderSpacer.addView(positionSlider);
			positionSlider.setOnSlidedListener(new Slider.OnSlidedListener() {

				@Override
				public void handleSlided(Slider slided, int nuValue) {
					positionSlided(nuValue);
				}

				@Override
				public void handleSlidingEnded(Slider slided) {
					positionSlidingDone();
				}

				@Override
				public void handleSlidingStarted(Slider slided) {
					positionSlidingStarted();
				}
			});
		} else {
			findViewById(ResourceTranslator.getWidgetId("services_position_slider_row")).setVisibility(
					View.GONE);
		}

		ImageView batteryIcon = (ImageView)findViewById(ResourceTranslator
				.getWidgetId("services_position_icon_battery"));
		// Touching the battery icon snaps the slider to its minimum and runs the same start and
		// done sequence as a drag, so releasing it saves the lowest profile.
		batteryIcon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true below consumes ACTION_DOWN, which is what lets this view receive
				// the later ACTION_UP or ACTION_CANCEL that commits the value.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					positionSlider.setValue(positionSlider.getMin());
					positionSlidingStarted();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					positionSlider.setValue(positionSlider.getMin());
					positionSlidingDone();
				}
				return true;
			}
		});
		ImageView satelliteIcon = (ImageView)findViewById(ResourceTranslator
				.getWidgetId("services_position_icon_satellite"));
		// Mirror of the battery icon: it snaps the slider to its maximum, the highest profile, and
		// commits on release.
		satelliteIcon.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					positionSlider.setValue(positionSlider.getMax());
					positionSlidingStarted();
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					positionSlider.setValue(positionSlider.getMax());
					positionSlidingDone();
				}
				return true;
			}
		});
		explanationRow = (LinearLayout)findViewById(ResourceTranslator
				.getWidgetId("services_position_slider_explanator_row"));
		// Starts hidden; it becomes visible only while a slide gesture or icon press is in
		// progress.
		explanationRow.setVisibility(View.INVISIBLE);
		positionExplanator = (TextView)findViewById(ResourceTranslator
				.getWidgetId("services_position_slider_explanator"));
		positionNote = (TextView)findViewById(ResourceTranslator
				.getWidgetId("services_position_slider_note"));
		// The brand name is substituted into the localized format string.
		positionNote.setText(String.format(ResourceTranslator.getString(this, "gps_only_in_foreground"),
				DefaultOptions.BRAND_NAME));
		((RelativeLayout)findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(
				mainPanel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		findViewById(ResourceTranslator.getWidgetId("header_spacer")).setFocusable(false);
		int colorId = PluginColors.shadowColorLight;
		// Two-stop gradient from the light shadow color to the same RGB with alpha 0, so the top
		// shadow fades out downward.
		int[] contentShadowColors = new int[] {
				colorId,
				Color.argb(0, Color.red(colorId), Color.green(colorId), Color.blue(colorId)) };
		GradientDrawable dX = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors);
		FrameLayout topShadow = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("top_shadow"));
		topShadow.setBackgroundDrawable(dX);
		topShadow.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
		// Brought to front so the shadow draws over the content panel added to the layout just
		// before.
		topShadow.bringToFront();
	}

	protected void positionSlidingStarted() {
		// The text is refreshed for the current value before the row is shown, because
		// positionSlided fires only when the value changes.
		positionSlided(positionSlider.getValue());
		explanationRow.setVisibility(View.VISIBLE);
		explanationRow.bringToFront();
	}

	protected void positionSlidingDone() {
		explanationRow.setVisibility(View.INVISIBLE);
		/*
		 * When the user picks any level above off while the GPS provider is disabled,
		 * offer to open the location settings.
		 */
		if (positionSlider.getValue() > 0
				&& !((LocationManager)getSystemService(Context.LOCATION_SERVICE)).getProviders(true)
						.contains(LocationManager.GPS_PROVIDER)) {
			showDialog(GPS_OFF_DIALOG_ID);
		}
		// Saving happens even when the dialog is shown; GPSControl clamps the value, persists it
		// in the background only if it changed, and pushes the new interval and distance to the
		// position provider.
		GPSControl.instance().setCurrentProfile(this, (byte)positionSlider.getValue());
		ValtevoService.configurationUpdated();
	}

	protected void positionSlided(int nuValue) {
		// Values outside 0 to 3 match no case and leave the explanation empty.
		String nuExplanationText = "";
		switch (nuValue) {
			case 0:
				nuExplanationText = String.format(ResourceTranslator.getString(this, "gps_is_off"),
						DefaultOptions.BRAND_NAME);
				break;

			case 1:
				nuExplanationText = String.format(ResourceTranslator.getString(this, "gps_is_low"),
						DefaultOptions.BRAND_NAME);
				break;
			case 2:
				// Medium and high use plain strings without the brand placeholder.
				nuExplanationText = ResourceTranslator.getString(this, "gps_setting_medium");
				break;
			case 3:
				nuExplanationText = ResourceTranslator.getString(this, "gps_setting_high");
				break;
		}
		// The foreground-only note is hidden at level 0, where GPS is off.
		positionNote.setVisibility(nuValue == 0? View.INVISIBLE : View.VISIBLE);
		positionExplanator.setText(nuExplanationText);
	}

	@Override
	protected Dialog createDialog(int id) {
		Dialog dialog;
		// Only GPS_OFF_DIALOG_ID is built here; any other id is delegated to the parent class.
		if (id == GPS_OFF_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setMessage(ResourceTranslator.getString(this, "dialog_message_gps_off"));
			builder.setTitle(ResourceTranslator.getString(this, "dialog_title_gps_off"));
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dismissDialog(GPS_OFF_DIALOG_ID);
				}
			});
			builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// Opens the system location source settings so the user can enable GPS; the
					// chosen profile has already been saved by then.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dismissDialog(GPS_OFF_DIALOG_ID);
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.createDialog(id);
		}
		return dialog;
	}

	@Override
	public void fillMenu(Menu menu) {
		// Created with the log-out title; onPrepareOptionsMenu sets it to match the current
		// Facebook state each time the menu is prepared.
		logFacebookItem = menu.add(ResourceTranslator.getString(this, "menu_log_out"));
		logFacebookItem.setIcon(ResourceTranslator.getDrawableId("aq_fb_menu"));
		logFacebookItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The action is chosen by comparing the item's current title with the localized
				// log-in string, so the title set in onPrepareOptionsMenu doubles as the item's
				// state.
				if (item.getTitle().equals(ResourceTranslator.getString(SettingsScreen.this, "menu_log_in"))) {
					showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN);
				} else {
					fbLogOut();
					Toast.makeText(getBaseContext(),
							ResourceTranslator.getString(SettingsScreen.this, "logout_successful"),
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});

		// Valtevo Help
		if (PluginOptions.SHOW_VALTEVO_HELP) {
			MenuItem help = menu.add(ResourceTranslator.getString(this, "menu_help"));
			help.setIcon(android.R.drawable.ic_menu_help);
			help.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					openHelp();
					// Returning false leaves the click unconsumed, so normal menu handling
					// continues after the help screen is started.
					return false;
				}
			});
		}

	}

	protected void openProxiesScreen() {
		// ignore
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Any Facebook state other than FACEBOOK_ONLINE counts as logged out.
		boolean loggedIn = PushPluginController.instance().getSocialController().getStatus()
				.getFacebookState() == ISocialStatus.FACEBOOK_ONLINE ? true : false;
		// Relies on fillMenu having assigned logFacebookItem before the menu is prepared.
		logFacebookItem.setTitle(loggedIn ? ResourceTranslator.getString(this, "menu_log_out")
				: ResourceTranslator.getString(this, "menu_log_in"));
		return super.onPrepareOptionsMenu(menu);
	}

	private void openHelp() {
		// The help opening is reported to analytics before the in-app browser starts with the
		// services help URL.
		PushPluginController.instance().getAnalyticsReporter().reportHelpOpened("ServicesScreen");
		Intent browserIntent = new Intent(getBaseContext(), ValtevoBrowser.class);
		browserIntent.putExtra("loadMode", ValtevoBrowser.LOAD_MODE_SIMPLE_URL);
		browserIntent.putExtra("url", StringProvider.instance().getURL(IStringProvider.URL_HELP_SERVICES));
		browserIntent.putExtra("info", true);
		startActivity(browserIntent);
	}

	@Override
	protected void onPause() {
		// Reverses the registrations made in onResume: the animation and service listener are
		// removed, the position listener is cleared, and pending panel changes are applied before
		// the activity pauses.
		Animator.instance().unanimateMe(mainPanel);
		PushPluginController.instance().setPositionUpdateListener(null);
		PushPluginController.instance().removeServiceListener(mainPanel);
		mainPanel.applyChanges();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup and clearing the field happen while holding the panel's monitor, so code
		// synchronizing on the same panel does not run in between.
		synchronized (mainPanel) {
			mainPanel.cleanUp();
			mainPanel = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushPluginController.instance().addServiceListener(mainPanel);
		// The first call loads the stored profile, default 1, from preferences; setValue fires the
		// slide callback only if this differs from the slider's value, updating the hidden
		// explanation text.
		positionSlider.setValue((int)GPSControl.instance().getCurrentProfile(this));
		header.showTitle("Settings");
		// Center the panel on the service passed in by the starting intent, if any
		Bundle data = getIntent().getExtras();
		// Both the extras bundle and the key are checked, since the activity can be started
		// without either.
		if (data != null && data.containsKey(CENTERED_START_SERVICE_ID)) {
			mainPanel.centerTo(getIntent().getExtras().getLong(CENTERED_START_SERVICE_ID));
		}

		Animator.instance().animateMe(mainPanel, 20);
	}

}
