/*
 * Builds the flip-header parts in the social location style. Each page tab is a
 * SocialLocationPageHeader titled with the page name, and each filler request returns a new
 * SocialLocationPageHeaderFiller.
 */
package com.valtevo.me.client_modules.android.social_location.header;

import android.content.Context;

import com.valtevo.me.client_modules.android.plugin.IPageHeaderFactory;
import com.valtevo.me.client_modules.android.widgets.ADrawable;
import com.valtevo.me.client_modules.android.widgets.FlipHeader;

public class SocialLocationPageHeaderFactory implements IPageHeaderFactory {

    public FlipHeader.AHeaderDrawable createHeader(Context c, String pageName) {
        return new SocialLocationPageHeader(c, pageName);
    }

    public ADrawable getHeaderFillerLeft(Context c) {
        return new SocialLocationPageHeaderFiller(c);
    }

    public ADrawable getHeaderFillerRight(Context c) {
        return new SocialLocationPageHeaderFiller(c);
    }
}
