package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface IDrawable {
    
    /**
     * Offsets x and y are added to the drawable's own bounds by the implementation shown.
     */
    public boolean paint(Canvas g, int x, int y, boolean selected);
    
    public void setBounds(int left, int top, int right, int bottom);
    
    public Rect getBounds();
    
    /**
     * will be called if the Drawable is no longer of use.
     * You don't have to intervene any further.
     * @see IInvalidationListener
     */
    public void cleanUp();
    
    /**
     * @return the visible height of the IDrawable, for layouting purposes
     */
    public int getHeight();

}
