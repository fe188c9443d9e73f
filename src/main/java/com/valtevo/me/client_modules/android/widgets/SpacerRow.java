/*
 * Reserves a fixed height, given at construction, in a dynamic list while drawing nothing; it
 * reports itself as not opaque and ignores the recompute flag.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

public class SpacerRow extends ADynamicListRow {

    private final int height;

    public SpacerRow(int height) {
        this.height = height;
    }

    @Override
    public int getHeight(boolean recompute) {
        return this.height;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int topY, int contentWidth, boolean moving, boolean selected) {
        return false;
    }

    @Override
    protected void doCleanUp() {

    }
}
