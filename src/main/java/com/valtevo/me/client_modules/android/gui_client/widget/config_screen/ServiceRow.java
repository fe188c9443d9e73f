/*
 * Draws one selectable service row in a dynamic list: a radio-button bitmap, the service icon, the
 * service name and a top separator line. A tap (ACTION_UP close to the ACTION_DOWN point) on an
 * unchecked row only asks the registered listener to check it, and the row changes only when
 * setChecked is called. paint fetches the icon lazily from the shared picture controller and
 * caches it in tmpBmp. pictureChanged clears that cache and invalidates the parent list so the
 * next paint fetches the icon again. doCleanUp unregisters the picture listener and drops the
 * row's references.
 */
package com.valtevo.me.client_modules.android.gui_client.widget.config_screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.AqLog;
import com.valtevo.me.client_modules.android.tools.Utilities;
import com.valtevo.me.client_modules.android.widgets.ADynamicListRow;
import com.valtevo.me.client_modules.android.widgets.DynamicListView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.IPictureChangedListener;
import com.valtevo.me.client_modules.shared.gui.IPictureController;
import com.valtevo.me.client_modules.shared.gui.content.IService;

public class ServiceRow extends ADynamicListRow implements IPictureChangedListener {

    // Constants.
    private static final int RADIO_WIDTH =      (int)( 50 *                 GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * Sizes are scaled by GuiSettings.SIZE_MULTIPLICATOR and cut to int; with a multiplier of 1.5,
     * RADIO_WIDTH is 75 and HORIZONTAL_PADDING is 9.
     */
    private static final int HORIZONTAL_PADDING=(int)(   6 *                GuiSettings.SIZE_MULTIPLICATOR);
    private static final float NAME_TEXT_SIZE =             18 *            GuiSettings.SIZE_MULTIPLICATOR;

    /**
     * Static, so every row shares it; paint refills it at its start, and it holds that row's clip
     * only while that paint runs.
     */
    private static Rect tmpClipRect =new Rect();

    // Members.
    private Paint namePaint;
    /**
     * tmpBmp caches the icon, rescaled if needed; null means the next paint looks it up again.
     */
    private Bitmap radioButtonOn, radioButtonOff, radioButtonOnFocus, radioButtonOffFocus, tmpBmp;
    private int height =(int)(    60 *                                      GuiSettings.SIZE_MULTIPLICATOR);
    /**
     * Touch handling never sets this; only setChecked changes it.
     */
    private boolean checked = false;
    private IService service;
    private DynamicListView parentList;
    private ICheckedRequestListener checkedRequestListener = null;
    private Paint separatorPaint;
    /**
     * Holds the ACTION_DOWN position so ACTION_UP can measure how far the finger moved.
     */
    private PointF downPoint = new PointF();



    public interface ICheckedRequestListener {
        void handleCheckedRequested(ServiceRow row);
    }




    // Methods.

    public ServiceRow(Context context, Bitmap radioButtonOff, Bitmap radioButtonOffFocus,
            Bitmap radioButtonOn, Bitmap radioButtonOnFocus, IService currentService, DynamicListView parentList) {
        this.radioButtonOff = radioButtonOff;
        this.radioButtonOffFocus = radioButtonOffFocus;
        this.radioButtonOn = radioButtonOn;
        this.radioButtonOnFocus = radioButtonOnFocus;
        this.service = currentService;
        this.parentList = parentList;

        // Create paints.
        separatorPaint = new Paint();
        separatorPaint.setColor( 0xFF888888 );

        namePaint = new Paint();
        namePaint.setColor( PluginColors.listscreen_Headline );
        namePaint.setTextSize( NAME_TEXT_SIZE );
    }

    public void setCheckedRequestListener(ICheckedRequestListener listener) {
        checkedRequestListener = listener;
    }

    @Override
	protected void doCleanUp() {

        // Clean up picture.
        if ( service != null ) {
            // Unregisters this row so the picture controller no longer calls pictureChanged after
            // clean-up.
            PushPluginController.instance().getPictureController().getPicture( service.getIconUrl() ).removePictureChangedListener(this);
        }

        // Kill everything.
        service = null;
        radioButtonOff = radioButtonOn = null;
        parentList = null;
        checkedRequestListener = null;
    }

    @Override
	public int getHeight(boolean isForSaving) {
        return height;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            downPoint.x = event.getX();
            downPoint.y = event.getY();
        }

        // A local copy keeps the listener from turning null between the check and the call if the
        // row is cleaned up meanwhile.
        ICheckedRequestListener listenerCopy = checkedRequestListener;
        if ( event.getAction() == MotionEvent.ACTION_UP && !checked && listenerCopy != null ) {
            // For example, down at (10,10) and up at (13,14) gives a distance of 5, which counts
            // as a tap if it is below CLICK_TOLERANCE.
            final float distance = PointF.length( event.getX()-downPoint.x, event.getY()-downPoint.y );
            if ( distance < GuiSettings.CLICK_TOLERANCE ) {
	            listenerCopy.handleCheckedRequested( this );
	            try {
	                // The accessibility report is best effort; any exception is only logged, so
	                // the selection request above still stands.
	                AccessibilityEventWrapper ae = new AccessibilityEventWrapper(AccessibilityEventWrapper.TYPE_SELECTED, "ADynamicListRow");
	                ae.addText("selected "+service.getName());
	                AccessibilityGateway.reportAccessibilityEvent(ae, containerList.getHost().getContext());
	            } catch (Exception e) {
	                AqLog.w(this,"Exception when filling/ firing accessibility event: "+e );
	            }
            }
        }

        // Always returns false, so the event is never marked as consumed here.
        return false;
    }

    /**
     * @see com.valtevo.me.client_modules.android.widgets.ADynamicListRow#paint(android.graphics.Canvas, int, int, int, boolean, boolean)
     */
    @Override
	public boolean paint(Canvas canvas, int x, int y, int width, boolean up, boolean down) {

        // Set when the icon is not available yet.
        boolean needsLoadingRetry = false;

        // Get the clip bounds.
        canvas.getClipBounds( tmpClipRect );

        // Highlighted when selected or recently activated.
        boolean highlighted = down | System.currentTimeMillis() - lastActivationTime < 600L;
        // The row is highlighted while it is pressed (down) or for 600 ms after
        // lastActivationTime.
        if ( highlighted ) {
            canvas.drawColor( PluginColors.listscreen_SelectRowBackground );
        }

        if ( checked ) {
            // Checked rows get a translucent green overlay on top of any highlight colour.
            canvas.drawColor(0x7810FF00);
        }

        Bitmap radioButton = null;

        // Paint selection information.
        if ( checked ) {

            // Paint on-button.
            if ( highlighted )
                radioButton = radioButtonOnFocus;
            else
                radioButton = radioButtonOn;
        } else {
            // Focus variants of the radio button are used whenever the row is highlighted.
            if ( highlighted )
                radioButton = radioButtonOffFocus;
            else
                radioButton = radioButtonOff;
        }



        // Centres the radio button in its column; a 40 px bitmap with RADIO_WIDTH 50 and height 60
        // lands at x+5 and, if 40 px tall, at y+10.
        canvas.drawBitmap( radioButton, x + ((RADIO_WIDTH-radioButton.getWidth())/2), y + ((height-radioButton.getHeight())/2), null );

        // Paint the picture.
        Bitmap bmpCopy = tmpBmp;
        if ( bmpCopy == null ) {
            IPictureController picControl = PushPluginController.instance().getPictureController();
            ILoadedPicture pic = picControl.getPicture( service.getIconUrl() );
            // If the picture or its bitmap is missing, tmpBmp stays null and paint flags a retry.
            if ( pic != null ) {
                bmpCopy = (Bitmap) pic.picture();
                if ( bmpCopy != null ) {

                    // Rescale the picture to the expected size - if necessary.
                    if ( Math.abs(bmpCopy.getWidth() - PluginLayout.SERVICE_LOGO_WIDTH) > 5 ||
                         Math.abs(bmpCopy.getHeight() - PluginLayout.SERVICE_LOGO_HEIGHT) > 5 ) {
                        // Rescales only when width or height is more than 5 px off the logo size,
                        // keeping the aspect ratio.
                        bmpCopy = Utilities.getRescaledBitampWithSameAspectRatio(
                                bmpCopy, PluginLayout.SERVICE_LOGO_WIDTH, PluginLayout.SERVICE_LOGO_HEIGHT);
                    }

                    // Get notified once loading has finished.
                    if ( ! pic.hasFinishedLoading() )
                        pic.addPictureChangedListener( this );

                    // Set!
                    this.tmpBmp = bmpCopy;
                }
            }
        }

        // Paint icon if we have a copy at hand (otherwise mark
        // yourself as needing a loading retry).
        if ( bmpCopy != null ) {
            // The icon starts after the radio column plus one padding and is centred vertically.
            canvas.drawBitmap(bmpCopy, x+RADIO_WIDTH+HORIZONTAL_PADDING,
                    y +((height-bmpCopy.getHeight())/ 2), null);
        } else {
            // The true return value reports that the icon could not be drawn yet.
            needsLoadingRetry = true;
        }

        // Draw the name.
        namePaint.setAntiAlias( true );
        float desc = namePaint.descent();
        float asc = namePaint.ascent();
        // ascent is negative, so desc - asc is the full text height.
        float txtHeight = desc - asc;

        // Centres the text; for height 60, ascent -14 and descent 4, txtHeight is 18 and the
        // baseline is y + 21 + 14 = y + 35.
        canvas.drawText(
                service.getName(),  x + RADIO_WIDTH + HORIZONTAL_PADDING*2 + PluginLayout.SERVICE_LOGO_WIDTH,  y + (height - txtHeight)/2 - asc , namePaint);

        // The separator runs along the row's top edge, from the clip's left plus x to the clip's
        // right.
        canvas.drawLine(tmpClipRect.left+x, y, tmpClipRect.right, y, separatorPaint);

        return needsLoadingRetry;
    }

    /**
     * Called by the picture controller once a picture this row registered for has finished
     * loading.
     */
    @Override
    public void pictureChanged(ILoadedPicture changedPicture) {

        // Loading of this image just completed.
        // Setting the 'tmpBmp' to null and calling
        // repaint ensures the row is repainted
        // with the new image.
        this.tmpBmp = null;

        // Do the repaint of the parent list.
        parentList.postInvalidate();
    }

    /**
     * Does not repaint; callers must invalidate the list to show the change.
     */
    public void setChecked(boolean nuChecked) {
        this.checked = nuChecked;
    }

    /**
     * @return Service shown by this row.
     */
    public IService getService() { return this.service; }
    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae){
        // Uses the service name; after doCleanUp the service is null, so this needs a live row.
        ae.addText(service.getName());
    }
}
