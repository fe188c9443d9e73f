package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.graphics.Canvas;
import android.graphics.Point;

/**
 * A default blank button for padding the pages.
 * Used e.g. to have place where the buttonpage title can be painted.
 */
public class BlankButton extends MovableButton
{

    /**
     * Returns false without drawing, so a blank slot takes up layout space but shows nothing.
     * paint() still advances its animation first.
     */
    @Override
    protected boolean doPaint( Canvas c, Point offset)
    {
        // never paint this button. It is just there for padding.
        return false;
    }

    @Override
    public void doCleanUp()
    {
        // nothing to clean up...
    }

    @Override
    public void doInvalidate()
    {
        // nothing to invalidate...
    }

    @Override
    public String getAccessibilityString()
    {
        return "";
    }


}
