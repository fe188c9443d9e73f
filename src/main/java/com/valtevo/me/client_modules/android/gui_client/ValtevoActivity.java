/*
 * Base activity that every screen builds on. It runs a fixed creation sequence, attaches
 * plugin-supplied header and footer views, forwards each lifecycle step to the plugin callback
 * receiver, and builds the shared dialogs. A static, lock-guarded list of open screens is filled
 * in preOnCreate and emptied in onDestroy. That list backs the app-wide helpers that close
 * screens, pick a context or host an error toast. A static shutDown flag makes every screen finish
 * itself on create, resume or pause until the last one is destroyed, and subclasses that opt in
 * receive compass bearings rounded to a coarse step.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.FormDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.PictureSourceSelectDialog;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.gui_client.map_screen.MapScreenIntentFactory;
import com.valtevo.me.client_modules.android.gui_client.overview_screen.OverviewScreen;
import com.valtevo.me.client_modules.android.gui_client.social.ValtevoLoginDialog;
import com.valtevo.me.client_modules.android.gui_client.social.FacebookLoginDialog;
import com.valtevo.me.client_modules.android.plugin.ValtevoControlActivity;
import com.valtevo.me.client_modules.android.plugin.IFooter;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IPluginActivityCallbackReceiver;
import com.valtevo.me.client_modules.android.plugin.PluginControl;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.ValtevoService;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.service.ScreenOnOffReceiver;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.Toaster;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialErrorNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Common base activity for all screens of Valtevo.me client.
 */
public abstract class ValtevoActivity extends ValtevoControlActivity implements
		SensorEventListener {

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	public final static int REQUEST_CODE_PICTURE_GALLERY = 525;
	public final static int REQUEST_CODE_PICTURE_CAMERA = 526;
	public final static int REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON = 527;
	
	/**
	 * Dialog ids handled by onCreateDialog and createDialog; any other id goes to the plugin
	 * callback receiver, or to createDialog's generic error alert.
	 */
	public final static int DIALOG_ID_COMMENT_FORM = 768;
	public final static int DIALOG_ID_COMPASS_CALIBRATION = 769;
	public final static int DIALOG_ID_FACEBOOK_LOGIN = 906;
	public final static int DIALOG_ID_LOGIN_SELECT = 907;
	public final static int DIALOG_ID_VALTEVO_LOGIN = 908;
	public final static int DIALOG_ID_INPUT_FORM = 909;
	public final static int DIALOG_ID_PIC_SOURCE_SELECT = 910;
	public final static int DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW= 911;
	
	/**
	 * Process-wide flag: once startShutDown sets it, every screen finishes itself in onResume,
	 * onPause and postOnCreate until onDestroy clears it.
	 */
	private static boolean shutDown = false;
	
	protected IHeader header;
	protected IFooter footer;
	protected View headerView;
	
	/**
	 * Screens in registration order, so index 0 is the oldest and the last index the newest;
	 * iteration and indexing are done under the list's own lock.
	 */
	private static ArrayList<Activity> openActivities = new ArrayList<Activity>();

	/**
	 * Last rounded compass reading, shared by all screens; see onSensorChanged.
	 */
	private static float bearing = 0;
	private static boolean compassActive = false;
	/**
	 * Set between onSaveInstanceState and the next create, restore or resume; while it is set,
	 * onKeyDown ignores every key.
	 */
	private boolean instanceSaved;
	
	private SensorManager sensorManager;
	/**
	 * Count of instances for debug logging: raised in preOnCreate and lowered in finalize.
	 */
	private static int instances = 0;
	/**
	 * Cached from the first screen passing preOnCreate; until then it is null and playClickSound
	 * stays silent.
	 */
	private static AudioManager audioManager = null;
	
	static {
		// mirror the foreground state into the service configuration
		foreGroundController.addForegroundListener(new ValtevoForegroundController.IForegroundListener() {
			
			@Override
			public void handleForegroundStateChanged(byte oldState, byte nuState) {
				// Only transitions into or out of FOREGROUND touch the flag. BACKGROUND to
				// BACKGROUND_OFF leaves it false but still reaches the service update below.
				if (oldState == ValtevoForegroundController.FOREGROUND && nuState != ValtevoForegroundController.FOREGROUND) {
					GuiServiceConfiguration.foreground = false;
				} else if (oldState != ValtevoForegroundController.FOREGROUND && nuState == ValtevoForegroundController.FOREGROUND) {
					GuiServiceConfiguration.foreground = true;
				}
				// With auto-stop enabled, the service is told about every state change, including
				// the switch to off.
				if (PluginOptions.AUTO_STOP_BACKEND) {
					ValtevoService.configurationUpdated();
				}
			}
		});
	}
	
	/**
	 * Stops the notificator if one exists, then raises the shared flag and finishes this screen.
	 * Other screens finish themselves when they next pass through resume, pause or postOnCreate.
	 */
	protected void startShutDown() {
		// still some other context available?
		if (Notificator.instance() != null) {
			Notificator.instance().shutDown();
		}
		shutDown = true;
		finish();
	}
	
	@Override
	protected void onResume() {
		// A resumed screen accepts keys again after an earlier onSaveInstanceState.
		instanceSaved = false;
		PluginControl.applyLayout(this);
		if (header != null) {
			header.onResume();
		}
		if (footer != null) {
			footer.onResume();
		}
		// Replaced on every resume. Errors go to the static handler, which shows them on the
		// oldest open screen rather than necessarily on this one.
		PushPluginController.instance().getSocialController()
				.setSocialNotifier(new ISocialErrorNotifier() {

					public void notifyError(byte errorType, String optionalMessage) {
						handleFacebookError(errorType, optionalMessage);
					}
				});
		super.onResume();
		// Off by default; a subclass overrides listenForOrientation to get onSensorChanged and
		// bearingChanged calls. This relies on sensorManager having been set in postOnCreate.
		if (listenForOrientation()) {
			startSensoring();
		}
		
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityResumed(this);
		}
		
		// Checked last, so the plugin receiver still sees the resume before the screen goes away.
		if (shutDown) {
			finish();
		}
	}
	
	public static void playClickSound() {
		// sound effects are played on the UI thread only
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			if (audioManager != null) {
				audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
			}
		} else {
			// Off the UI thread, the call re-posts itself to the main looper, where it then takes
			// the first branch.
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(
					new Runnable() {	
						@Override
						public void run() {
							playClickSound();
						}
					}
			);
		}
	}

	protected boolean listenForOrientation() {
		return false;
	}

	private void startSensoring() {
		// Uses the first orientation sensor. With none, no listener is registered and
		// compassActive is left as it was.
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensors.size() > 0) {
			Sensor compass = sensors.get(0);
			compassActive = true;
			sensorManager.registerListener(this, compass,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After onSaveInstanceState, every key is reported unhandled without reaching the receiver
		// or the base class.
		if (!instanceSaved) {
			boolean ret = false;
			// this handler is default for all ValtevoActivities.
			if (PluginOptions.getCallbackReceiver() != null) {
				ret = PluginOptions.getCallbackReceiver().handlePostOnKeyDown(this, keyCode, event);
			}
			// Debug aid: with logging on, pressing C opens the compass calibration dialog, and the
			// key still goes on to the base class.
			if (Logger.ENABLE_LOGGING && event.getAction() == KeyEvent.ACTION_DOWN 
					&& keyCode == KeyEvent.KEYCODE_C) {
				showDialog(DIALOG_ID_COMPASS_CALIBRATION);
			}		
			// The key counts as handled if either the plugin receiver or the base class consumed
			// it.
			return ret || super.onKeyDown(keyCode, event);
		} else {
			return false;
		}
	}

	/**
	 * Error codes: FB_AUTHENTICATION_INVALID is ignored, GENERAL_FAIL shows the given message,
	 * TOO_FAR_AWAY shows the localized too-far-away text, and anything else shows a generic
	 * message. The oldest registered screen hosts the toast. With no open screen the error is
	 * dropped.
	 */
	protected static void handleFacebookError(byte errorType, String optionalMessage) {
		synchronized (openActivities) {
			if (openActivities.size() > 0) {
				// err, any is good, don't bother
				Activity errorActivity = openActivities.get(0);
				if (errorType == ISocialErrorNotifier.FB_AUTHENTICATION_INVALID) {
					// ignored
				} else if (errorType == ISocialErrorNotifier.GENERAL_FAIL) {
					showToast(errorActivity, optionalMessage);
				} else if (errorType == ISocialErrorNotifier.TOO_FAR_AWAY) {
					showToast(errorActivity, ResourceTranslator.getString(errorActivity, "too_far_away_to_checkin"));
				} else {
					showToast(errorActivity, "Unexpected error when communicating with Facebook. Please retry.");
				}
			}
		}	
	}

	/**
	 * Toaster is a Runnable run on the UI thread, so this can be called from any thread.
	 */
	private static void showToast(Activity context, String message) {
		context.runOnUiThread(new Toaster(context, message, true));
	}

	/**
	 * Final so the lookup order stays fixed: built-in ids first, then the plugin callback
	 * receiver, then the overridable createDialog. Dismiss and cancel listeners call removeDialog,
	 * so the next showDialog builds a fresh dialog instead of reusing the activity's cached one.
	 */
	@Override
	protected final Dialog onCreateDialog(int id) {
		Dialog createdDialog;
		if (id == DIALOG_ID_LOGIN_SELECT) {
			createdDialog = new LoginSelectDialog(this);
		} else if (id == DIALOG_ID_INPUT_FORM) {
			createdDialog = new FormDialog(this);
			// Cancel and dismiss both route to formDialogDone, so a subclass overriding it can add
			// work on close; the base version drops the cached dialog.
			createdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					formDialogDone();
				}
			});
			createdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					formDialogDone();
				}
			});
		} else if (id == ValtevoActivity.DIALOG_ID_PIC_SOURCE_SELECT) {
			createdDialog = new PictureSourceSelectDialog(this);
		} else if (id == ValtevoActivity.DIALOG_ID_COMMENT_FORM) {
			createdDialog = new CommentDialog(this);
			createdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(ValtevoActivity.DIALOG_ID_COMMENT_FORM);
				}
			});
			createdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					removeDialog(ValtevoActivity.DIALOG_ID_COMMENT_FORM);
				}
			});
		} else {
			// A non-null dialog from the receiver wins; null falls through to createDialog.
			IPluginActivityCallbackReceiver callbackReceiver = PluginOptions.getCallbackReceiver();
			if (callbackReceiver != null) {
				createdDialog = callbackReceiver.handleOnCreateDialog(this, id);
				if (createdDialog != null) {
					return createdDialog;
				}
			}
			createdDialog = createDialog(id);
		}
		return createdDialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery result carries the picked image URI as the intent data; cancelled results are
		// ignored.
		if (requestCode == REQUEST_CODE_PICTURE_GALLERY && resultCode == RESULT_OK) {
			PostSession.setPicture(this, data.getData());
		} else if (requestCode == REQUEST_CODE_PICTURE_CAMERA && resultCode == RESULT_OK) {
			// When hasPicTakeBug is true, the picture comes from the bitmap in the "data" extra
			// instead of a temp file.
			if (PictureSourceSelectDialog.hasPicTakeBug()) {
				PostSession.setPicture(this, (Bitmap)(data.getExtras().get("data")));
			} else {
				// Otherwise the camera wrote to the default temp path, or to the fallback path if
				// no file exists at the default one.
				File theFile = new File(PictureSourceSelectDialog.getDefaultTmpFilePath());
				if (!theFile.exists()) {
					theFile = new File(PictureSourceSelectDialog.getFallbackTmpFilePath());
				}
				PostSession.setPicture(this, Uri.fromFile(theFile));
			}
		} else if (requestCode == REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON) {
			// The single sign-on result is passed on whatever the result code, so the login dialog
			// handles cancel and failure itself.
			FacebookLoginDialog.interpretSsoResult(this, resultCode, data);
		}
		// The base class still sees every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void formDialogDone() {
		removeDialog(DIALOG_ID_INPUT_FORM);
	}

	public void closeMe() {
		closeMe(this);
	}
	
	/**
	 * Sends a synthetic BACK key press (down and up) through normal dispatch, so onKeyDown and the
	 * callback receiver see it as a real back press.
	 */
	public static void closeMe(Activity me) {
		KeyEvent eve = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		me.dispatchKeyEvent(eve);
		me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Fallback factory for ids not claimed by onCreateDialog or the plugin receiver; subclasses
	 * may override it. The two Facebook variants differ only in the third constructor flag, and
	 * each removes itself on dismiss. The Valtevo login dialog gets no such listener and stays
	 * cached, and unknown ids get a plain error alert.
	 */
	protected Dialog createDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_FACEBOOK_LOGIN:
			dialog = new FacebookLoginDialog(this, true, false);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				public void onDismiss(DialogInterface dialogx) {
					removeDialog(DIALOG_ID_FACEBOOK_LOGIN);
				}
			});
			break;
			case DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW:
			    dialog = new FacebookLoginDialog(this, true, true);
			    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dialogx) {
                        removeDialog(DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW);
                    }
                });
			    break;
		case DIALOG_ID_VALTEVO_LOGIN:
			dialog = new ValtevoLoginDialog(this);
			break;
		case DIALOG_ID_COMPASS_CALIBRATION:
			CompassCalibrationDialog compassDialog = new CompassCalibrationDialog(this);
			compassDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface arg0) {
					removeDialog(DIALOG_ID_COMPASS_CALIBRATION);
					// Only a calibration confirmed as OK hides the header's compass warning. The
					// null check covers a header already dropped in onDestroy.
					if (((CompassCalibrationDialog)arg0).dialogResultOk() && header != null) {
						header.hideCompassWarning();
					}
				}
			});
			dialog = compassDialog;
			break;
		default:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Sorry, a pretty weird error occurred! Please retry!");
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPause() {
		// The receiver, header and footer are paused after the base class, and compass updates
		// stop together with the screen.
		super.onPause();
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityPaused(this);
		}
		if (header != null) {
			header.onPause();
		}
		if (footer != null) {
			footer.onPause();
		}
		// Called whether or not listenForOrientation was true; pairs with startSensoring in
		// onResume.
		stopSensoring();
		if (shutDown) {
			finish();
		}
	}
	
	private void stopSensoring() {
		sensorManager.unregisterListener(this);
	}
	
	protected void fbLogOut() {
		PushPluginController.instance().getSocialController().fbLogout();
		// After the social logout, every WebView cookie is cleared, so a later web login cannot
		// reuse the old session cookies.
		CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
	}
	
	// this should not be overridden!
	public final boolean onCreateOptionsMenu(Menu menu) {
		PluginOptions.getMenuDecorator().preAddMenuItems(menu, this);
		fillMenu(menu);
		PluginOptions.getMenuDecorator().postAddMenuItems(menu, this);
		// Returning false when neither the decorator nor fillMenu added an item keeps an empty
		// menu from being shown.
		return menu.size() > 0;
	}
	
	/**
	 * Called between the decorator's pre and post hooks; it may add nothing.
	 */
	protected abstract void fillMenu(Menu menu);
	
	@Override
	public void onLowMemory() {
		System.err.println("[VALTEVO]: I'm running out of memory! Trying to release some stuff...");
		// Asks the plugin controller to release what it can before the base class handles the
		// callback.
		PushPluginController.instance().lowOnMemory();
		super.onLowMemory();
	}
	
	/**
	 * Appends, so registration order decides which screen is oldest; registering the same screen
	 * twice leaves two entries.
	 */
	public static void registerAsOpenScreen(Activity screen) {
		synchronized (openActivities) {
			openActivities.add(screen);
		}
	}
	
	/**
	 * Removes one entry for the screen; a screen that is not listed leaves the list unchanged.
	 */
	public static void registerAsClosedScreen(Activity screen) {
		synchronized (openActivities) {
			openActivities.remove(screen);
		}
	}
	
	/**
	 * The count falls only when the collector finalizes an object, so after onDestroy it can stay
	 * high for a while.
	 */
	protected void finalize() throws Throwable {
		instances--;
		Log.d("Valtevo", "[ValtevoActivity] finalizing. Now " + instances + " instances.");
		super.finalize();
	}
	
	@Override
	protected void onDestroy() {
		// Removed first, so the shutdown check below counts only the screens still open.
		registerAsClosedScreen(this);
		super.onDestroy();
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityDestroyed(this);
		}
		if (header != null) {
			header.cleanUp();
		}
		// References are dropped after cleanUp, so a destroyed screen no longer holds the header
		// and footer views.
		header = null;
		headerView = null;
		if (footer != null) {
			footer.cleanUp();
		}
		footer = null;
		if (shutDown) {
			// the shutdown is over once the task root or the last open activity finishes
			if ((isTaskRoot() || openActivities.size() <= 0) && isFinishing()) {
				shutDown = false;
			}
		}
	}
	
	public static boolean oneOrMoreOpenActivities() {
		return openActivities.size() > 0;
	}

	/**
	 * Relaunches the newest registered screen's own intent with FLAG_ACTIVITY_CLEAR_TOP, which
	 * brings that screen forward and finishes those above it in the task. Returns false when no
	 * screen is registered.
	 */
	public static boolean revertToLastOpenActivity(Context context) {
		if (openActivities.size() < 1) {
			return false;
		} else {
			synchronized (openActivities) {
				Activity last = openActivities.get(openActivities.size() - 1);
				Intent revertToFrontIntent = last.getIntent();
				revertToFrontIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(revertToFrontIntent);
				return true;
			}
		}
	}

	/**
	 * Subclass setup between the shared pre and post steps. Whenever the plugin factories return a
	 * header or footer, it must set a content view containing header_spacer or footer_spacer,
	 * because postOnCreate looks them up with findViewById.
	 */
	protected abstract void doOnCreate(Bundle savedInstanceState);
	
	/**
	 * Final, so every screen runs preOnCreate, doOnCreate and postOnCreate in that order. The base
	 * class onCreate is called from postOnCreate, after the subclass has set up its views.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		instanceSaved = false;
		preOnCreate(savedInstanceState);
		doOnCreate(savedInstanceState);
		postOnCreate(savedInstanceState);
	}
	
	protected void preOnCreate(Bundle savedInstanceState) {
		preOnCreate(this);
	}

	/**
	 * Public and static so screens not derived from this class can do the same registration and
	 * setup. Such screens stay in the open-screen list unless they call registerAsClosedScreen
	 * themselves, since only onDestroy here does it.
	 */
	public static void preOnCreate(Activity me) {
		registerAsOpenScreen(me);
		PluginControl.applyLayout(me);
		PluginControl.applyBrandingSpecifics(me);
		// The shared package name is overwritten on each screen creation.
		DefaultOptions.PACKAGE_NAME = me.getApplication().getPackageName();
		AccessibilityGateway.init(me.getApplicationContext());
		if (audioManager == null) {
			audioManager = (AudioManager)me.getSystemService(Context.AUDIO_SERVICE);
		}
		instances++;
	}
	
	protected void postOnCreate(Bundle savedInstanceState) {
		// The header factory may return null, in which case no header, header view or map button
		// is set up.
		header = PluginOptions.getHeaderFactory().createHeader(this);
		if (header != null) {
			headerView = header.getView();
			FrameLayout spacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("header_spacer"));
			spacer.addView(headerView);
			// BUTTON_SET_USER_POSITION opens the map screen with the pickFakePos extra.
			header.showButton(IHeader.BUTTON_SET_USER_POSITION, new View.OnClickListener() {

				public void onClick(View v) {
					Intent mapScreen = MapScreenIntentFactory.createMapScreenIntent(getBaseContext());
					mapScreen.putExtra("pickFakePos", true);
					startActivity(mapScreen);
				}
				
			});
		}

		footer = PluginOptions.getFooterFactory().createFooter(this);
		if (footer != null) {
			FrameLayout spacer = (FrameLayout)findViewById(ResourceTranslator.getWidgetId("footer_spacer"));
			spacer.addView(footer.getView());
		}
		// Starts the shared animator on every creation; closeAllActivities and closeAllButMe end
		// it.
		Animator.instance().start();
		
		super.onCreate(savedInstanceState);
		
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityCreated(this);
		}
		
		// Must be set before onResume and onPause, which use it for the compass.
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		ScreenOnOffReceiver.instance().registerIfNecessary(this);
		
		// A screen created during shutdown finishes right away.
		if (shutDown) {
			finish();
		}
	}

	public static void returnToMainDeck() {
		synchronized (openActivities) {
			// finish() only schedules destruction. The entry leaves the list in onDestroy through
			// registerAsClosedScreen, which needs this same lock, so the indexes stay stable
			// during the loop; OverviewScreen instances are kept.
			for (int i = 0; i < openActivities.size(); i++) {
				if (!(openActivities.get(i) instanceof OverviewScreen)) {
					openActivities.get(i).finish();
				}
			}
		}
	}
	
	public static void closeAllActivities() {
		synchronized (openActivities) {
			// Finishes every registered screen, then ends the animator started in postOnCreate.
			for (int i = 0; i < openActivities.size(); i++) {
				openActivities.get(i).finish();
			}
		}
		Animator.instance().end();
	}
	
	public static void closeAllButMe(Activity me) {
		synchronized (openActivities) {
			for (int i = 0; i < openActivities.size(); i++) {
				Activity nowAc = openActivities.get(i);
				// Like closeAllActivities but keeps me open; the animator is still ended.
				if (nowAc != me) {
					nowAc.finish();
				}
			}
		}
		Animator.instance().end();
	}

	/**
	 * Prefers the application context of the oldest open screen, otherwise the one held by
	 * ValtevoApplication.
	 */
	public static Context getAppContext() {
		Context appContext = null;
		synchronized (openActivities) {
			if (openActivities.size() > 0) {
				appContext = openActivities.get(0).getApplicationContext();
			}
		}
		if (appContext == null) {
			appContext = ValtevoApplication.getAppContext();
		}
		return appContext;
	}
	
	@Override
	protected void onStop() {
		if (PluginOptions.getCallbackReceiver() != null) {
			PluginOptions.getCallbackReceiver().handleActivityStopped(this);
		}
		super.onStop();
	}
	
	/**
	 * Accuracy is read from each SensorEvent in onSensorChanged instead.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Rounds the heading down to a multiple of the granularity. With the default 20, a reading of
	 * 47.3 gives (int)2.365 = 2, so 40, and readings of 41 and 59 both map to 40 and cause no
	 * callback. bearingChanged runs before bearing is updated, so during that call getBearing
	 * still returns the previous rounded value.
	 */
	public void onSensorChanged(SensorEvent event) {
		boolean showCalibrationWarning = false;	
		float granularity = getDesiredCompassGranularity();
		float coarseValue = event.values[0];
		float usedValue = ((int)(coarseValue / granularity)) * granularity;
		if (usedValue != bearing) {
			bearingChanged(event);
			bearing = usedValue;
		}
		if (header != null) {
			// The header's calibration warning is on while the compass is active and the event
			// accuracy is 0 or less (SENSOR_STATUS_UNRELIABLE is 0); otherwise it is off.
			header.compassNeedsCalibration(compassActive && event.accuracy <= 0 ? true : showCalibrationWarning);
		}
	}
	
	/**
	 * Step size in degrees used for rounding; a smaller value gives more frequent bearingChanged
	 * calls.
	 */
	protected float getDesiredCompassGranularity() {
		return 20;
	}
	
	protected void bearingChanged(SensorEvent event) {
		// callback method, update value event
	}
	
	public static float getBearing() {
		return bearing;
	}
	
	public static boolean isCompassActive() {
		return compassActive;
	}

	protected String getString(String string) {
		// Looks up a string resource by name, resolved through ResourceTranslator, rather than by
		// a generated id.
		return getResources().getString(ResourceTranslator.getStringId(string));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// From here until a restore, create or resume, onKeyDown ignores all keys.
		instanceSaved = true;
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		instanceSaved = false;
	}
}
