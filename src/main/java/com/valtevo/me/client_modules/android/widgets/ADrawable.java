/*
 * Base drawable holding a mutable bounds rectangle; its height is bottom minus top. Subclasses
 * call invalidated() to notify an optional listener, which cleanUp() drops.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Rect;

public abstract class ADrawable implements IDrawable {
    protected Rect bounds = new Rect();

    private IInvalidationListener invalidationListener; 

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public int getHeight() {
        return bounds.bottom - bounds.top;
    }

    @Override
    public void cleanUp() {
        invalidationListener = null;
    }
 
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds.top = top;
        bounds.left = left;
        bounds.right = right;
        bounds.bottom = bottom;        
    }
    
    protected void invalidated() {
        // Reading the listener once into a local means a listener cleared between the check and
        // the call cannot cause a null dereference.
        final IInvalidationListener invalidationListenerCopy = invalidationListener;
        if(invalidationListenerCopy != null) {
            invalidationListenerCopy.invalidated();
        }
    }

    public void setInvalidatedListener(IInvalidationListener nuListener) {
        invalidationListener = nuListener;
    }
}
