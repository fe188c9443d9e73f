/*
 * Logs the user into Facebook, either by handing off to the installed Facebook app (single
 * sign-on) or by loading the login page in an embedded WebView. onStart reads the social
 * controller's Facebook state and, only when the token is invalid, fetches the login URL on a
 * background thread. Page start and finish callbacks toggle a pulsing loading overlay and watch
 * for the redirect URL, which launches one LoginChecker thread per showing. That checker hands the
 * URL to the social controller and, once the state is online, closes the dialog through close,
 * which records Facebook as the login type.
 */
package com.valtevo.me.client_modules.android.gui_client.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.AndroidSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.fliplist_screen.CommentSession;
import com.valtevo.me.client_modules.android.gui_client.input_form.PostSession;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialController;
import com.valtevo.me.client_modules.shared.gui.social.ISocialStatus;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;

import java.net.URLDecoder;

public class FacebookLoginDialog extends Dialog
{
	/**
	 * Passed as the redirect target when the login URL is built; any page whose URL starts with
	 * this prefix starts the login check.
	 */
	private static final String REDIRECT_URL = "http://www.facebook.com/connect/login_success.html";
	/**
	 * In pageFinished, a page whose URL starts with this prefix cancels the dialog.
	 */
	private static final String AUTOHORIZE_UNSUCCESSFUL_URL = "https://graph.facebook.com/oauth/authorize_success?";
	/**
	 * Value of the single sign-on "error" extra that sends the user to the web view login dialog
	 * instead.
	 */
	private static final String SINGLE_SIGN_ON_DISABLED = "service_disabled";
	private static final String TOKEN = "access_token";

	private WebView webView;
	private RelativeLayout loadingPane;
	private ImageView loadingView;
	private Handler handler;
	/**
	 * Passed to getFacebookLoginURL when building the web login URL.
	 */
	private boolean withOfflinePermission = false;
	/**
	 * When true, single sign-on through the Facebook app is skipped and the web view is always
	 * used.
	 */
	private final boolean forcedWebView;
	/**
	 * Keeps redirect handling to one LoginChecker per showing; onStart resets it to false.
	 */
	private boolean loginCheckStarted = false;
	
	public FacebookLoginDialog ( final Activity context, boolean withOfflinePermission, boolean forcedWebView )
	{
		super(context);
		
		this.forcedWebView = forcedWebView;
		
		setOwnerActivity(context);
		
		this.withOfflinePermission = withOfflinePermission;

		// Lets the window resize when the soft keyboard opens, so the login form stays in view.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        handler = new Handler();

        setCancelable(true);
        // Back can cancel the dialog, but a touch outside it cannot.
        setCanceledOnTouchOutside(false);
        
        this.setTitle(ResourceTranslator.getString(context, "dialog_title_facebook_login"));
        
        setContentView(ResourceTranslator.getLayoutId("aq_fb_login"));
        
        Button cancelButton = (Button) findViewById(ResourceTranslator.getWidgetId("but_cancel"));
        cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick ( View v )
			{
				cancelPressed();
			}
		});
        
		cancelButton.setText(context.getString(android.R.string.cancel));
		
        loadingPane = (RelativeLayout) findViewById(ResourceTranslator.getWidgetId("loading_pane"));
        loadingPane.setOnTouchListener(new View.OnTouchListener()
        {
			public boolean onTouch ( View v, MotionEvent event )
			{
				// Consume all touches while the loading pane is shown
		        return true;
			}
		});
        loadingView = (ImageView) findViewById(ResourceTranslator.getWidgetId("loading"));
        
        // Forced to INVISIBLE so showLoading sees a non-visible pane and starts the animation.
        loadingPane.setVisibility(View.INVISIBLE);
        showLoading();
        
        // Built in code and added to the content_spacer frame at the end of the constructor.
        webView = new WebView(context);
        
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);
        // No cache, saved passwords, form data or file access; JavaScript is enabled for the login
        // page.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSavePassword(false);
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(false);
        settings.setAllowFileAccess(false);
        
        webView.setWebViewClient(new WebViewClient()
        {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	    boolean handled;
        	    if (url.startsWith("market://")) {
        	        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

        	        handled = true;
        	    } else {
        	        handled = super.shouldOverrideUrlLoading(view, url);
        	    }
				return handled;        	
        	}
        	
        	public void onPageStarted(WebView view, String url, Bitmap favicon)
        	{
        		pageStarted(url);
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	public void onPageFinished(WebView view, String url)
        	{
        		pageFinished(url);
        		super.onPageFinished(view, url);        		
        	}
        	
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        	{
        		// Errors are only printed; the loading pane is hidden only when pageFinished runs.
        		System.err.println("*** ERROR (" + errorCode + ")");
        		System.err.println("*** ERROR: " + description);
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
		});
        
        FrameLayout l = (FrameLayout) findViewById(ResourceTranslator.getWidgetId("content_spacer"));
        l.addView(webView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	}	
	
	private void showLoading()
	{
		// Only starts when the pane is not visible, so repeated calls do not restart the
		// animation. Alpha goes 0 to 1 in 500 ms and then reverses without end, one full fade
		// cycle every 1000 ms.
		synchronized(loadingView)
		{
			boolean start = loadingPane.getVisibility() != View.VISIBLE;
			if( start )
			{
				AlphaAnimation a = new AlphaAnimation(0, 1);
				a.setDuration(500);
				a.setInterpolator(new AccelerateDecelerateInterpolator());
				a.setRepeatCount(Animation.INFINITE);
				a.setRepeatMode(Animation.REVERSE);
				loadingView.setAnimation(a);
				a.startNow();
				loadingPane.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void hideLoading()
	{
		synchronized(loadingView)
		{
			// Sets GONE rather than INVISIBLE; either way the next showLoading sees a non-visible
			// pane and restarts the animation.
			loadingView.setAnimation(null);
			loadingPane.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		WebView w = webView;
		if( w == null )
			return false;
		
		// Back or D-pad left first steps back through the page history; only when there is none
		// does Dialog's default key handling run.
		if( ( ( keyCode == KeyEvent.KEYCODE_BACK ) || ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) )
			&& w.canGoBack() )
		{
			w.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
    }	
	/**
	 * A failure URL cancels the dialog, and a redirect URL starts a LoginChecker thread. Any other
	 * page takes focus. pageStarted also starts a checker for redirect URLs, but only one checker
	 * is started per showing.
	 */
	protected void pageFinished(String url)
	{
		Log.e("valtevo", "page finished");
		// Hidden on every finished page, including the redirect page, before the URL is checked.
		hideLoading();
		if( url.startsWith(AUTOHORIZE_UNSUCCESSFUL_URL) )
		{
			// Posted to the WebView's queue so the cancel runs after this callback returns.
			webView.post(new Runnable() {
				public void run() {
					loginOrPermissionFailed();
				}
			});
		}
		else if( url.startsWith(REDIRECT_URL) )
		{
			//Login : finalize first, go to URL second
			startLoginChecker(url);
		}
		else
		{
			webView.post(new Runnable() {
				public void run() {
					webView.requestFocus();
				}
			});			
		}
	}
	
	protected void loginOrPermissionFailed()
	{
		Log.d("valtevo", "[FacebookLoginDialog] login or permission failed. Closing!");
		// cancel runs any cancel listener and then dismisses the dialog.
		cancel();
	}
	
	protected void pageStarted(String url)
	{
		Log.e("valtevo", "page started");
		showLoading();
		
		// The redirect can be seen here before the page finishes, so the check may begin earlier
		// than in pageFinished; startLoginChecker keeps it to one run.
		if( url.startsWith(REDIRECT_URL) )
		{
			//Login : finalize first, go to URL second
			startLoginChecker(url);
		}
	}
	
	private void startLoginChecker(String url)
	{
		// Both callers are WebViewClient callbacks on the UI thread, so this plain flag check is
		// not synchronized.
		if( loginCheckStarted )
			return;
		loginCheckStarted = true;
		// The redirect is interpreted on its own thread so the controller's HTTP work stays off
		// the UI thread.
		Thread t = new Thread(new LoginChecker(url));
		t.start();
	}
	
	protected void close(String message)
	{
		// A null message shows no toast; onStart passes null when no login is needed.
		if( message != null )
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		
		// All three places record the same login type and must stay in step. A comment
		// waiting for login is posted once login completes.
		CommentSession.setLoginType(ISocialController.LOGIN_FACEBOOK);
		PostSession.setLoginType(ISocialController.LOGIN_FACEBOOK);
		PushPluginController.instance().getSocialController().setLastLoginTypeManually(ISocialController.LOGIN_FACEBOOK);
		if( CommentSession.isReadyToSubmit() )
			CommentSession.post();
		
		dismiss();
	}
	
	@Override
	protected void onStop()
	{
		// Clears cache, form data, history and SSL choices so no login data stays in the WebView
		// after the dialog stops.
		webView.stopLoading();
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.clearSslPreferences();
		super.onStop();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Start every login attempt with a clean web view
		loginCheckStarted = false;
		// Clears the previous page and cache before the login URL is loaded again.
		webView.clearView();
        webView.clearCache(true);
        
		showLoading();
		
		ISocialController sc = PushPluginController.instance().getSocialController();
		
		byte state = sc.getStatus().getFacebookState();
		// Only this state starts a login. Any other state closes at once, and a second dismiss
		// follows 400 ms later.
		if( state == ISocialStatus.FACEBOOK_INVALID_ACCESS_TOKEN )
		{
			new Thread(new Runnable(){
				public void run() {
					fetchLoginUrlAndStart();
				}
			}).start();
		}
		else
		{
			close(null);
			// Runs on the UI-thread handler created in the constructor.
			handler.postDelayed(new Runnable()
			{
				public void run()
				{
					dismiss();
				}
			}, 400);
		}
	}
	
	/**
	 * Runs off the UI thread. The URL load is posted through the handler created in the
	 * constructor, so the WebView is only touched on that thread. After a successful single
	 * sign-on start the dialog is dismissed, and the result goes to the owner activity with
	 * request code REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON.
	 */
	protected void fetchLoginUrlAndStart()
	{
		ISocialController sc = PushPluginController.instance().getSocialController();
		String appId = sc.fetchFacebookAppId();
		
		boolean success = false;
		// Single sign-on is tried only when the web view is not forced and an app with the
		// expected signature resolves; otherwise, or when it fails, the web login URL is loaded
		// instead.
		if( !forcedWebView && facebookAppAvailable() )
			success = startSingleSignOn(appId, sc.getLoginPermissions(true));
		
		if( ! success )
		{
			String facebookLoginURL = PushPluginController.instance().getSocialController().getFacebookLoginURL(REDIRECT_URL, withOfflinePermission);
			handler.post(new UrlLoadingStarter(facebookLoginURL));
		}
		else
		{
			dismiss();
		}
	}
	
	private boolean startSingleSignOn(String applicationId, String permissions)
	{
		boolean didSucceed = true;
		// Explicit component intent to the Facebook app's ProxyAuth activity, carrying the app id
		// as client_id.
		Intent intent = new Intent();

		intent.setClassName("com.facebook.katana",
				"com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", applicationId);
		
		// scope is added only when permissions is non-null and non-empty; an empty string omits
		// the extra.
		if( permissions != null && permissions.length() > 0 )
			intent.putExtra("scope", permissions);

		try {
			// The owner activity was set in the constructor and receives the result.
			Activity callingActivity = this.getOwnerActivity();
			callingActivity.startActivityForResult(intent, ValtevoActivity.REQUEST_CODE_FACEBOOK_SINGLE_SIGN_ON);
		} catch (ActivityNotFoundException e) {
			didSucceed = false;
		}

		return didSucceed;
	}
	
	private class UrlLoadingStarter implements Runnable
	{
		private final String facebookLoginURL;

		public UrlLoadingStarter(String facebookLoginURL)
		{
			this.facebookLoginURL = facebookLoginURL;
		}

		public void run()
		{
			// A running load is stopped only while the dialog is showing, and the new URL is
			// loaded either way.
			if( isShowing() )
			{
				webView.stopLoading();
			}
			webView.loadUrl(facebookLoginURL);
		}
	}
	
	private class LoginChecker implements Runnable
	{
		private final String url;
		
		public LoginChecker(String url)
		{
			this.url = url;
		}

		public void run()
		{
			ISocialController sc = PushPluginController.instance().getSocialController();
			
			// When the redirect is not accepted the dialog is dismissed, but the state check below
			// still runs.
			if( ! sc.interpretFbLoginRedirect(url, new AndroidHttpRequestor2()) )
			{
				dismiss();
			}
			
			// Only FACEBOOK_ONLINE closes with the success toast; close is posted to the WebView
			// so it runs on the UI thread.
			if( sc.getStatus().getFacebookState() == ISocialStatus.FACEBOOK_ONLINE )
			{
				webView.post(new Runnable() {
					public void run() {
						close(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "login_successful"));
					}
				});
			}
		}
	}	
		
	/**
	 * Hex text of the expected signing certificate, compared with Signature.toCharsString of the
	 * installed package.
	 */
	public final static String FB_APP_SIGNATURE =
            "30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2";
                    
    /**
     * Static and uses the application context, so it works without a dialog instance;
     * FacebookUtils also calls it.
     */
    public static boolean facebookAppAvailable(  )
    {
        Intent intent = new Intent();
        intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");

        return validateAppSignatureForIntent(ValtevoApplication.getAppContext(), intent);
    }
    
    private static boolean validateAppSignatureForIntent(Context context, Intent intent) {
        // Check if the Facebook App exists
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);

        if (resolveInfo != null) {

            // Iterate through signatures to check if it is valid
            String packageName = resolveInfo.activityInfo.packageName;
            PackageInfo packageInfo;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

                // A single matching certificate among the package's signatures is enough to return
                // true.
                for (Signature signature : packageInfo.signatures) {
                    if (signature.toCharsString().equals(FB_APP_SIGNATURE)) {
                        return true;
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
            	// application not found
            }
        }

        // Reached when nothing resolves, the package lookup fails, or no signature matches.
        return false;
    }	
	
	protected void cancelPressed()
	{
		// The current load is stopped before the dialog is cancelled.
		webView.stopLoading();
		cancel();
	}
	
	
	/**
	 * Interprets the result of the single sign-on activity. A disabled service and errors other
	 * than access denial show dialog DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW, while access denial is only logged. With no error, the
	 * access_token extra is URL-decoded and passed to the social controller. On RESULT_CANCELED, a
	 * null data means the user cancelled.
	 */
	public static void interpretSsoResult(Activity activity, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK) {
            // "error" is read first and "error_type" only when it is absent.
            String error = data.getStringExtra("error");
            if (error == null) {
                error = data.getStringExtra("error_type");
            }
            if (error != null) {
                // Both of these error names send the user to the web view login dialog.
                if (error.equals(FacebookLoginDialog.SINGLE_SIGN_ON_DISABLED)
                        || error.equals("AndroidAuthKillSwitchException")) {
                	
                    Log.d(AndroidSettings.LOG_TAG, "[FacebookLoginDialog] Hosted auth currently disabled. Retrying dialog auth...");
                    activity.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW);
                    
                } else if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                	
                    Log.d(AndroidSettings.LOG_TAG, "[FacebookLoginDialog] Login canceled by user.");
                    
                } else {
                	
                    Log.d(AndroidSettings.LOG_TAG, "[FacebookLoginDialog] Login failed: " + error);
                    activity.showDialog(ValtevoActivity.DIALOG_ID_FACEBOOK_LOGIN_WEB_VIEW);
                    
                }
            } else {
                String token = data.getStringExtra(FacebookLoginDialog.TOKEN);
                
                // The one-argument URLDecoder.decode uses the platform default charset; for
                // example "%2F" becomes "/".
                String decodedToken = URLDecoder.decode(token);
                
                ISocialController sc = PushPluginController.instance().getSocialController();
                // The controller receives the decoded token with a new HTTP requestor.
                sc.setAccessToken(decodedToken, new AndroidHttpRequestor2());
                AqLog.d(FacebookLoginDialog.class, "Login Success!");
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Any result code other than RESULT_OK and RESULT_CANCELED is ignored.
            if (data != null) {
            	Log.d(AndroidSettings.LOG_TAG, "Login failed: " + data.getStringExtra("error"));
            } else {
                Log.d(AndroidSettings.LOG_TAG, "Login canceled by user.");
            }
        }
		
	}
}
