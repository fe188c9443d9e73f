/*
 * Abstract base holding the per-marker state the overlay reads and writes each frame: the
 * coordinate, the selected and painted flags, the channel index, the carousel color and the last
 * screen point the marker was drawn at. Subclasses supply the drawing. The overlay sets the flags
 * and the paint point while drawing, then uses them for hit testing.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Point;

import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.trax.shared.shape.Coord;

public abstract class AMapMarker implements IMapMarker {
	
	protected Coord coord;
	protected boolean selected;
	protected Interpolators.Interpolator sizeInterpolator;
	public Point lastPaintPoint = new Point();
	protected boolean currentlyPainted = false;
	protected int carouselColor;
	
	protected int channelIndex;

    @Override
    public void setLastPaintPoint(Point nuPoint) {
        lastPaintPoint.x = nuPoint.x;
        lastPaintPoint.y = nuPoint.y;
    }
    
    @Override
    public void cleanUp() {}
    
    @Override
    public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}
    @Override
	public int getChannelIndex() {
		return channelIndex;
	}
    
    @Override
	public void setCurrentlyPainted(boolean currentlyPainted) {
		this.currentlyPainted = currentlyPainted;
	}
    
    @Override
	public boolean isCurrentlyPainted() {
		return currentlyPainted;
	}
    
    @Override
	public Coord getCoord() {
		return coord;
	}
    
    @Override
	public Point getLastPaintPoint() {
		return lastPaintPoint;
	}
    
    @Override
	public void setSelected(boolean b) {
		selected = b;
	}
    
    @Override
	public boolean isSelected() {
		return selected;
	}
	@Override
	public int getCarouselColor() {
		return carouselColor;
	}
	@Override
	public void setCarouselColor(int color) {
		carouselColor = color;
	}
	
	@Override
	public float getSquaredTapDistance(float pixelX, float pixelY) {
		float dx = getLastPaintPoint().x - pixelX;
		float dy = getLastPaintPoint().y - pixelY;
		return dx * dx + dy * dy;
	}
}
