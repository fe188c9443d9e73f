package com.valtevo.me.client_modules.android.widgets;

/**
 * IDrawable.cleanUp refers to this listener.
 */
public interface IInvalidationListener {
    
    /**
     * called when the given Drawable should be discarded
     */
    public void invalidated();

}
