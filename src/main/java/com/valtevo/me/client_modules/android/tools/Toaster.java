/*
 * Displays a toast of the given message when run, long or short according to the flag; as a
 * Runnable, the caller can hand the display to a thread of its choosing.
 */
package com.valtevo.me.client_modules.android.tools;

import android.app.Activity;
import android.widget.Toast;

public class Toaster implements Runnable {

    private final Activity activity;
    private final String message;
    private final boolean longToast;

    public Toaster(Activity activity, String message, boolean longToast) {
        this.activity = activity;
        this.message = message;
        this.longToast = longToast;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

}
