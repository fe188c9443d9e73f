/*
 * Supplies the social location screen background by looking up the aq_background_tile drawable and
 * wrapping its bitmap in a TiledGradientDrawable.
 */
package com.valtevo.me.client_modules.android.social_location;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.IDrawable;
import com.valtevo.me.client_modules.android.widgets.IDrawableFactory;
import com.valtevo.me.client_modules.android.widgets.TiledGradientDrawable;

public class SocialLocationBackgroundFactory implements IDrawableFactory {

    public SocialLocationBackgroundFactory() {}

    public IDrawable createDrawable(Context c) {
        // The cast needs the resource to be a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        return new TiledGradientDrawable(
                ((BitmapDrawable) ResourceTranslator.getDrawable(c, "aq_background_tile")).getBitmap());

    }

}
