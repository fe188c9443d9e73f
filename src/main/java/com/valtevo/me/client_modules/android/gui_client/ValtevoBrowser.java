/*
 * Runs an in-app browser screen around a WebView and decides on each resume what to show, based on
 * the Intent extras: a plain URL, the URL action of a pushed event looked up on a worker thread,
 * or the page already loaded. Two nested clients pass page start and finish, progress and title to
 * the activity. They are attached in onResume and detached in onPause. A touch on the page fades
 * in an overlay row with zoom buttons, and a handler-posted runnable fades it out again after a
 * deadline. After each page finishes, injected JavaScript reports the viewport meta tag through a
 * bridge, which decides whether zooming is offered. Once a URL has been loaded, the intent's
 * extras are rewritten to resume mode.
 */
package com.valtevo.me.client_modules.android.gui_client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ZoomControls;

import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.UrlAction;

public class ValtevoBrowser extends ValtevoActivity {

	protected static final boolean LOGGING = true;

	/**
	 * Thin bar drawn on black that fills the left part of its width with a gradient, in proportion
	 * to a 0 to 100 progress value.
	 */
	private static class ProgressLine extends View {

		private int progress = 0;

		/**
		 * The gradient is stretched over only the filled part, so both end colors show at any
		 * progress.
		 */
		private Drawable progressDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] {PluginColors.browser_progressStart, PluginColors.browser_progressEnd});

		public ProgressLine(Context context) {
			super(context);
		}

		/**
		 * postInvalidate rather than invalidate, so this may also be called from a non-UI thread.
		 */
		public void setProgress(int progress) {
			this.progress = progress;
			postInvalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			// Float division keeps fractions, which integer division would cut to 0 below 100.
			// Example: width 480 and progress 25 give 480 * 0.25 = 120 filled pixels.
			int progWidth = (int) (getWidth() * (progress / 100F));
			progressDrawable.setBounds(0, 0, progWidth, getHeight());
			progressDrawable.draw(canvas);
		}
	}

	/**
	 * Sends special URL schemes to external apps, drives the loading indicator, and after every
	 * finished page injects the script that feeds the EXTERN_ALQ bridge. As download listener it
	 * only logs the request.
	 */
	private static class MyWebViewClient extends WebViewClient implements DownloadListener {

		/**
		 * Set to the activity in onResume and to null in onPause; while null, the UI callbacks are
		 * skipped.
		 */
		private ValtevoBrowser toNotify = null;
		private boolean shouldShowProgressIcon = false;

		/*
		 * mailto:, tel: and market:// links are handed to external apps, everything else is loaded
		 * inside this view.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] shouldOverride: " + url);
			if (toNotify != null && url.startsWith("mailto:")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				toNotify.startActivity(i);
				return true;
			} else if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				toNotify.startActivity(intent);
				return true;
			} else if (url.matches("[Mm][aA][Rr][Kk][Ee][Tt]\\://.*")) {
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				toNotify.startActivity(intent);
				return true;
			}
			// Returning false lets the WebView load the URL itself; the indicator is shown at once
			// instead of waiting for onPageStarted.
			if (toNotify != null)
				toNotify.showLoadingAnimation();
			return false;
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		public void setBrowserFrameToNotify(ValtevoBrowser browser) {
			toNotify = browser;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] pageStart: " + url);
			if (toNotify != null)
				toNotify.showLoadingAnimation();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (toNotify != null)
				toNotify.hideLoadingAnimation();
			// The injected function scans every meta element for one named viewport and passes its
			// content to pushMeta. Since this runs after every finished page, the zoom state is
			// recomputed per page.
			view.loadUrl("javascript:function getMetaContents(mn){var " +
					"m = document.getElementsByTagName('meta');" +
					"for(var i = 0; i < m.length; ++i){if(m[i].name == mn)" +
					"{return m[i].content;}}};" +
					"EXTERN_ALQ.pushMeta(getMetaContents('viewport'));");
			super.onPageFinished(view, url);
		}

		
		/**
		 * Nothing is downloaded here; the request's parameters are only written to the log.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition,
				String mimetype, long contentLength) {
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] downloadManager for: ");
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] * url: " + url);
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] * userAgent: " + userAgent);
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] * contentDisposition: " + contentDisposition);
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] * mimeType: " + mimetype);
			Log.d("Valtevo", "["+ValtevoBrowser.class.getSimpleName() + "] * contentLength: " + contentLength);
		}
	}

	/**
	 * Shows the page title in the header, forwards load progress to the bar and asks the user
	 * before a page gets the location.
	 */
	private static class MyChromeClient extends WebChromeClient {

		private ValtevoBrowser toNotify = null;

		public void setBrowserFrameToNotify(ValtevoBrowser browser) {
			toNotify = browser;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			if (toNotify != null && title != null) {
				// The title is passed through Utilities.html2unicode before the header shows it.
				toNotify.header.showTitle(Utilities.html2unicode(title));
			}
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (toNotify != null)
				toNotify.updateProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// With no resumed activity to show a dialog on, the request is denied; the final false
			// means the answer is not retained.
			if (toNotify == null) {
				callback.invoke(origin, false, false);
				return;
			}
			// OK, Cancel and dismissing the dialog each answer the callback once, so the WebView
			// always gets a decision. Retain is false in every case, so the origin is asked again
			// next time.
			new AlertDialog.Builder(toNotify)
					.setTitle(origin)
					.setMessage("Share your location with " + origin + "?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}
	}

	/**
	 * Tells the browser to load a simple html, the browsable string is provided by the
	 * {@link #URL_KEY} extra, set {@link #SIMPLE_URL_ALLOW_HISTORY} to false to prevent usage of
	 * previous sites on back-events
	 */
	public static final byte LOAD_MODE_SIMPLE_URL = 0;

	/**
	 * Tells the browser to load content of an url-action, set action's event-id to the key
	 * {@link #URL_ACTION_EVENT_ID} and service-id to {@link #URL_ACTION_SERVICE_ID}
	 */
	public static final byte LOAD_MODE_URL_ACTION = 1;

	/**
	 * Tells the browser to keep whatever it last browsed before it was left, optionally set
	 * {@link #SHOW_INFO_ITEM}
	 */
	public static final byte LOAD_MODE_RESUME = 4;

	/**
	 * Sets the browser's 'save password' setting, true by default
	 */
	public static final String SIMPLE_URL_SAVE_PASSWORD = "savePassw";

	/**
	 * If set to false the back and dpad-left keys will not traverse through previously browsed
	 * sites
	 */
	public static final String SIMPLE_URL_ALLOW_HISTORY = "allowHistory";

	/**
	 * Hand over the service-id of the connected email (mandatory if you're using
	 * {@link #LOAD_MODE_URL_ACTION}
	 */
	public static final String URL_ACTION_SERVICE_ID = "actionServiceID";

	/**
	 * Hand over the event-id of the connected email (mandatory if you're using
	 * {@link #LOAD_MODE_URL_ACTION}
	 */
	public static final String URL_ACTION_EVENT_ID = "actionEventID";

	/**
	 * Provide the number of the url-action to be loaded in case there are multiple urls in one
	 * event, starting at 0 for the first action
	 */
	public static final String URL_ACTION_ACTION_INDEX = "actionIndex";

	/**
	 * Defines the mode of how the extra-data of the intent-object has to be handled, see
	 * {@link #LOAD_MODE_RESUME}, {@link #LOAD_MODE_SIMPLE_URL} and {@link #LOAD_MODE_URL_ACTION}
	 */
	public static final String LOAD_MODE_KEY = "loadMode";

	public static final String RESUME_BUNDLE_KEY = "resumeBundle";

	/**
	 * Optionally set the boolean to control if the menu offers an info-menu-item opening the
	 * info screen.
	 */
	public static final String SHOW_INFO_ITEM = "info";

	/**
	 * define the url with this key. eg. intent.putExtra(URL_KEY, "https://browser.example/abc");
	 */
	public static final String URL_KEY = "url";

	/**
	 * Milliseconds the overlay row stays visible after the last touch.
	 */
	private static final int OVERLAY_REHIDE_DELAY = 1000;

	/**
	 * Duration in milliseconds of both the fade-in and the fade-out.
	 */
	private static final int OVERLAY_FADE_TIME = 450;
	private Handler handler;
	private FrameLayout progressContainer;
	private ProgressLine progressLine;
	/**
	 * Hides the overlay only when the deadline in overlayHideTime has passed; otherwise it reposts
	 * itself for the remaining time. Example: if it runs 1500 ms before the deadline, it reposts
	 * with a delay of 1501 ms.
	 */
	private Runnable overlayHider = new Runnable() {

		@Override
		public void run() {
			long currTime = System.currentTimeMillis();
			if (currTime < overlayHideTime) {
				handler.postDelayed(this, overlayHideTime - currTime + 1);
			} else {
				View overlayRow = findViewById(ResourceTranslator.getWidgetId("overlay_row"));
				if (overlayRow != null) {
					overlayRow.startAnimation(getFadeOut());
					overlayRow.invalidate();
					// Drops other pending copies of this runnable, which repeated touches may have
					// posted.
					handler.removeCallbacks(this);
				}
			}
		}
	};
	private Button backToListButton;
	private WebView webView;
	private MyWebViewClient webViewClient = new MyWebViewClient();

	private MyChromeClient webChromeClient = new MyChromeClient();
	/**
	 * Wall-clock deadline in milliseconds for hiding the overlay. Touches set it to now + 1000 ms,
	 * and zoom button clicks set it to now + 2000 ms.
	 */
	private long overlayHideTime = 0;

	/**
	 * Copied from the extras so that the fetch thread started in onResume can read them.
	 */
	private long urlServiceID;
	private String urlEventID;

	private int urlActionIndex = 0;
	/**
	 * When false, the back and dpad-left keys leave the screen instead of walking back through the
	 * WebView history.
	 */
	private boolean allowHistory = true;

	private boolean savePassword = true;
	/**
	 * One-shot flag set by the back-to-list button; onKeyDown reads it and resets it on the next
	 * key event.
	 */
	private boolean leaveBack = false;
	/**
	 * Written from the JavaScript bridge thread, read on the UI thread by the posted runnable and
	 * by onPrepareOptionsMenu.
	 */
	private boolean zoomable = true;
	private MenuItem infoMenuItem;

	/**
	 * A new animation is built on each call. Fill-after keeps the final alpha, and
	 * onAnimationStart makes the row visible and enabled so the fade can be seen.
	 */
	private Animation getFadeIn() {
		Animation fadeAnimation = new AlphaAnimation(0, 1);
		fadeAnimation.setDuration(OVERLAY_FADE_TIME);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setFillEnabled(true);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				View overlay = findViewById(ResourceTranslator.getWidgetId("overlay_row"));
				if (overlay != null) {
					overlay.setEnabled(true);
					overlay.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		return fadeAnimation;
	}

	/**
	 * At the end of the fade the row is set GONE and disabled, so the hidden row takes no touches.
	 */
	private Animation getFadeOut() {
		Animation fadeAnimation = new AlphaAnimation(1, 0);
		fadeAnimation.setDuration(OVERLAY_FADE_TIME);
		fadeAnimation.setFillAfter(true);
		fadeAnimation.setFillEnabled(true);
		fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				View overlay = findViewById(ResourceTranslator.getWidgetId("overlay_row"));
				if (overlay != null) {
					overlay.setEnabled(false);
					overlay.setVisibility(View.GONE);
				}
			}
		});
		return fadeAnimation;
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {
		// Must come before setContentView; the platform throws if a window feature is requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceTranslator.getLayoutId("aq_browser"));

		progressLine = new ProgressLine(this);

		// The progress bar fills this spacer; showLoadingAnimation and hideLoadingAnimation toggle
		// the spacer, not the bar.
		progressContainer = ((FrameLayout) findViewById(ResourceTranslator
				.getWidgetId("progress_spacer")));
		progressContainer.addView(progressLine, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		backToListButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_back"));

		backToListButton.setBackgroundResource(android.R.drawable.btn_default_small);
		backToListButton.setCompoundDrawablesWithIntrinsicBounds(
				ResourceTranslator.getDrawable(this, "aq_back_to_list"), null, null, null);

		backToListButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backButtonClicked();
			}
		});

		handler = new Handler();

		// Starts hidden, so the first touch takes the fade-in path in showOverlayRow.
		findViewById(ResourceTranslator.getWidgetId("overlay_row")).setVisibility(View.GONE);

		// Built in code and added to content_spacer further down, after its clients and settings
		// are in place.
		webView = new WebView(this);
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		webView.setId(123234345);
		webView.setSaveEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes every load go to the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationDatabasePath("/data/data/");
		
		
		
		//for capturing <meta name=viewport...> tags - can't set user-scalable in xml, has to be recieved
		// from regular html site. Only from 4.2 on does the bridge expose nothing but its annotated method.
		// A page without such a tag passes null and stays zoomable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		webView.addJavascriptInterface(new Object(){
			@JavascriptInterface
			public void pushMeta(final String msg){
				// Example: "initial-scale=1, maximum-scale=1" has no user-scalable part, but both
				// scale patterns match, so zoomable becomes false. With only "initial-scale=1" the
				// maximum pattern fails, and zoomable stays true.
				zoomable = msg == null || !msg.matches(".*user-scalable=([(?:[Nn][oO])|0]).*") 
						&& (!msg.matches(".*initial[-|\\s+]scale=(?:(?:1\\.0)|1).*") || !msg.matches(".*maximum[-|\\s+]scale=(?:(?:1\\.0)|1).*"));
				handler.post(new Runnable(){ //push view modifications back to main-thread, since this is called from the javascript-interface
					@Override
					public void run() {
						// The buttons are shown only if the settings support zoom and the last
						// page allowed it.
						final int vis = webView.getSettings().supportZoom() && zoomable ? View.VISIBLE : View.GONE;
						findViewById(ResourceTranslator.getWidgetId("btn_zoom_out")).setVisibility(vis);
						findViewById(ResourceTranslator.getWidgetId("btn_zoom_in")).setVisibility(vis);
					}
				});
			}
		}, "EXTERN_ALQ");
		
		// Visibility before any page has reported its viewport; only the settings decide it here.
		final int vis = webView.getSettings().supportZoom() ? View.VISIBLE : View.GONE;
		findViewById(ResourceTranslator.getWidgetId("btn_zoom_out")).setVisibility(vis);
		findViewById(ResourceTranslator.getWidgetId("btn_zoom_in")).setVisibility(vis);
		((FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"))).addView(
				webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		final ImageButton zoomout = (ImageButton) findViewById(ResourceTranslator
				.getWidgetId("btn_zoom_out"));

		zoomout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overlayHideTime = System.currentTimeMillis() + 2000;
				zoomOut();
			}
		});

		final ImageButton zoomin = (ImageButton) findViewById(ResourceTranslator
				.getWidgetId("btn_zoom_in"));
		zoomin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overlayHideTime = System.currentTimeMillis() + 2000;
				zoomIn();
			}
		});

		// This ZoomControls is built only to reuse the backgrounds of its first and second child
		// on the two zoom buttons.
		final ZoomControls zoomControl = new ZoomControls(this);
		zoomout.setBackgroundDrawable(zoomControl.getChildAt(0).getBackground());
		zoomin.setBackgroundDrawable(zoomControl.getChildAt(1).getBackground());
		// shouldShowProgressIcon is read here but not assigned anywhere in this class.
		if(webViewClient.shouldShowProgressIcon)
			showLoadingAnimation();
		
		// Shadow running top to bottom from the light shadow color to the same RGB at alpha 0, so
		// it fades out downwards.
		int contentShadowColor = PluginColors.shadowColorLight;
		int[] contentShadowColors = { contentShadowColor, 
				Color.argb(0, Color.red(contentShadowColor), Color.green(contentShadowColor), Color.blue(contentShadowColor))
		};
		GradientDrawable contentShadowDrawable = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, contentShadowColors);

		FrameLayout spacerTopShadow = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("top_shadow"));
		spacerTopShadow.setBackgroundDrawable(contentShadowDrawable);
		spacerTopShadow.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
		// Brought to the front so the shadow is drawn over the page content.
		spacerTopShadow.bringToFront();
	}

	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The indices follow the add order in fillMenu: 0 back, 1 zoom in, 2 zoom out, 3 about.
		// Reordering fillMenu would disable the wrong items.
		menu.getItem(1).setEnabled(zoomable);
		menu.getItem(2).setEnabled(zoomable);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void postOnCreate(Bundle savedInstanceState) {
		super.postOnCreate(savedInstanceState);
		// Called after super.postOnCreate, which is where this code first relies on header.
		header.hideButton(IHeader.BUTTON_SET_USER_POSITION);
	}

	private void zoomIn() {
		if (webView != null) {
			webView.zoomIn();
		}
	}
	
	private void zoomOut() {
		if (webView != null) {
			webView.zoomOut();
		}
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// The clients are re-attached on every resume because onPause detaches them.
		webViewClient.setBrowserFrameToNotify(this);
		webChromeClient.setBrowserFrameToNotify(this);

		final Bundle extras = getIntent().getExtras();

		if (extras == null) {
			Logger.log("Browser was called without URL-extra!", "er");
		} else if (!(extras.containsKey(LOAD_MODE_KEY) && extras.getByte(LOAD_MODE_KEY, LOAD_MODE_SIMPLE_URL) != LOAD_MODE_SIMPLE_URL || !extras
				.containsKey(URL_KEY))) {
			// This branch is taken when URL_KEY is present and LOAD_MODE_KEY is absent or equal to
			// LOAD_MODE_SIMPLE_URL. Example: extras with only loadMode 0 and no url fail this
			// test; getByte then returns 0, so neither later branch matches and nothing is loaded.
			final String url = getIntent().getExtras().getString(URL_KEY);

			Logger.log("[" + ValtevoBrowser.class.getSimpleName() + "] loading simple url " + url,
					"ve");
			savePassword = getIntent().getExtras().getBoolean(SIMPLE_URL_SAVE_PASSWORD, true);
			webView.getSettings().setSavePassword(savePassword);
			allowHistory = getIntent().getExtras().getBoolean(SIMPLE_URL_ALLOW_HISTORY, true);
			webView.loadUrl(url);
			// After this, the next onResume, for example on return from a dialer, takes the resume
			// branch and does not reload the URL.
			setIntentToResume();
		} else if (extras.getByte(LOAD_MODE_KEY, LOAD_MODE_SIMPLE_URL) == LOAD_MODE_RESUME) {
			webView.getSettings().setSavePassword(
					getIntent().getExtras().getBoolean(SIMPLE_URL_SAVE_PASSWORD, true));
			allowHistory = getIntent().getExtras().getBoolean(SIMPLE_URL_ALLOW_HISTORY, true);
			Logger.log(
					"[" + ValtevoBrowser.class.getSimpleName() + "] resuming browsing",
					"ve");
			// A WebView with no URL has nothing to resume, so the screen closes.
			if(webView.getUrl() == null || webView.getUrl().length() == 0){
				finish();
			}
		
		} else if (extras.getByte(LOAD_MODE_KEY, LOAD_MODE_SIMPLE_URL) == LOAD_MODE_URL_ACTION) {
			// Clears earlier pages so that back cannot lead from the action's page into them.
			webView.clearHistory();
			allowHistory = true;
			Logger.log("[" + ValtevoBrowser.class.getSimpleName() + "] loading url action", "ve");

			if (extras.containsKey(URL_ACTION_EVENT_ID)
					&& extras.containsKey(URL_ACTION_SERVICE_ID)) {
				urlServiceID = extras.getLong(URL_ACTION_SERVICE_ID);
				urlEventID = extras.getString(URL_ACTION_EVENT_ID);
				// Zero-based index into the event's actions; 0 picks the first.
				if (extras.containsKey(URL_ACTION_ACTION_INDEX)) {
					urlActionIndex = extras.getInt(URL_ACTION_ACTION_INDEX);
				} else
					urlActionIndex = 0;
					// The thread starts whether or not an index was given. It looks up the service
					// and the event off the UI thread and hands the final load to the UI thread
					// through handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							Log.v(AndroidSettings.LOG_TAG, "[" + ValtevoBrowser.class.getSimpleName()
									+ "]: ** url-fetch-thread started ** ");
							IService service = PushPluginController.instance().getServiceToId(
									urlServiceID);
							if (service == null) {
								Log.v(AndroidSettings.LOG_TAG, "[" + ValtevoBrowser.class.getSimpleName()
										+ "]: no service to ID " + urlServiceID);
								return;
							}
							IPushEvent event = service.getEvent(urlEventID);
							if (event == null) {
								Log.v(AndroidSettings.LOG_TAG, "[" + ValtevoBrowser.class.getSimpleName()
										+ "]: no event with the given ID found: " + urlEventID);
								return;
							}

							header.showTitle(event.getHeadline());

							final Action[] actions;
							// A single action is wrapped in a one-element array so that indexing
							// works the same for both cases. Example: with a list of three
							// actions, index 2 picks the third.
							if (event.getOnExecuteAction().getActionType() == PBConstants.ACTION_LIST) {
								actions = ((ActionList) event.getOnExecuteAction()).getActions();
							} else
								actions = new Action[] { event.getOnExecuteAction() };

							// An index out of range, or an action that is not a UrlAction, ends
							// the thread with only a log line; the page stays as it was.
							if (urlActionIndex < 0 || urlActionIndex >= actions.length
									|| !(actions[urlActionIndex] instanceof UrlAction)) {
								Log.v(AndroidSettings.LOG_TAG, "[" + ValtevoBrowser.class.getSimpleName()
										+ "]: invalid action at event-index: " + urlActionIndex);
								return;
							}

							String urlToPost = PushPluginController.instance().getUrlToUrlAction(event,
									actions[urlActionIndex]);

							// Waits at most 5 × 250 = 1250 ms for webView to be non-null.
							for (int i = 0; i < 5 && webView == null; ++i) {
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
								}
							}
							// LoadURLSetter runs on the handler's thread, where webView may be
							// touched.
							handler.postDelayed(new LoadURLSetter(urlToPost), 10);
						}
					}).start();
			} else {
				// Thrown from onResume when url-action mode is missing either the event id or the
				// service id.
				throw new RuntimeException("[" + ValtevoBrowser.class.getSimpleName()
						+ "]: Insufficient data for obtaining email url");
			}
		}

		// Replaced on every resume. Returning false lets the WebView still receive the touch for
		// scrolling and links.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showOverlayRow();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A move only pushes the deadline back; the pending overlayHider sees the new
					// time and reschedules itself.
					overlayHideTime = System.currentTimeMillis() + OVERLAY_REHIDE_DELAY;
				}
				return false;
			}
		});

		// Null until fillMenu has run; afterwards the info item's visibility follows the current
		// intent.
		if (infoMenuItem != null)
			infoMenuItem.setVisible(getIntent().getBooleanExtra(SHOW_INFO_ITEM, false));
	}

	/**
	 * Stores resume mode with the current show-info, history and save-password values, so the
	 * resume branch of onResume gets the same settings back.
	 */
	private void setIntentToResume() {
		final boolean prevShowInfoItem = getIntent().getBooleanExtra(SHOW_INFO_ITEM, false);
		getIntent().getExtras().clear();
		getIntent().putExtra(LOAD_MODE_KEY, LOAD_MODE_RESUME);
		getIntent().putExtra(SHOW_INFO_ITEM, prevShowInfoItem);
		getIntent().putExtra(SIMPLE_URL_ALLOW_HISTORY, allowHistory);
		getIntent().putExtra(SIMPLE_URL_SAVE_PASSWORD, savePassword);
	}

	/**
	 * the overlay row with zoom and back controls will appear for a moment
	 */
	protected void showOverlayRow() {
		// Each call posts one more copy of overlayHider. Copies that run before the deadline
		// repost themselves for the time left.
		handler.postDelayed(overlayHider, OVERLAY_REHIDE_DELAY);
		overlayHideTime = System.currentTimeMillis() + OVERLAY_REHIDE_DELAY;
		View overlayRow = findViewById(ResourceTranslator.getWidgetId("overlay_row"));
		if (overlayRow == null)
			return;

		// Stops any running fade, so a fade-out started earlier does not continue over this touch.
		overlayRow.clearAnimation();
		// Fades in only from a hidden state; a row that is already visible just stays up.
		if (overlayRow.getVisibility() != View.VISIBLE)
			overlayRow.startAnimation(getFadeIn());
		overlayRow.bringToFront();
		overlayRow.setVisibility(View.VISIBLE);
		overlayRow.invalidate();
	}

	/**
	 * The add order fixes the item indices that onPrepareOptionsMenu uses.
	 */
	@Override
	public void fillMenu(Menu menu) {
		MenuItem item = menu.add(ResourceTranslator.getString(this, "menu_back"));
		item.setIcon(ResourceTranslator.getDrawable(this, "aq_back_to_list"));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				backButtonClicked();
				return true;
			}
		});

		item = menu.add(ResourceTranslator.getString(this, "menu_zoom_in"));
		item.setIcon(ResourceTranslator.getDrawableId("aq_plus"));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				zoomIn();
				return true;
			}
		});

		item = menu.add(ResourceTranslator.getString(this, "menu_zoom_out"));
		item.setIcon(ResourceTranslator.getDrawableId("aq_minus"));
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				zoomOut();
				return true;
			}
		});

		// Kept in a field so that onResume can update its visibility from a new intent.
		infoMenuItem = item = menu.add(ResourceTranslator.getString(this, "menu_about"));
		item.setIcon(android.R.drawable.ic_menu_help);
		item.setVisible(getIntent().getBooleanExtra(SHOW_INFO_ITEM, false));
		// No click listener here; selecting the item starts InfoScreen through this intent.
		item.setIntent(new Intent(getBaseContext(), InfoScreen.class));
	}

	@Override
	protected void onPause() {
		// Detached so that WebView callbacks after the pause no longer reach the activity's views.
		webViewClient.setBrowserFrameToNotify(null);
		webChromeClient.setBrowserFrameToNotify(null);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cache, form data and history are cleared before destroy; the WebView must not be used
		// after this.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.clearView();
		webView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		final WebView browser = webView;
		// Read and reset before anything else, so a back-to-list click affects only this one key
		// event.
		boolean _leaveBack;
		_leaveBack = leaveBack;
		leaveBack = false;
		if (browser != null) {

			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				// Example: with allowHistory false, back goes to super even when history exists.
				// With no history to go back to, control falls through to super at the end.
				if (browser.canGoBack()) {
					if (allowHistory && !_leaveBack) {
						browser.goBack();
						return true;
					} else
						return super.onKeyDown(keyCode, event);
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (webView != null) {
					if (browser.canGoForward()) {
						browser.goForward();
						return true;
					}
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The flag makes the next back key skip the WebView history.
	 */
	private void backButtonClicked() {
		leaveBack = true;
		closeMe();
	}

	/**
	 * header may still be null at this point, so it is checked; progressContainer is set up in
	 * doOnCreate.
	 */
	public void showLoadingAnimation() {
		if (header != null)
			header.showLoading();
		progressContainer.setVisibility(View.VISIBLE);
	}

	public void hideLoadingAnimation() {
		if (header != null)
			header.showLoadingDone();
		progressContainer.setVisibility(View.GONE);
	}

	/**
	 * Progress-Value between 0 and 100
	 */
	public void updateProgress(int newProgress) {
		progressLine.setProgress(newProgress);
	}

	/**
	 * Loads a URL checked at construction time and then switches the intent to resume mode. It is
	 * posted from the fetch thread so that both steps run on the handler's thread.
	 */
	private class LoadURLSetter implements Runnable {

		public String url;

		public LoadURLSetter(final String loadURL) {
			// Null, or shorter than five characters, counts as invalid. Example: "a.de" has length
			// 4 and is rejected, so run loads nothing.
			if (loadURL != null && loadURL.length() >= 5) {
				url = loadURL;
			} else {
				AqLog.e(this, "Got an invalid URL :" + loadURL + ", Loading aborted!");
				url = null;
			}
		}

		@Override
		public void run() {
			if (url != null && webView != null) {
				webView.loadUrl(url);
				setIntentToResume();
			}
		}
	}

}
