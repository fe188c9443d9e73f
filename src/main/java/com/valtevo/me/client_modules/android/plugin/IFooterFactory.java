/*
 * Declares how a footer is built for an activity and how the factory takes in an extras bundle.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.os.Bundle;

public interface IFooterFactory {
    IFooter createFooter(Activity targetActivity);
    void processExtras(Bundle bundle);
}
