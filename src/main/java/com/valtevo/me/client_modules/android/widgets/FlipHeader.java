/*
 * Lays out the headers of a FlipView's pages as a horizontal track of equal-width cells, paints
 * them between two filler drawables, and turns taps on the track into page flips. The header list
 * and track height are rebuilt lazily from flipView.getPages whenever pagesChanged, setHeight or
 * setHeaderWidth has set the dirty flag; getHeight and paint trigger the rebuild.
 * computeHeaderOffset positions the track both for painting and for tap hit-testing. After cleanUp
 * the view reference is null, so paint does nothing and the header list is no longer rebuilt.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;

public class FlipHeader {

    private FlipView flipView;
    private PointF downPoint;
    /**
     * Requested height; the effective height is the larger of this and every header's own height.
     */
    private int setHeight;
    private int headerWidth;
    private ArrayList<AHeaderDrawable> headers;
    private boolean dirty;
    /**
     * -1 until the first rebuild.
     */
    private int height;

    //fill the header track to the left and right of all page headers
    private ADrawable leftEnd;
    private ADrawable rightEnd;

    public FlipHeader(FlipView flipView) {
        downPoint = new PointF();
        setHeight = 10;
        headerWidth = 1;
        headers = new ArrayList<AHeaderDrawable>();
        height = -1;
        dirty = true;
        this.flipView = flipView;

        leftEnd = PluginLayout.pageHeaderFactory.getHeaderFillerLeft(flipView.getContext());
        rightEnd = PluginLayout.pageHeaderFactory.getHeaderFillerRight(flipView.getContext());
    }

    public void pagesChanged() {
        this.dirty = true;
    }

    public void cleanUp() {
        flipView = null;

        if (leftEnd != null) {
            leftEnd.cleanUp();
        }
        leftEnd = null;
        if (rightEnd != null) {
            rightEnd.cleanUp();
        }
        rightEnd = null;
        headers.clear();
    }

    public int getHeight() {
        recreateContent();
        return height;
    }

    public void setHeight(int nuHeight) {
        setHeight = nuHeight;
        dirty = true;
    }

    public void setHeaderWidth(int headerWidth) {
        this.headerWidth = headerWidth;
        dirty = true;
    }

    private void recreateContent() {
        if (dirty) {

            // Without a view there are no pages, so the dirty flag stays set and the old height is
            // returned.
            if (flipView == null) {
                return;
            }
            headers.clear();
            height = setHeight;
            ArrayList<FlipView.IFlipPage> pages = flipView.getPages();

            for (int i = 0; i < pages.size(); i++) {
                FlipView.IFlipPage currentPage = pages.get(i);
                AHeaderDrawable nowHeader = currentPage.getHeader();
                nowHeader.setBounds(0, 0, headerWidth, setHeight);

                headers.add(nowHeader);

                height = Math.max(height, nowHeader.getHeight());
            }
            dirty = false;
        }
    }

    public void handleMotionEvent(MotionEvent me) {

        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = me.getX();
            downPoint.y = me.getY();
        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            // A tap counts only if the finger moved less than CLICK_TOLERANCE between down and up;
            // longer moves are ignored here.
            if (PointF.length(downPoint.x - me.getX(), downPoint.y - me.getY()) < GuiSettings.CLICK_TOLERANCE) {
                //not dragged
                final float headerOffset = computeHeaderOffset(flipView.getCurrentXOffset());
                // Example: track offset 40, header width 100 and a tap at x 250 give 2.1,
                // truncated to index 2. Because truncation goes toward zero, taps up to one width
                // left of the track also give 0.
                int clickedHeader = (int) ((me.getX() - headerOffset) / headerWidth);
                ValtevoActivity.playClickSound();
                flipView.flipToPageIndex(clickedHeader);
            }
        }

    }

    /**
     * computes the offset at which the headers are painted
     */
    private float computeHeaderOffset(float pageXOffset) {
        int pageWidth = flipView.getPageWidth();

        int headers_size = headers.size();

        float headerOffset = 0;
        float pageMaxWidth = (headers_size - 1) * pageWidth;
        if (headers_size > 1) {

            float headerMaxWidth = headerWidth * headers_size;
            if (headerMaxWidth < flipView.getWidth()) {
                //center all the headers
                headerOffset = (flipView.getWidth() - headerMaxWidth) / 2;
            } else {
                headerOffset = (pageXOffset / pageMaxWidth * (headerMaxWidth - pageWidth));
            }
        } else {
            //center the header
            headerOffset = (pageWidth - headerWidth) / 2;
        }

        return headerOffset;
    }

    public void paint(Canvas c, float pageXOffset) {

        if (flipView == null) {
            return;
        }

        recreateContent();

        int headers_size = headers.size();

        //draw header track ends
        float headerXOffset = computeHeaderOffset(pageXOffset);

        //header track on the left
        int currentOffset = (int) headerXOffset;
        // The left filler covers only the gap between the view's left edge and the first header.
        if (currentOffset > 0) {
            leftEnd.setBounds(0, 0, currentOffset, setHeight);
            leftEnd.paint(c, 0, 0, false);
        }

        int pageWidth = flipView.getPageWidth();
        for (int i = 0; i < headers_size; i++) {
            // Headers starting past the page's right edge are not visible, so the loop stops
            // there.
            if (currentOffset > pageWidth) {
                break;
            }

            //interpolate header
            float percentage = 1 - Math.max(0, (2 * Math.abs(pageXOffset / pageWidth)));

            // clamp in case the current page is not centered on a page;
            // may happen when dragging between pages
            percentage = Utilities.clamp(percentage, 0, 1);

            // first and last header stay fully opaque when scrolled beyond the ends
            if (i == 0 && pageXOffset > 0) {
                percentage = 1;
            }

            if (i == headers_size - 1 && pageXOffset < 0) {
                percentage = 1;
            }

            int nextOffset = currentOffset + headerWidth;
            if (nextOffset > 0) {
                //paint only headers which are in view
                headers.get(i).paint(c, currentOffset, 0, percentage);
            }

            currentOffset = nextOffset;
            pageXOffset += pageWidth;

        }

        //header track on the right
        if (currentOffset < pageWidth) {
            rightEnd.setBounds(currentOffset, 0, c.getWidth(), setHeight);
            rightEnd.paint(c, 0, 0, false);
        }

    }

    /**
     * The boolean paint is final and does nothing, so subclasses implement only the float variant.
     * FlipHeader passes it the 0 to 1 value computed in paint, which is 1 for the centered page.
     */
    public abstract static class AHeaderDrawable extends ADrawable {
        @Override
        public final boolean paint(Canvas c, int xOffset, int yOffset, boolean hifiIgnored) {
            return false;
        }

        public abstract boolean paint(Canvas c, int xOffset, int yOffset, float transparency);
    }

}
