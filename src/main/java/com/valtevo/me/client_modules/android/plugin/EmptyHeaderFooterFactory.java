/*
 * Implements both the header and footer factory interfaces with no-op behaviour: neither create
 * method builds anything, and extras are ignored.
 */
package com.valtevo.me.client_modules.android.plugin;

import android.app.Activity;
import android.os.Bundle;

public class EmptyHeaderFooterFactory implements IHeaderFactory, IFooterFactory {

    public IFooter createFooter(Activity targetActivity) {
        return null;
    }

    public IHeader createHeader(Activity targetActivity) {
        return null;
    }

    public void processExtras(Bundle bundle) {
    }

}
