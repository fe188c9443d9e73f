package com.valtevo.me.client_modules.android.gui_client.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.service.Logger;
import com.valtevo.me.client_modules.android.tools.Animator;
import com.valtevo.me.client_modules.android.tools.IAnimatable;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.android.widgets.MotionEventHistory;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.ILoadedPicture;
import com.valtevo.me.client_modules.shared.gui.content.IService;
import com.valtevo.me.client_modules.shared.gui.content.IServiceListener;
import com.valtevo.me.shared.constants.PBConstants;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This view shows all settings services (except hidden ones and those with
 * ignored tags). Via touch-input a user may change the settings of a service
 * and apply these afterwards.
 */
public class ServiceModeView extends View implements IAnimatable, IServiceListener {

    /**
     * The time between ticks for calls to animationStep().
     */
    public static final int ANIMATION_INTERVAL = 20;

    /**
     * The height of a single row in the List, in pixels.
     */
    private static int ROW_HEIGHT = -1;

    /**
     * The width of the visible part of the scroll bar, in pixels.
     */
    private static int SCROLL_BAR_WIDTH = -1;

    /**
     * The height of the legend on top of the grid table, in pixels.
     */
    private static int LEGEND_HEIGHT = -1;

    /**
     * Half the width of the lines of the grid table, in pixels.
     */
    private static int HALF_GRID_LINE_WIDTH = -1;

    /**
     * The number of columns in the grid table.
     */
    private static final int STEPS = 4;

    /**
     * The remaining scroll distance is divided by this value on every
     * animation step.
     */
    private static final float SCROLL_SPEED_DIVISOR = 2.0f;

    /**
     * The different states the view is in.
     */
    private enum ViewState { fling, scroll, changeService }

    /**
     * The currently active state.
     */
    private ViewState viewState = ViewState.fling;

    /**
     * The scroll bar background.
     */
    private Rect scrollBarBackRect = null;

    /**
     * The scroll bar thumb.
     */
    private Rect scrollBarThumbRect = null;

    /**
     * Paint used for scroll bar background.
     */
    private Paint scrollBarBackPaint = null;

    /**
     * Pait used for scroll bar thumb.
     */
    private Paint scrollBarThumbPaint = null;

    /**
     * The current vertical offset applied to the view.
     */
    private float currentYOffset = 0;

    /**
     * The vertical offset to animate to.
     */
    private float targetYOffset = 0;

    /**
     * The history of motion event points.
     */
    private MotionEventHistory motionEventHistory = new MotionEventHistory(15);

    /**
     * Reserved array of the legend representations.
     */
    private Bitmap[] slotLegends;

    /**
     * Reserved array of the active legend representations.
     */
    private Bitmap[] activeLegends;

    /**
     * This array holds count_legends elements and maps a column-index
     * (array-order) onto a service-state-constant (content).
     */
    private Byte[] columnToConstantMapping;

    /**
     * Index of currently active column.
     */
    private int currentlyActiveColumn = -1;

    /**
     * Reference to a touched row if any.
     */
    private ServiceRow touchedRow = null;

    /**
     * The arrows drawn around the thumb of a row.
     */
    private Bitmap arrowsBitmap;

    /**
     * The edge to fade an apearing/disappearing list content.
     */
    private Drawable fadeEdgeBottom, fadeEdgeTop;

    /**
     * The height of the above mentioned edges.
     */
    private float fadeEdgeMaxHeight;

    /**
     * The interpolator used to simulate fling-speed decay.
     */
    private Interpolators.Interpolator flingSpeedInterpolator;

    /**
     * Luxury cached paint objects to draw the content.
     */
    private Paint columnPaint, columnPaintHighlighted, rowSeparatorPaint,
            activeRowPaint, logoPaint;

    /**
     * The started touch-down point.
     */
    private PointF touchDownPoint = new PointF();

    /**
     * The y-offset when travelling (down) into a gesture.
     */
    private float downYOffset = 0;

    /**
     * The rows of all shown services.
     * This list is for drawing purposes only.
     */
    private ArrayList<ServiceRow> rows;

    /**
     * To avoid allocations in onDraw.
     */
    private Rect tmpClipBounds = new Rect();

    /**
     * To avoid allocations in onDraw.
     */
    private Rect tempRect = new Rect();

    /**
     * Are we still animating?
     */
    private boolean animating = true;

    /**
     * Is the screen currently touched?
     */
    private boolean touched = true;

    /**
     * Benutzt die Trackball-Steuerung oder die Touch-Eingabe?
     */
    private boolean inTouchMode = false;

    /**
     * Zeilenindex der aktuellen ausgewählten Trackball-Position.
     */
    private int trackBallSelectedIndex = -1;

    /**
     * Für die Trackball-Interaktion: Addiert die Bewegungen des Trackballs auf.
     */
    private float lastTrackBallX, lastTrackBallY;

    /**
     * Diese Klasse kapselt den Zustand einer einzelne Service-zeile
     * in der Service-Liste.
     */
    private class ServiceRow {

        /**
         * The cached left position of the thumb.
         */
        private int currentThumbX;

        /**
         * The cached target left position of the thumb for animations.
         */
        private int targetThumbX;

        /**
         * Is the thumb of this row currently pressed?
         */
        public boolean pressed = false;

        /**
         * The service this row displays.
         */
        private IService service;

        /**
         * The cached half width of the current icon in pixels.
         */
        private int halfIconWidth;

        /**
         * A cached picture of the service in this row.
         */
        private ILoadedPicture serviceIcon;

        /**
         * The width of one column in pixels.
         * This is initialized on the first paint call.
         */
        private int stepDelta;

        /**
         * Column of this row.
         */
        private int value = 0;

        /**
         * Cached temporary Rect to save some allocating.
         */
        private Rect tmpClipBounds = new Rect();

        /**
         * Creates a new display model for a ServiceRow in
         * row list.
         *
         * @param serviceRef
         *             the service this row represents.
         */
        public ServiceRow(IService serviceRef){

            // set the service
            service = serviceRef;

            // find the column matching the current state of the service
            for (int i = 0; i < columnToConstantMapping.length; i++ ) {

                // A state that appears in no column leaves value at 0, so such a service is shown
                // in the first column.
                if(columnToConstantMapping[i].byteValue() == service.getServiceState()) {
                    value = i;
                    break;
                }
            }

            // load the service icon
            serviceIcon = PushPluginController.instance().getPictureController().getPicture(
                    service.getIconUrl());

            halfIconWidth = ((Bitmap)serviceIcon.picture()).getWidth() / 2;
        }

        /**
         * Returns the desired state of the service to which this ServiceRow points.
         */
        public int getValue(){
            return value;
        }

        /**
         * Returns the column covered by the thumb.
         * @return column number.
         */
        private int thumbPositionToValue(){

            // stepDelta is 0 until the first paint, because getWidth() is 0 before layout.
            // Dividing by 1 instead avoids a division by zero, and the clamp below keeps the
            // result a valid column.
            int stepDeltaCopy = (stepDelta == 0) ? 1 : stepDelta;

            // determine the column the thumb in its current position
            // would cover
            int tmpValue = (currentThumbX + halfIconWidth) / stepDeltaCopy;
            if(tmpValue < 0)
                tmpValue = 0;
            else if (tmpValue >= STEPS)
                tmpValue = (STEPS - 1);

            return tmpValue;
        }

        /**
         * Given a certain animation position for the thumb, calculates the new
         * target column of the thumb and animates to it.
         */
        public void snap(){

            value = thumbPositionToValue();
            // This centres the icon in its column. Example: stepDelta 100, value 2 and
            // halfIconWidth 20 give 50 + 200 - 20 = 230.
            targetThumbX = (stepDelta / 2) + value * stepDelta - halfIconWidth;
        }

        /**
         * Was this row hit by touch.
         * @param x   x coord
         * @return    hit ?
         */
        public boolean thumbHit(float x){

            // Only the x coordinate is tested. The row itself was already chosen from y, and both
            // edges of the icon are excluded.
            return ((x > currentThumbX) && (x < (currentThumbX + 2 * halfIconWidth)));
        }

        /**
         * Used on dragging a thumb by recalculating the position of the thumb,
         * setting the desired column.
         * @param nuCenter    Center of the thumb.
         * @return The column currently to the thumb covers.
         */
        public int moveThumb(float nuCenter){

            // Setting the target together with the current position stops animationStep from
            // pulling the thumb away while it is being dragged.
            currentThumbX = (int) (nuCenter - ((float) halfIconWidth));
            targetThumbX = currentThumbX;
            value = thumbPositionToValue();

            return value;
        }

        /**
         * Animates the thumb to a certain position.
         * @param nuValue   value to animate the thumb to (@see STEPS)
         */
        public void animateTo(int nuValue){

            if(nuValue < 0) {
                nuValue = 0;
            } else if(nuValue >= STEPS) {
                nuValue = (STEPS-1);
            }

            value = nuValue;
            targetThumbX = (stepDelta / 2) + value * stepDelta - halfIconWidth;
        }

        /**
         * Animate towards target state.
         */
        private boolean animationStep(){

            boolean invalidateNecessary = false;
            if(targetThumbX != currentThumbX){

                invalidateNecessary = true;
                // Each tick halves the remaining gap, and integer division truncates toward zero.
                // A gap of 10 closes as 5, 3, 2, 1 and then 0, and negative gaps close the same
                // way.
                int delta = (int) ((targetThumbX - currentThumbX) / 2);

                if(delta == 0){ currentThumbX = targetThumbX; }
                else { currentThumbX += delta; }
            }

            return invalidateNecessary;
        }

        /**
         * Paints the ServiceRow.
         * @param c              Platform canvas which to paint (the background-shaped grid)on.
         * @param yOffset        The current position of the row.
         * @param selected       Is this the currently selected row?
         */
        public void paint(Canvas c, int yOffset, boolean selected){

            c.getClipBounds(tmpClipBounds);

            // This is recomputed on every paint, so the hit test and the centring follow the icon
            // bitmap's current width.
            halfIconWidth = ((Bitmap)serviceIcon.picture()).getWidth() / 2;
            // The column width is fixed on the first paint. Any thumb positions computed before
            // it, while stepDelta was still 0, are replaced here from the kept value.
            if(stepDelta == 0) {

                // initialize static thumb position on first call,
                // width of the grid is determined here
                stepDelta = (int) (getWidth() / (float) STEPS);
                currentThumbX = (stepDelta / 2) + value * stepDelta - halfIconWidth;
                targetThumbX = currentThumbX;
            }

            // Draw the row selection highlight, if user touches the row.
            if(pressed || selected){

                c.drawRect(new Rect(0, yOffset, c.getWidth(), ROW_HEIGHT + yOffset),
                        activeRowPaint);
            }

            // draw the segmented separation lines
            c.drawRect(tmpClipBounds.left, yOffset, tmpClipBounds.right, yOffset +
                    HALF_GRID_LINE_WIDTH, rowSeparatorPaint);

            c.drawRect(tmpClipBounds.left, yOffset + ROW_HEIGHT - HALF_GRID_LINE_WIDTH,
                    tmpClipBounds.right, yOffset + ROW_HEIGHT, rowSeparatorPaint);

            // now draw the icon of the service, which in this case is
            // at the current x position of the thumb and centered
            // vertically according to the current row height
            Bitmap serviceBitmap = (Bitmap) serviceIcon.picture();
            c.drawBitmap((serviceBitmap), currentThumbX,
                            (ROW_HEIGHT - serviceBitmap.getHeight()) / 2 + yOffset,
                    /*paints*/ null
            );

            // draw arrows
            if(pressed){

                // This centres the arrows on the icon: x = thumbX + halfIconWidth - arrowsWidth /
                // 2.
                c.drawBitmap(arrowsBitmap,
                        currentThumbX - (arrowsBitmap.getWidth()/2 - halfIconWidth),
                        (ROW_HEIGHT - arrowsBitmap.getHeight()) / 2 + yOffset,
                        /*paints*/ null
                );
            }
            else{

                // When the row is not pressed, the arrows are drawn at alpha 128 of 255, which is
                // about half opacity.
                Paint halfPaint = new Paint();
                halfPaint.setAlpha(128);

                c.drawBitmap(arrowsBitmap,
                        currentThumbX - (arrowsBitmap.getWidth()/2-halfIconWidth),
                        (ROW_HEIGHT - arrowsBitmap.getHeight()) / 2 + yOffset,
                        halfPaint
                );
            }
        }

        /**
         * Helps the gc.
         */
        public void cleanUp(){
            service = null;
            serviceIcon = null;
        }
    }

    /**
     * Konstruktor.
     * @param c the Context.
     */
    public ServiceModeView(Context c){
        super(c);

        // load the dimensions of the table
        ROW_HEIGHT = c.getResources().getDimensionPixelSize(
                ResourceTranslator.getDimensionsId("service_screen_row_height"));

        SCROLL_BAR_WIDTH = c.getResources().getDimensionPixelSize(
                ResourceTranslator.getDimensionsId("scroll_bar_width"));

        LEGEND_HEIGHT = c.getResources().getDimensionPixelSize(
                ResourceTranslator.getDimensionsId("service_screen_legend_height"));

        HALF_GRID_LINE_WIDTH = c.getResources().getDimensionPixelSize(
                ResourceTranslator.getDimensionsId("service_screen_half_grid_width"));

        // load service mode slot legends
        slotLegends = new Bitmap[4];

        int count = 0;
        slotLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_off"))).getBitmap();

        slotLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_silent"))).getBitmap();

        slotLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_vibrate"))).getBitmap();

        slotLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_ring"))).getBitmap();

        // load service mode slot legends picture
        activeLegends = new Bitmap[4];

        count = 0;
        activeLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_off_colored2"))).getBitmap();

        activeLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_silent_colored2"))).getBitmap();

        activeLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_vibrate_colored2"))).getBitmap();

        activeLegends[count++] = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_alert_ring_colored2"))).getBitmap();

        // this constance mapping represents the different service states
        // in which a service could be determined by
        columnToConstantMapping = new Byte[STEPS];

        count = 0;
        // Each entry maps a column (by array index) to a service-state constant. This order must
        // match slotLegends and activeLegends, which drawColumns indexes by the same column. These
        // entries must be filled before any ServiceRow is built, because its constructor searches
        // them.
        columnToConstantMapping[count++] = IService.SERVICE_STATE_OFF;
        columnToConstantMapping[count++] = IService.SERVICE_STATE_STEALTH;
        columnToConstantMapping[count++] = IService.SERVICE_STATE_VIBRATE;
        columnToConstantMapping[count++] = IService.SERVICE_STATE_RING;

        // this icons are the different arrows to move the center
        // icon left or right
        arrowsBitmap = ((BitmapDrawable) getResources().getDrawable(
                ResourceTranslator.getDrawableId("aq_arrows"))).getBitmap();

        // the background color is loaded from
        // the PluginColors
        int[] colors = { 0, PluginColors.background};

        // the gradient of theedges top and bottom
        fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        fadeEdgeMaxHeight = c.getResources().getDimension(
                ResourceTranslator.getDimensionsId("fadeedge_max_height"));

        // creates the paint for the scroll bar background
        scrollBarBackPaint = new Paint();
        scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
        scrollBarBackPaint.setStyle(Paint.Style.FILL);

        // creates the paint for the scroll bar thumb
        scrollBarThumbPaint = new Paint();
        scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
        scrollBarThumbPaint.setStyle(Paint.Style.FILL);

        // creates the paint for the column background
        columnPaint = new Paint();
        columnPaint.setColor(PluginColors.settings_RowBackground);
        columnPaint.setStyle(Paint.Style.FILL);

        // creates the paint for the highlighted column
        columnPaintHighlighted = new Paint();
        columnPaintHighlighted.setColor(PluginColors.settings_ColumnHighlighted);
        columnPaintHighlighted.setStyle(Paint.Style.FILL);

        // creates the paint for the active row
        activeRowPaint = new Paint();
        activeRowPaint.setColor(PluginColors.settings_ActiveRow);
        activeRowPaint.setStyle(Paint.Style.FILL);

        // creates the paint for the row separator
        rowSeparatorPaint = new Paint();
        rowSeparatorPaint.setColor(PluginColors.settings_RowSeparator);

        // creates the paint for the logo
        logoPaint = new Paint();
        logoPaint.setColor(PluginColors.settings_LogoColor);

        // fetches all services
        IService[] services = PushPluginController.instance().getServicesCopy();

        // a new row list has to be created from visible services
        rows = new ArrayList<ServiceRow>(services.length);

        // create a new row for every service which fulfills
        // the filter requirements
        for(int i = 0; i < services.length; i++) {

            if(isSettingsService(services[i])) {
                rows.add(new ServiceRow(services[i]));
            }
        }

        // The view must be focusable to receive the D-pad key events handled in onKeyDown.
        setEnabled(true);
        setFocusable(true);

        bringToFront();
    }

    /**
     * Scrolls the List to the row with the given Service ID.
     *
     * @param centerServiceID
     *          The Service ID of the row to scroll to.
     */
    public void centerTo(long centerServiceID){

        synchronized (rows){

            int rowCount = rows.size();
            for(int i = 0; i < rowCount; i++) {

                // The selection follows the loop. On a match it is that row; if nothing matches it
                // ends on the last row.
                trackBallSelectedIndex = i;
                ServiceRow nowRow = rows.get(i);

                if(nowRow.service.getID() == centerServiceID) {

                    // This puts row i at the top of the list area. The target is not clamped here,
                    // but animationStep clamps the current offset on every tick.
                    targetYOffset = -(ROW_HEIGHT * i);
                    viewState = ViewState.scroll;
                    // Returning here skips the Animator start below, so the scroll only moves on
                    // animationStep ticks.
                    return;
                }
            }
        }

        // start the animation again if no matching row was found
        if(!animating){

            Animator.instance().animateMe(this, ANIMATION_INTERVAL);
            animating = true;
        }
    }

    /**
     * Repopulates the Model (Rows).
     */
    public void rePopulate(){

        synchronized (rows){

        // clears all old rows before populating new ones
        rows.clear();

        // fetches all services
        IService[] services = PushPluginController.instance().getServicesCopy();

        // create a new row for every service which fulfills
        // the filter requirements
        for(int i = 0; i < services.length; i++) {

            if(isSettingsService(services[i])) {
                rows.add(new ServiceRow(services[i]));
            }
        }
        }
    }

    /**
     * Determines if a service is implemented by this settings screen.
     *
     * @param s
     *         the IService implementation instance to test
     * @return
     *         true, if the service should be shown; otherwise false
     */
    private boolean isSettingsService(IService s){

        // services with a tag from PluginOptions.CHANNEL_IGNORE_TAGS should not show up
        for(String tag : PluginOptions.CHANNEL_IGNORE_TAGS){

            if(s.hasTag(tag)){
                return false;
            }
        }

        return((s.getServiceType() != PBConstants.SERVICE_TYPE_REACTIVE_ONLY));
    }

    /**
     * Used to enter the TrackBall Control Mode.
     */
    private void enterTrackBallMode(){

        this.viewState = ViewState.fling;
        flingSpeedInterpolator = null;
        // Clearing touched lets animationStep release the Animator once nothing moves.
        this.touched = false;
        if(inTouchMode){

            inTouchMode = false;
            // After switching from touch, the selection becomes the row below the topmost visible
            // one. Example: offset -250 and ROW_HEIGHT 100 give 2 + 1 = row 3.
            trackBallSelectedIndex = (int) (-currentYOffset / ROW_HEIGHT) + 1;
        }
    }

    /**
     * Used to leave the TrackBall Control Mode.
     */
    private void leaveTrackBallMode(){

        if(!inTouchMode){

            inTouchMode = true;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        enterTrackBallMode();

        boolean handled = true;
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP){

            setTrackBallSelectedIndex(Math.max(trackBallSelectedIndex - 1, 0));
            keepSelectedRowOnScreen();
            invalidate();
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){

            // With no rows this yields -1, which means no selection.
            setTrackBallSelectedIndex(Math.min(
                    trackBallSelectedIndex + 1,
                    rows.size() - 1));
            keepSelectedRowOnScreen();
            invalidate();
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){

            ServiceRow row = getTrackBallSelectedRow();
            if(row != null) row.animateTo(row.getValue() - 1);

            if(!animating){

                Animator.instance().animateMe(this, ANIMATION_INTERVAL);
                animating = true;
            }
            invalidate();
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){

            ServiceRow row = getTrackBallSelectedRow();
            if(row != null) row.animateTo(row.getValue() + 1);

            if(!animating){

                Animator.instance().animateMe(this, ANIMATION_INTERVAL);
                animating = true;
            }
            invalidate();
        }
        else{ handled = false; }

        return handled;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTrackballEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event){

        // nach jeweils 0.4 aufsummierter Bewegung wird ein Schritt ausgeführt
        enterTrackBallMode();
        if(event.getAction() == MotionEvent.ACTION_MOVE){

            lastTrackBallX += event.getX();
            lastTrackBallY += event.getY();
            // Only the axis with the larger movement in this event acts. Equal magnitudes do
            // nothing, and a vertical step resets the horizontal sum but not the other way round.
            if(Math.abs(event.getY()) > Math.abs(event.getX())){

                lastTrackBallX = 0;
                if(lastTrackBallY > 0.4f){

                    // nach unten
                    lastTrackBallY = 0;
                    setTrackBallSelectedIndex(Math.min(
                            trackBallSelectedIndex + 1,
                            rows.size() - 1));
                    keepSelectedRowOnScreen();
                    invalidate();
                }
                else if(lastTrackBallY < -0.4f){

                    // nach oben
                    setTrackBallSelectedIndex(Math.max(trackBallSelectedIndex - 1, 0));
                    lastTrackBallY = 0;
                    keepSelectedRowOnScreen();
                    invalidate();
                }
            }
            else if(Math.abs(event.getX()) > Math.abs(event.getY())){

                if(lastTrackBallX > 0.4f){

                    // nach rechts
                    ServiceRow row = getTrackBallSelectedRow();
                    if(row != null) row.animateTo(row.getValue() + 1);
                    lastTrackBallX = 0;

                    if(!animating){

                        Animator.instance().animateMe(this, ANIMATION_INTERVAL);
                        animating = true;
                    }
                    invalidate();
                }
                else if(lastTrackBallX < -0.4f){

                    // nach links
                    ServiceRow row = getTrackBallSelectedRow();
                    if(row != null) row.animateTo(row.getValue() - 1);
                    lastTrackBallX = 0;

                    if(!animating){

                        Animator.instance().animateMe(this, ANIMATION_INTERVAL);
                        animating = true;
                    }
                    invalidate();
                }
            }
        }

        // Every trackball event is consumed, including those other than ACTION_MOVE.
        return true;
    }

    /**
     * Returns the row, which is currently chosen by the TrackBall ('focused')
     * or null if no trackball item is currently selected.
     *
     * @return row or null
     */
    private ServiceRow getTrackBallSelectedRow(){

        synchronized (rows){

            return !(trackBallSelectedIndex >= 0 && trackBallSelectedIndex < rows.size())
                    ? null
                    : rows.get(trackBallSelectedIndex);
        }
    }

    /**
     * Scrolls the TrackBall chosen row on the screen.
     */
    private void keepSelectedRowOnScreen(){

        synchronized (rows){

            if(trackBallSelectedIndex >= 0 && trackBallSelectedIndex < rows.size()){

                // topDistance is the row's top relative to the top of the list area. The list
                // jumps with no animation so that the row sits a third of a row inside the edge.
                // Example: ROW_HEIGHT 90, index 5 and offset -480 give a topDistance of -30, so
                // the new offset is -480 + 30 + 30 = -420.
                float topDistance = trackBallSelectedIndex * ROW_HEIGHT + currentYOffset;
                if(topDistance < 0){

                    flingSpeedInterpolator = null;
                    currentYOffset = currentYOffset - topDistance + ROW_HEIGHT / 3.0f;
                    clampCurrentOffset();
                }
                else{

                    // This is how far the row's bottom reaches past the bottom of the view, below
                    // the legend.
                    float bottomDistance =
                            (trackBallSelectedIndex + 1) * ROW_HEIGHT
                                    + currentYOffset - getHeight()
                                    + LEGEND_HEIGHT;

                    if(bottomDistance > 0){

                        flingSpeedInterpolator = null;
                        currentYOffset = currentYOffset - bottomDistance - ROW_HEIGHT / 3.0f;
                        clampCurrentOffset();
                    }
                }
            }
        }
    }

    /**
     * Sets the index of the row selected by the trackball.
     * @param nuIndex    The new index of the selected row.
     */
    private void setTrackBallSelectedIndex(int nuIndex){
        this.trackBallSelectedIndex = nuIndex;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){

        leaveTrackBallMode();
        motionEventHistory.add(event);

        if(event.getAction() == MotionEvent.ACTION_DOWN){

            // set that the screen is touched
            touched = true;
            flingSpeedInterpolator = null;
            touchDownPoint.x = event.getX();
            touchDownPoint.y = event.getY();
            downYOffset = currentYOffset;
            targetYOffset = currentYOffset;

            // determine the index of the row that the
            // user just clicked in
            int hitRow =
                    (int) Math.floor((event.getY() - LEGEND_HEIGHT - currentYOffset) / (float) ROW_HEIGHT);

            if(hitRow >= 0 && hitRow < rows.size()){

                // get the clicked row
                touchedRow = rows.get(hitRow);
                if(touchedRow.thumbHit(event.getX())){

                    // start animation again
                    if(!animating){

                        Animator.instance().animateMe(this, ANIMATION_INTERVAL);
                        animating = true;
                    }

                    // set touched in to user changing service mode
                    // comment: drawed slot on the position where the
                    // service icon was clicked
                    currentlyActiveColumn = touchedRow.getValue();
                    touchedRow.pressed = true;
                    viewState = ViewState.changeService;
                }
                else{
                    viewState = ViewState.scroll;
                }
            }
            else{
                viewState = ViewState.scroll;
            }
        }

        else if(event.getAction() == MotionEvent.ACTION_MOVE){

            // user is trying to set a new service state, if
            // the clicked position match a previously identified
            // service elemen in the grid of rows
            if(viewState == ViewState.changeService){

                if(touchedRow != null){

                    currentlyActiveColumn = touchedRow.moveThumb(event.getX());
                }
            }
            // else user is scrolling in grid, which means the applied
            // skolling has to move the viewed rows accordingly
            else{
                // Scrolling follows the finger's travel since touch-down, starting from the offset
                // saved at that moment.
                currentYOffset = (int) (downYOffset +
                        (event.getY() - touchDownPoint.y));
                clampCurrentOffset();
                targetYOffset = currentYOffset;
            }
        }

        // else user did leave screen, handle changeservice event
        // normal scrolling effects will decay on their own
        else{
            // Finger up / cancel

            // mark screen to untouched
            touched = false;

            // it was a scroll
            if(viewState != ViewState.changeService){ // We were scrolling.

                long historyTime = 0l;
                // Swipe-Umrechnungs-Formel Finaler Geschwindigkeitsdurchschnitt /
                // finale Geschwindigkeit gemäß Event-History / 20ms => scroll-per-event

                float historyDistance = 0.0f;
                // The loop keeps the time and distance of the last entry it examined. That is the
                // first entry older than 200 ms if there is one, otherwise the last entry in the
                // history.
                for(int i = 0; i < motionEventHistory.size(); i++){

                    MotionEventHistory.HistoryMotionEvent historyEvent =
                            motionEventHistory.get(i);

                    // get the time in histories and distance passed while the
                    // currently handled touch event passed
                    historyTime = event.getEventTime() - historyEvent.time;
                    historyDistance = event.getY() - historyEvent.y;

                    // break if the event is too far away
                    if(historyTime > 200) break;
                }

                // This converts the swipe into pixels per ANIMATION_INTERVAL. Example: 300 px in
                // 150 ms gives 20 / 150 * 300 = 40 px per 20 ms. If historyTime is 0 the factor is
                // infinite, which is why the check below rejects that case before the speed is
                // used.
                float factor = ANIMATION_INTERVAL / (float) historyTime;
                float flingStartSpeed = factor * historyDistance;
                // No fling starts with fewer than two samples, with no elapsed time, or at under 2
                // px per interval. The list then simply stays where the finger left it.
                if(motionEventHistory.size() < 2 || historyTime == 0
                        || Math.abs(flingStartSpeed) < 2){

                    flingSpeedInterpolator = null;
                }
                else{

                    // the user flung the list, so let the view
                    // decelerate using an interpolator
                    flingSpeedInterpolator =
                            new Interpolators.PowerInterpolator(
                                    2,
                                    flingStartSpeed,
                                    0,
                                    System.nanoTime(),
                                    System.nanoTime() + 1000000000);
                }
            }
            else if(touchedRow != null){


                touchedRow.pressed = false;
                // On release, the thumb moves to the column under its centre and settles there in
                // animationStep.
                touchedRow.snap();
            }

            // Every release resets the gesture state, so the next ACTION_DOWN starts afresh.
            motionEventHistory.clear();
            viewState = ViewState.fling;
            touchedRow = null;
            currentlyActiveColumn = -1;
        }

        invalidate();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.valtevo.me.client_modules.android.tools.IAnimatable#animationStep()
     */
    public void animationStep(){

        // The signal, that there are some rows on screen which
        // performed a partial animation this frame
        boolean invalidateNecessary = false;

        if(viewState == ViewState.scroll){

            // In scroll state, each tick moves half of the remaining distance toward
            // targetYOffset.
            float delta = (targetYOffset - currentYOffset) / SCROLL_SPEED_DIVISOR;
            float previousYOffset = currentYOffset;
            currentYOffset += delta;
            clampCurrentOffset();
            if(currentYOffset != previousYOffset) invalidateNecessary = true; // something changed!
        }

        clampCurrentOffset();
        synchronized (rows){

            // Animate the single rows
            int length = rows.size();
            for(int i = 0; i < length; i++){

                if(rows.get(i).animationStep()){

                    invalidateNecessary = true; // something changed!!
                }
            }
        }

        if(invalidateNecessary){

            postInvalidate();
        }
        else{

            // The Animator is released only when nothing changed and no finger is down. Every
            // caller that moves a thumb restarts it.
            if(!touched){

                // Nothing to do anymore. This immediately frees the Animator!
                Animator.instance().unanimateMe(this);
                animating = false;
            }
        }
    }

    /**
     * Made for cleaner code.
     * Fixes currentYOffset according to constraints (aka position bars on top
     * or bottom).
     */
    private void clampCurrentOffset(){

        // The offset stays between maximumYOffset and 0. maximumYOffset is the visible list height
        // minus the height of all rows. Example: 10 rows of 100 px, a view height of 760 and a
        // legend of 60 give 700 - 1000 = -300, so the list can scroll up by at most 300 px. When
        // the rows fit, a positive maximum pins the list to 0.
        int maximumYOffset =
                -rows.size()
                        * ROW_HEIGHT
                        + (getHeight() - LEGEND_HEIGHT);

        if(currentYOffset > 0){

            currentYOffset = 0;
        }
        else if(maximumYOffset <= 0 && currentYOffset < maximumYOffset){

            currentYOffset = maximumYOffset;
        }
        else if(maximumYOffset > 0){

            currentYOffset = 0;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas c){

        // apply the fling interpolator
        if(viewState == ViewState.fling && flingSpeedInterpolator != null){

            long nowTime = System.nanoTime();
            // Each frame adds the interpolator's current value to the offset and then clamps it,
            // so a fling stops at either end of the list.
            currentYOffset += flingSpeedInterpolator.getValue(nowTime);

            clampCurrentOffset();
            if(nowTime > flingSpeedInterpolator.getEndX()){

                flingSpeedInterpolator = null;
            }
        }

        drawColumns(c);
        drawRows(c);
        drawScrollBarAndFadingEdge(c);

        // While a fling is active, every frame requests the next one. The fling runs from redraws,
        // not from animationStep.
        if(flingSpeedInterpolator != null){

            postInvalidate();
        }
    }

    /**
     * Nested method, which draws the background grid of the view model.
     * @param c    Platform's canvas which to paint on.
     */
    private void drawColumns(Canvas c){

        float slotWidth = c.getWidth() / (float) STEPS;
        tempRect.left = HALF_GRID_LINE_WIDTH;
        // This works out to slotWidth. Each column background then spans from HALF_GRID_LINE_WIDTH
        // to slotWidth inside its slot, which leaves the grid gap on the left.
        tempRect.right = (int) (slotWidth - HALF_GRID_LINE_WIDTH + HALF_GRID_LINE_WIDTH);
        tempRect.bottom = getHeight();

        for(int i = 0; i < STEPS; i++){

            float currentLeftX = i * slotWidth;

            Bitmap toDraw;
            Paint pToUse;

            // first recheck if the user touched one of the slots
            // to change the service state
            if(i == currentlyActiveColumn){

                toDraw = activeLegends[i];
                pToUse = columnPaintHighlighted;

                // The active column's background also reaches behind the legend. Other columns
                // start below it. A currentlyActiveColumn of -1 highlights none.
                tempRect.top = 0;
            }
            else{

                toDraw = slotLegends[i];
                pToUse = columnPaint;

                tempRect.top = LEGEND_HEIGHT;
            }

            // Draw the column background.
            c.drawRect(tempRect, pToUse);

            // Draw the appropriate symbol on top of it.
            c.drawBitmap(
                    (toDraw),
                    (slotWidth - toDraw.getWidth()) / 2 + currentLeftX, 3, null);

            tempRect.left += slotWidth;
            tempRect.right += slotWidth;
        }
    }

    /**
     * Nested method which paints the rows of the table.
     * @param c    Platform's canvas which to paint on.
     */
    private void drawRows(Canvas c){

        synchronized (rows){

            // The offset starts one row above the list top, because the loop adds ROW_HEIGHT
            // before painting. Row 0 is therefore drawn at LEGEND_HEIGHT + currentYOffset.
            int tmpOffset = Math.round(LEGEND_HEIGHT + currentYOffset - ROW_HEIGHT);

            // calculate the clipping region
            c.save();
            // This clip stops rows from painting over the legend.
            c.clipRect(0, LEGEND_HEIGHT, c.getWidth(), c.getHeight());

            // draw primarily valid rows
            int length = rows.size();
            for(int i = 0; i < length; i++){

                ServiceRow currentRow = rows.get(i);
                tmpOffset += ROW_HEIGHT;

                // if the current rows bottom greater the the top and the row top
                // is less the bottom of the table
                if(tmpOffset + ROW_HEIGHT >= LEGEND_HEIGHT){

                    // Rows are laid out in order, so once one starts below the canvas every later
                    // row does too.
                    if(tmpOffset > c.getHeight()){

                        break; // we can end here. So we don't have to do unnecessary paints.
                    }

                    // The selection highlight appears only in trackball mode.
                    currentRow.paint(c, tmpOffset, (!inTouchMode && i == trackBallSelectedIndex));
                }
            }

            c.restore();
        }
    }

    /**
     * Nested method to paint the fading edge and scrollbar.
     * @param c    Platform's canvas which to paint on.
     */
    private void drawScrollBarAndFadingEdge(Canvas c){

        // get clip
        c.getClipBounds(tmpClipBounds);

        float maximumYOffset = -rows.size()
                * ROW_HEIGHT
                + (getHeight() - LEGEND_HEIGHT);

        // The fading edges and the scroll bar are drawn only when the rows overflow the view.
        if(maximumYOffset < 0){

            // paint the top scroll fader if we're above the top already
            tempRect.left = 0;
            tempRect.right = c.getWidth();
            tempRect.top = LEGEND_HEIGHT;
            // The top fade grows with scrolled distance and reaches full height after one row.
            // Example: fadeEdgeMaxHeight 30, offset -50 and ROW_HEIGHT 100 give 15 px.
            tempRect.bottom = LEGEND_HEIGHT
                    + (int)
                    (fadeEdgeMaxHeight * Math.min(1, -currentYOffset / ROW_HEIGHT));

            fadeEdgeTop.setBounds(tempRect);
            fadeEdgeTop.draw(c);

            // paint the bottom shadow if we're below the maximum bottom.
            int bottom = getHeight();
            // The bottom fade shrinks as the list nears its lowest position. The left and right
            // edges are kept from the top fade.
            tempRect.top = bottom
                    - (int)
                    (fadeEdgeMaxHeight * Math.min(1, (currentYOffset - maximumYOffset) / ROW_HEIGHT));
            tempRect.bottom = bottom;


            fadeEdgeBottom.setBounds(tempRect);
            fadeEdgeBottom.draw(c);

            // paint the scroll bar
            // paint the scroll bar's background
            if(scrollBarBackRect == null){

                scrollBarBackRect =
                        new Rect(getWidth() - SCROLL_BAR_WIDTH, 0, getWidth(), getHeight());
            }

            // draw the scrollbar
            c.drawRect(scrollBarBackRect, scrollBarBackPaint);

            // paint the scroll bar's thumb.
            // This equals height² / (height + overflow). Example: a height of 800 and an
            // overflow of 400 give 800 / 1.5 ≈ 533 px. It is recomputed on every draw.
            float thumbHeight =
                    (float) getHeight() / (((-maximumYOffset) / getHeight()) + 1);
            if(scrollBarThumbRect == null){

                scrollBarThumbRect =
                        new Rect(getWidth() - SCROLL_BAR_WIDTH + 1, 0, getWidth() - 1,
                                (int) thumbHeight);
            }

            int tmpHeight = (int) thumbHeight;
            // currentYOffset / maximumYOffset runs from 0 to 1 and moves the thumb along the free
            // track. Example: -200 / -400 * (800 - 533) ≈ 133.
            int scrollBarY = (int) (currentYOffset / maximumYOffset * (getHeight() - tmpHeight));

            scrollBarThumbRect.top = scrollBarY;
            scrollBarThumbRect.bottom = scrollBarThumbRect.top + tmpHeight;
            c.drawRect(scrollBarThumbRect, scrollBarThumbPaint);
        }
    }

    //////////////////////////////////////////   ////////////////////////////////////////////////
    /// Handle interface methods of service reciever interfaces.     ///
    /// ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Handles newly arrived services.
     * @param newService    new arriving service.
     */
    public void handleNewService(IService newService){

        // Only services without a bundle are added, and only if they pass the same filter. A
        // duplicate ID is logged and ignored.
        if((newService.getBundle() == null) && isSettingsService(newService)){

            synchronized (rows){

                for(ServiceRow row : rows){

                    if(row.service.getID() == newService.getID()){

                        Logger.log("[ServiceModeView] Weird, got an already " +
                                "known service as \"new\": " + newService.getName(),
                                "er"
                        );

                        return;
                    }
                }

                // New rows always go to the end of the list.
                rows.add(new ServiceRow(newService));
            }
        }
    }

    /**
     * Handles service was changed events. Does nothing.
     *
     * @param changedService
     *          the Service that has been changed
     */
    public void handleServiceChanged(IService changedService) {}

    /**
     * Handles service was deleted events.
     *
     * @param deletedService
     *          the Service that has been removed
     */
    public void handleServiceDeleted(IService deletedService){

        synchronized (rows){

            Iterator<ServiceRow> it = rows.iterator();
            while(it.hasNext()){

                ServiceRow nowRow = it.next();
                if(nowRow.service.getID() == deletedService.getID()){

                    // Removing through the list is possible only because the iterator is never
                    // used again after this point.
                    rows.remove(nowRow);
                    return;
                }
            }

            Logger.log("[ServiceModeView] " +
                    "Weird, got an unknown service to delete: " + deletedService.getName(),
                    "de");
        }
    }

    /**
     * Replaces one IService object with another.
     *
     * @param oldService
     *          the old IService
     * @param replacement
     *          the new IService
     */
    public void handleServiceReplaced(IService oldService, IService replacement){

        synchronized (rows){

            Iterator<ServiceRow> it = rows.iterator();
            while(it.hasNext()){

                ServiceRow nowRow = it.next();
                if(nowRow.service.getID() == oldService.getID()){

                    // Only the service reference changes. The row keeps its icon, its column and
                    // its place in the list.
                    nowRow.service = replacement;
                    return;
                }
            }

            Logger.log("[ServiceModeView] " +
                    "Weird, got a replace-call for an unknown service: " + oldService.getName(),
                    "de"
            );
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    ////Public methods
    ////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Passes the chosen state of every row to the PushPluginController.
     */
    public void applyChanges(){

        synchronized (rows){

            int length = rows.size();
            for(int i = 0; i < length; i++){

                ServiceRow currentRow = rows.get(i);
                // The column is mapped back to its state constant. The last argument is true only
                // for the final row, and an empty list makes no calls at all.
                PushPluginController.instance().setServiceState(
                        currentRow.service,
                        columnToConstantMapping[currentRow.getValue()],
                        (i == length - 1)
                );
            }
        }
    }

    /**
     * Helps the gc before closing.
     */
    public void cleanUp(){

        for (int i = 0; i < activeLegends.length; i++) {

            slotLegends[i] = null;
            activeLegends[i] = null;
        }

        // After this the legend arrays are null, so the view must not be drawn again.
        Animator.instance().unanimateMe(this);
        activeLegends = null;
        slotLegends = null;
        activeRowPaint = null;
        columnPaint = null;
        columnPaintHighlighted = null;
        fadeEdgeBottom = null;
        fadeEdgeTop = null;

        for(ServiceRow sRow : rows) {

            sRow.cleanUp();
        }

        rows.clear();
        rowSeparatorPaint = null;
        scrollBarBackPaint = null;
        arrowsBitmap = null;
        touchedRow = null;
    }
}
