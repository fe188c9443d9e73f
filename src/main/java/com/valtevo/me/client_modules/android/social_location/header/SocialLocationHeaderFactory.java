/*
 * Creates a new SocialLocationHeader for each activity, using that activity as the inflation
 * context; launch extras are ignored.
 */
package com.valtevo.me.client_modules.android.social_location.header;

import android.app.Activity;
import android.os.Bundle;

import com.valtevo.me.client_modules.android.plugin.IHeader;
import com.valtevo.me.client_modules.android.plugin.IHeaderFactory;

public class SocialLocationHeaderFactory implements IHeaderFactory {

    public IHeader createHeader(Activity activity) {
        return new SocialLocationHeader(activity);
    }

    public void processExtras(Bundle ex) {}

}
