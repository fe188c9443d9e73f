package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.android.widgets.LoadingIcon;

/**
 * Row that fills its container list and shows an active loading icon in whatever area the canvas
 * clip allows.
 */
public class LoadingRow extends ADynamicListRow {

    // Members.
    private int      height = 100;
    private Rect     clipRect = new Rect();
    private LoadingIcon loadingIcon;




    // Methods.


    /**
     * @param containerList Container list.
     *
     */
    public LoadingRow(Context context, DynamicListView containerList) {

        // Adjust members.
        this.containerList = containerList;

        // Create the loading icon.
        reset(context);
    }

    @Override
	protected void doCleanUp() {

        // Clean up and kill the loading icon.
        if ( loadingIcon != null )
            loadingIcon.cleanUp();
        // Nulling the icon makes later paints abort and lets reset create a new one.
        loadingIcon = null;
    }

    /**
     * The height is recomputed from the container on every call: list height minus 2, so a 480
     * high list gives 478. Without a list it is 0. Any value stored by setHeight is overwritten
     * here.
     */
    @Override
	public int getHeight(boolean isForSaving) {

        //Do no try to get the height if there are no containerList.
        height = containerList == null ? 0 : containerList.getHeight() - 2 ;

        return height;
    }

    public void setHeight(int nuHeight) {
        this.height = nuHeight;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // Touches are never consumed.
        return false;
    }

    @Override
	public boolean paint(Canvas canvas, int x, int y, int width, boolean up, boolean down) {

        // Sanity check. Keep a reference so we don't
        // get problems with another thread setting this to null.
        LoadingIcon liCopy = this.loadingIcon;
        if ( liCopy == null ) {
            Log.e("Valtevo Widget", "[Loading row] Tried to paint already 'cleanUp'ed row. Aborted.");
            return false;
        }

        // Get the clip bounds.
        canvas.getClipBounds( clipRect );

        // Paint the loading icon within the current clip bounds.
        liCopy.paintYourself(canvas, clipRect);
        return true;
    }

    /**
     * This only creates an icon when none exists, so it recreates one after doCleanUp and does
     * nothing otherwise.
     */
    public void reset(Context context) {

        // Create the loading icon - if necessary.
        if ( loadingIcon == null ) {
            loadingIcon = new LoadingIcon(context);
            loadingIcon.setActive(true);
        }
    }


    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae){
        ae.addText(ResourceTranslator.getString(ValtevoApplication.getAppContext(), "loading_channels"));
    }
}
