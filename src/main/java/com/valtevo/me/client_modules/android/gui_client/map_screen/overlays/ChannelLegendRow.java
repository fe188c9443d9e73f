/*
 * A legend row that draws one push event through a CompactEventRenderer inside the bounds the
 * legend frame gives it, and passes the renderer's invalidation requests on to the containing
 * legend. ChannelMapLegend fills rows through setMapEvent when it resets them.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.valtevo.me.client_modules.android.gui_client.content_block_renderer.CompactEventRenderer;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicMapLegend;
import com.valtevo.me.client_modules.android.gui_client.map_screen.AMapLegendFrame;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;

public class ChannelLegendRow extends AMapLegendFrame implements IInvalidationListener {

    private static Paint separatorPaintRight;
    private static Paint separatorPaintLeft;
    private CompactEventRenderer eventRenderer;

    public ChannelLegendRow(ABasicMapLegend container, Context c) {
        super(container, c);
        // The separator paints are static, created by the first row built and shared by all later
        // rows.
        if (separatorPaintLeft == null) {
            separatorPaintLeft = new Paint();
            separatorPaintLeft.setAntiAlias(false);
            separatorPaintLeft.setStrokeWidth(PluginLayout.LIST_SEPARATOR_HEIGHT_TOP);
            separatorPaintLeft.setColor(PluginColors.listscreen_RowSeparatorTop);

            separatorPaintRight = new Paint(separatorPaintLeft);
            separatorPaintRight.setColor(PluginColors.listscreen_RowSeparatorBottom);
        }

        eventRenderer = new CompactEventRenderer(c);
        eventRenderer.setInvalidateListener(this);
    }

    @Override
    protected void drawContent(Canvas c, int left, int top, int right, int bottom, boolean moving) {
        // Width and height come from the bounds, so left 20 and right 300 give a width of 280.
        eventRenderer.draw(c, left, top, right - left, bottom - top, moving, false);

    }

    public void setMapEvent(ChannelOverlay.MapPushEvent nuEvent, int index) {
        // A null event leaves the renderer showing whatever event it had before.
        if (nuEvent != null)
            eventRenderer.setEvent(nuEvent.getPushEvent());
    }

    @Override
    public void cleanUp() {
        // eventRenderer is null after this, so the row must not be drawn again.
        eventRenderer.cleanUp();
        eventRenderer = null;
    }

    @Override
    public void invalidated() {
        // The renderer calls back here through the listener registered in the constructor, and the
        // whole legend container repaints.
        frameContainer.postInvalidate();
    }

}
