package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;

public interface IDynamicListRow {

    void setTopY(int topY);

    int getTopY();

    int getBottomY();

    boolean onTouchEvent(MotionEvent ev);

    boolean onTrackballEvent(MotionEvent ev);

    boolean onKeyDown(int keyCode, KeyEvent ev);

    boolean onKeyUp(int keyCode, KeyEvent ev);

    /**
     * In the rows shown, only a dynamic query advances LoadingMoreRow's animation; HeaderListRow
     * ignores the flag.
     */
    int getHeight(boolean dynamic);

    /**
     * LoadingMoreRow returns true on every paint; HeaderListRow always returns false.
     */
    boolean paint(Canvas g, int x, int y, int width, boolean focused, boolean selected);

    /**
     * draws the "shadow" which is caused by the first row that is
     * above this one. Thus, those rows shall also always follow the
     * top one so the operation is performed in the correct order.
     */
    void drawShadow(Canvas g, int x, float yOffset, int width, Drawable shadow);

    /**
     * informs the row that it is now on the top of the list. This might
     * be used to implement a "transposition" animation, or to move out
     * of the way of the top-most element etc.
     */
    void activated();

    void setLayoutDirty();

    boolean layoutDirty();

    void layout(int newRowWidth);

    /**
     * will be called if this row is finally removed from the list.
     * It might still be repainted after that though, and thus
     * shall only clean up its internal resources when here, setting
     * all members to null and use null pointer checks lazily in paint
     * etc
     * If a painting occurs after cleanUp() a recreation can be done lazily
     */
    void cleanUp();

    void setRowClickListener(ADynamicListRow.IRowClickListener clickListener);

    void setFocused(boolean focused);

    void setContainerList(DynamicListView list);

    void postInvalidate();
    
    /**
     * accessibility service support
     */
    void populateAccessibilityEvent(AccessibilityEventWrapper event);
    
    /**
     * LoadingMoreRow reports false, since it clips to its animated height and leaves the rest
     * uncovered.
     */
    public boolean isOpaque();
}
