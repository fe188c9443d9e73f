/*
 * Contract for a pooled legend row: the frame index it shows, its age in paint counts, drawing at
 * a horizontal offset, and cleanup.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.graphics.Canvas;

public interface ILegendFrame {
    void draw(Canvas c, int xOffset, boolean moving, int paintFrame);
    public void setIndex(int i);
    public int getIndex();
    public int getAge(int paintFrame);
    void cleanUp();
}
