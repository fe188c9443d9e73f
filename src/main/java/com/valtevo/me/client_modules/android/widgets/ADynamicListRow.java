/*
 * Base for rows of a DynamicListView. It tracks the row's vertical span, turns a short, nearly
 * motionless touch into an activation that plays a click sound and calls the click listener, and
 * provides helpers for background, separator and shadow drawing. Separator paints are static, so
 * every row shares them. Subclasses supply height and painting, call super.layout to clear the
 * layout dirty flag, and release their own resources in doCleanUp.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

public abstract class ADynamicListRow implements IDynamicListRow {
    
    public static interface IRowClickListener {
        public void onClicked(IDynamicListRow row);
    }

    protected static final long ACTIVATION_AFTER_GLOW = 600;
    
    /**
     * Set by the list; postInvalidate uses it to request a repaint of this row.
     */
    protected DynamicListView containerList = null;

    protected IRowClickListener clickListener;

    protected long lastActivationTime = 0;

    protected int topY = 0;
    
    protected int bottomY = 0;

    protected float downY = 0;
    protected float downX = 0; 
    protected long touchDownTime = 0;
    protected boolean touched = false;

    protected IDrawable background = null;

    protected boolean layoutDirty = true;

    /**
     * Shared by all rows; colors are set once when the class loads.
     */
    protected static Paint separatorPaintTop = new Paint();
    protected static Paint separatorPaintBottom;
    static {
        separatorPaintTop.setAntiAlias(false);
        separatorPaintTop.setColor(PluginColors.listscreen_RowSeparatorTop);
        separatorPaintBottom = new Paint();
        separatorPaintBottom.setAntiAlias(false);
        separatorPaintBottom.setColor(PluginColors.listscreen_RowSeparatorBottom);
    }


    public ADynamicListRow() {

    }

    @Override
    public void setContainerList(DynamicListView list) {
        containerList = list;
    }

    @Override
    public abstract int getHeight(boolean recompute);

    @Override
    public abstract boolean paint(Canvas c, int xOffset, int topY, int contentWidth,
            boolean moving, boolean selected);

    @Override
    public int getTopY() {
        return topY;
    }

    @Override
    public void activated() {
        lastActivationTime = System.currentTimeMillis();
        notifyClickListener();
    }

    @Override
    public int getBottomY() {
        return bottomY;
    }

    @Override
    public void setTopY(int topY) {
        this.topY = topY;
        // bottomY uses the cached height, so setTopY must be called again after the row height
        // changes.
        bottomY = topY + getHeight(false);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void setFocused(boolean b) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        // A press start records where and when the touch began; the release then decides whether
        // it counts as a click.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            setNowTouched(true);
            downX = event.getX(); 
            downY = event.getY();
            touchDownTime = System.currentTimeMillis();
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            if(countsAsClick(event)) {
                activated();
                ret = true;
            }
            setNowTouched(false);
        }

        return ret;

    }

    /**
     * A click must move less than CLICK_TOLERANCE and last under 300 ms. Example: moving 3 px
     * across and 4 px down is a distance of 5.
     */
    protected boolean countsAsClick(MotionEvent event) {
        return 
            PointF.length(event.getX() - downX, event.getY() - downY) 
                < GuiSettings.CLICK_TOLERANCE
            &&
            System.currentTimeMillis() - touchDownTime < 300;
        
    }

    protected void setNowTouched(boolean b) {
        touched = b;
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    @Override
    public void drawShadow(Canvas c, int xOffset, float yOffset, int contentWidth, Drawable bottomShadow) {
        // The shadow strip starts at the row's bottom edge shifted by the scroll offset, is
        // SHADOW_WIDTH_DEEP tall and spans the content width.
        final int y = (int) (bottomY + yOffset);
        bottomShadow.setBounds(
                xOffset, 
                y, 
                xOffset + contentWidth, 
                y+PluginLayout.SHADOW_WIDTH_DEEP);
        bottomShadow.draw(c);
    }

    protected boolean drawBackground(Canvas canvas, int xOffset, int topY, int contentWidth, boolean selected) {
        if(background != null) {
            // The background is sized to the full canvas width and the row's cached height. The
            // method always returns false.
            background.setBounds(0, 0, canvas.getWidth(), getHeight(false));
            background.paint(canvas, xOffset, topY, false);
        }
        return false;
    }

    protected void drawSeparator(Canvas c, int xOffset, int topY, int contentWidth) {
        // Stroke widths are reset only when the layout values differ, since the paints are shared.
        if(separatorPaintTop.getStrokeWidth() != PluginLayout.LIST_SEPARATOR_HEIGHT_TOP) {
            separatorPaintTop.setStrokeWidth(PluginLayout.LIST_SEPARATOR_HEIGHT_TOP);
        }
        if(separatorPaintBottom.getStrokeWidth() != PluginLayout.LIST_SEPARATOR_HEIGHT_BOTTOM) {
            separatorPaintBottom.setStrokeWidth(PluginLayout.LIST_SEPARATOR_HEIGHT_BOTTOM);
        }

        c.drawLine(xOffset, topY, xOffset + contentWidth, topY, separatorPaintTop);
        // The bottom line sits on the row's last pixel row; a height of 50 at topY 100 puts it at
        // 149.
        final int lineY = getHeight(false) + topY - 1;
        c.drawLine(xOffset, lineY, xOffset + contentWidth, lineY, separatorPaintBottom);

    }

    @Override
    public final void cleanUp() {
        // The base references are cleared before the subclass cleanup runs; the method is final,
        // so subclasses use doCleanUp instead.
        clickListener = null;
        containerList = null;
        doCleanUp();
    }

    protected abstract void doCleanUp();

    @Override
    public void postInvalidate() {
        // A local copy keeps a concurrent cleanUp from nulling the list between the check and the
        // call.
        final DynamicListView containerListCopy = containerList;
        if(containerListCopy != null) {
            containerListCopy.invalidateMe(this);
        }
    }

    @Override
    public void setRowClickListener(IRowClickListener nuListener) {
        clickListener = nuListener;
    }

    protected void notifyClickListener() {
        // The click sound plays only when a listener is registered.
        if(clickListener != null) {
            ValtevoActivity.playClickSound();
            
            clickListener.onClicked(this);
        }
    }

    @Override
    public void populateAccessibilityEvent(AccessibilityEventWrapper ae) {

    }

    public void setBackground(IDrawable background) {
        this.background = background;
    }

    /**
     * Might be null
     * @return
     */
    public IDrawable getBackground() {
        return background;
    }

    @Override
    public void layout(int rowWidth) {
        // Subclasses do their own layout work first and then call this to clear the flag, as
        // AAnimatedRow does.
        layoutDirty = false;
    }

    @Override
    public void setLayoutDirty() {
        layoutDirty = true;
    }

    @Override
    public boolean layoutDirty() {
        return layoutDirty;
    }
}
