/*
 * Declares hooks that receive an activity at points in its lifecycle, plus two that return
 * results: a dialog built for an integer id, and a boolean answer for a key event.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;

public interface IPluginActivityCallbackReceiver {
    void handleActivityCreated(Activity activity);
    void handleFinished(Activity activity);
    void handleActivityResumed(Activity activity);
    void handleActivityPaused(Activity activity);
    void handleActivityStopped(Activity activity);
    void handleActivityDestroyed(Activity activity);
    Dialog handleOnCreateDialog(Activity activity, int id);
    boolean handlePostOnKeyDown (Activity activity, int keyCode, KeyEvent event);
    
}
