package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Host the overlays of the map.
 */
public class GoogleOverlayHost extends Overlay {

    /**
     * {@link ABasicOverlay} to host.
     */
    private final ABasicOverlay overlay;

    /**
     * Map view to host in.
     */
    private final GoogleMapViewWrapper mapView;

    /**
     * Constructor.
     * 
     * @param mapView
     *            map view to host in
     * @param overlay
     *            {@link ABasicOverlay} to host
     */
    public GoogleOverlayHost(final GoogleMapViewWrapper mapView, final ABasicOverlay overlay) {
        this.mapView = mapView;
        this.overlay = overlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(final Canvas canvas, final MapView mv, final boolean shadow) {
        // The wrapper, not the Google MapView argument, is passed so hosted overlays work through
        // the vendor-independent view.
        overlay.draw(canvas, mapView, shadow);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(final MotionEvent e, final MapView mV) {
        // The default handling runs only when the hosted overlay did not consume the touch.
        return overlay.onTouchEvent(e, mapView) || super.onTouchEvent(e, mV);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent event, final MapView mv) {
        // Trackball events have no fallback to the default handling.
        return overlay.onTrackballEvent(event, mapView);
    }
}
