/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): something drawn over the
 * map that may take its touches.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
