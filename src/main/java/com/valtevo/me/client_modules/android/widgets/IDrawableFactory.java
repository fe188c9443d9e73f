/*
 * Builds an IDrawable for a given Context.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;

public interface IDrawableFactory {
    
    public IDrawable createDrawable(Context c);

}
