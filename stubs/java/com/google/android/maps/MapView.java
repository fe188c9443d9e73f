/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): no tiles are fetched. The
 * view paints a plain background in the map mode's colour and then its overlays, and converts
 * between positions and pixels from its centre and scale (microdegrees per pixel, the same on both
 * axes), so overlays, taps and picks land where they should. A drag pans the map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts positions to pixels linearly in microdegrees, unlike the real Maps v1 view, which uses
 * a Mercator projection and whole zoom levels; here zoomToSpan and zoomBy can set any scale.
 */
public class MapView extends ViewGroup {

    public enum ReticleDrawMode {
        DRAW_RETICLE_OVER, DRAW_RETICLE_UNDER, DRAW_RETICLE_NEVER
    }

    private static final double DEFAULT_E6_PER_PIXEL = 20;

    private final MapController controller = new MapController(this);

    private final List<Overlay> overlays = new ArrayList<Overlay>();

    private int centerLatE6;

    private int centerLonE6;

    private double e6PerPixel = DEFAULT_E6_PER_PIXEL;

    /** A span asked for before the view had a size; applied once it has one. */
    private int[] pendingSpan;

    private boolean satellite;

    private boolean traffic;

    private float lastTouchX;

    private float lastTouchY;

    private final Projection projection = new Projection() {
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - centerLonE6) / e6PerPixel);
            out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - centerLatE6) / e6PerPixel);
            return out;
        }

        public GeoPoint fromPixels(int x, int y) {
            return new GeoPoint((int) Math.round(centerLatE6 - (y - getHeight() / 2.0) * e6PerPixel),
                    (int) Math.round(centerLonE6 + (x - getWidth() / 2.0) * e6PerPixel));
        }
    };

    public MapView(Context context, String apiKey) {
        super(context);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLatE6, centerLonE6);
    }

    /**
     * Empty here; the real view shows its zoom controls.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    /**
     * Ignored here, so none of the built-in zoom buttons the real view would show appear.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public void setReticleDrawMode(ReticleDrawMode mode) {
    }

    public void setSatellite(boolean on) {
        satellite = on;
        postInvalidate();
    }

    public void setTraffic(boolean on) {
        traffic = on;
        postInvalidate();
    }

    /**
     * Ignored in this stub, unlike the real view, which draws Street View coverage.
     */
    public void setStreetView(boolean on) {
    }

    void setCenter(GeoPoint point) {
        centerLatE6 = point.getLatitudeE6();
        centerLonE6 = point.getLongitudeE6();
        postInvalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            pendingSpan = new int[] { latSpanE6, lonSpanE6 };
        } else if (latSpanE6 > 0 || lonSpanE6 > 0) {
            e6PerPixel = Math.max((double) latSpanE6 / getHeight(), (double) lonSpanE6 / getWidth());
            postInvalidate();
        }
    }

    void zoomBy(double factor) {
        e6PerPixel = Math.max(0.01, e6PerPixel * factor);
        postInvalidate();
    }

    void scrollMapBy(int x, int y) {
        centerLonE6 += (int) Math.round(x * e6PerPixel);
        centerLatE6 -= (int) Math.round(y * e6PerPixel);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            int[] span = pendingSpan;
            pendingSpan = null;
            zoomToSpan(span[0], span[1]);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? Color.rgb(40, 70, 40) : traffic ? Color.rgb(235, 225, 200) : Color.rgb(225, 235, 215));
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> copy = new ArrayList<Overlay>(overlays);
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (copy.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            scrollMapBy((int) (lastTouchX - event.getX()), (int) (lastTouchY - event.getY()));
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        List<Overlay> copy = new ArrayList<Overlay>(overlays);
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (copy.get(i).onTrackballEvent(event, this)) {
                return true;
            }
        }
        return super.onTrackballEvent(event);
    }
}
