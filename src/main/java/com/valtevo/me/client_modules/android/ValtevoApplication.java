package com.valtevo.me.client_modules.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.valtevo.me.client_modules.android.gui_client.widget.WidgetControlService;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;

/**
 * Overridden Application to hold a reference to the Context. Also the starting point of the Client if started by
 * Android.
 */
public class ValtevoApplication extends android.app.Application {

    /** Static 'global' (application is never instantiated more than once) context */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so getAppContext() is non-null once onCreate has run;
        // FavoritesController.init() and shutdown() read it from here.
        appContext = this.getApplicationContext();

        // The user agent reads BRAND_NAME_VERSION_BUILD_NUMBER_GUI, joined by underscores. It is
        // set before the widget service is started.
        AndroidHttpRequestor2.userAgentString = (DefaultOptions.BRAND_NAME + "_" + DefaultOptions.VERSION) + "_" + DefaultOptions.BUILD_NUMBER_GUI;

        AqLog.i(this, "Using Facebook App Id Distinguisher: " + DefaultOptions.APP_ID_DISTINGUISHER);


        startWidgetControlService();
    }

    /*********************************************************************************************
     * Public Methods - Getter
     */

    public static Context getAppContext() {
        return appContext;
    }

    /*********************************************************************************************
     * Internal Stuff
     */

    private void startWidgetControlService(){
        Context context = this.getApplicationContext();
        Intent intent = new Intent(context, WidgetControlService.class);
        // startService returns null when no matching service exists, and the log line reports that
        // as "failed".
        ComponentName componentName = context.startService(intent);
        AqLog.i(this, "Starting WidgetControlService: " + (null != componentName ? "successful" : "failed"));
    }
}
