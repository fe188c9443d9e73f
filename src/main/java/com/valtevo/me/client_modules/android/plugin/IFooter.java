/*
 * Declares a footer: its view plus cleanup, pause and resume hooks.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.view.View;

public interface IFooter {
    View getView();
    void cleanUp();
    void onPause();
    void onResume();
}
