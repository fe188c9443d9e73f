package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.valtevo.trax.shared.shape.Coord;

/**
 * This interface marks all classes which wish to be displayed by map-overlays
 */
public interface IMapMarker {

    /**
     * this method is called when this marker is deleted from the list of all markers of the
     * current {@link AMultiMarkerOverlay}. This can happen if the data of the overlay are refreshed.
     */
    void cleanUp();

    /**
     * this method is called by the map overlay to paint the current event with a circle
     * located at <code>coordPixels</code>
     *
     * @param canvas
     * @param coordPixels
     */
    boolean drawYourself(Canvas canvas, Point coordPixels);

    /**
     * returns the squared distance between this marker and the given point (<code>x</code>/<code>y</code>) in screen
     * coordinates. <br>
     * NOTE: the lower distance, the bigger is the probability, that the event was hit
     *
     * @param x
     */
    float getSquaredTapDistance(float x, float y);

    /**
     * true iff this event is currently selected
     *
     * @return
     */
    boolean isSelected();

    /**
     * set this push-event selected or not
     *
     * @param selected
     */
    void setSelected(boolean selected);

    /**
     * setter: markerColor
     *
     * @param color
     */
    void setCarouselColor(int color);

    /**
     * getter: markerColor
     */
    int getCarouselColor();

    /**
     * set the channelIndex of this event
     *
     * @param i
     */
    void setChannelIndex(int i);

    /**
     * getter: channel index
     *
     * @return
     */
    int getChannelIndex();

    /**
     * sets whether this event was painted since the last request
     *
     * @param currentlyPainted
     */
    void setCurrentlyPainted(boolean currentlyPainted);

    /**
     * was (somewhere) painted since the last reset
     *
     * @return
     */
    boolean isCurrentlyPainted();

    /**
     * @return the map coordinate belonging to this marker or <code>null</code>, if no such
     * coordinate is available
     */
    Coord getCoord();

    /**
     * sets the position of the last paintation of this event
     *
     * @param nuPoint
     */
    void setLastPaintPoint(Point nuPoint);

    /**
     * gets the position of the last paintation of this event
     *
     * @return
     */
    Point getLastPaintPoint();

    /**
     * Draws this marker on the rim of the given screen, centered around the pixel position
     * given by <code>helpPoint</code>.
     *
     * @param canvas
     * @param helpPoint
     */
    void drawOnRim(Canvas canvas, Point helpPoint);

    /**
     * @param xPixels
     * @param yPixels
     * @param portArea
     * @return <code>true</code>, if this marker is painted within the given coordinates in screen coordinates,
     * <code>false</code> otherwise
     */
    boolean isPaintedIn(int xPixels, int yPixels, Rect portArea);

    /**
     * Determine the rectangular size of the clickable area of this marker.
     * This is used to determine whether a position has been clicked.
     *
     * @return The size of the clickable area.
     */
    float getRimClickRectSize();
}
