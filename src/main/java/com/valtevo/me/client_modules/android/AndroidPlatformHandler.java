/*
 * Supplies the client with Android screen, network and device identity details. The constructor
 * measures the display once and keeps an application context and the connectivity service for
 * later calls. The cell-radio getters return fixed zero, false or null values, so callers see no
 * radio data. getDeviceIdentification combines the stored screen figures and the build's device
 * name into one string.
 */
package com.valtevo.me.client_modules.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.client.IPlatformHandler;

import java.net.URLEncoder;

public class AndroidPlatformHandler implements IPlatformHandler {

	private ConnectivityManager connectivityManager;

    private int screenDPI;
    private int screenWidth;
    private int screenHeight;
    private Context applicationContext;

    public AndroidPlatformHandler(Context context) {
    	// TODO: move to init...!!!
        WindowManager surfaceManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        surfaceManager.getDefaultDisplay().getMetrics(displayMetrics);
        // Only the horizontal density is kept, truncated to an int, so 320.6 becomes 320.
        screenDPI = (int)displayMetrics.xdpi;
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Stores the size in portrait form so it does not depend on rotation: a 1920x1080
        // landscape reading is kept as width 1080 and height 1920.
        if(screenWidth > screenHeight) {
            // save as width smaller as height
            int tmp = screenWidth;
            screenWidth = screenHeight;
            screenHeight = tmp;
        }


        // The application context is kept instead of the caller's, so this handler does not hold
        // on to a shorter-lived context such as an Activity.
        applicationContext = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /*********************************************************************************************
     * Radio Stuff
     *
     * currently unused.
     */
    @Override
    public int getBID() {
        return 0;
    }
    @Override
    public int getCID() {
        return 0;
    }
    @Override
    public int getLAC() {
        return 0;
    }
    @Override
    public int getNID() {
        return 0;
    }
    @Override
    public byte getNetworkType() {
        return 0;
    }
    @Override
    public int getRSS() {
        return 0;
    }
    @Override
    public int getSID() {
        return 0;
    }
    @Override
    public boolean isRSSInfoAvailable() {
        return false;
    }
    @Override
    public boolean isRadioInfoAvailable() {
        return false;
    }
    @Override
    public String getIMEI() {
        return null;
    }
    @Override
    public int getMCC() {
        return 0;
    }
    @Override
    public int getMNC() {
        return 0;
    }
    @Override
    public boolean isIMEIInfoAvailable() {
        return false;
    }
    @Override
    public boolean isMCCInfoAvailable() {
        return false;
    }
    @Override
    public boolean isMNCInfoAvailable() {
        return false;
    }
    @Override
    public void stop() {
    }

    /*********************************************************************************************
     * TraX specifics
     */

    @Override
    public String getDeviceIdentification() {

    	// With DPI 320 and a 1080x1920 screen this starts "1_Android2_(320.1080.1920)", followed
    	// directly by the URL-encoded build device name and then the tracking tag, with no
    	// separator before the device name.
    	String ret = "1" +
                "_Android2" +
                "_(" + screenDPI + "."
                + screenWidth + "."
                + screenHeight + ")"
    			+ URLEncoder.encode(android.os.Build.DEVICE) + DefaultOptions.TRACKING_TAG;
        System.out.println("[AndroidPlatformHandler] DEVICE IDENTIFICATION: "+ret);
    	return ret;
    }

	@Override
	public boolean isMobileNetworkAccessAvailable() {
		// Checks whichever network is currently active, of any type; a null result means no
		// network is active, so the method returns false.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
	}

    @Override
    public String getPlatformIdentification() {
        return "android";
    }
}
