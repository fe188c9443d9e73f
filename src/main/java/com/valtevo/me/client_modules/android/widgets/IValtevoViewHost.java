/*
 * Runs work on the UI thread, requests repaints and supplies a Context.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

public interface IValtevoViewHost {

    public void runInUiThread(Runnable r);

    public void postInvalidate();

    public Context getContext();

}
