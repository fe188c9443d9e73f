/*
 * Fallback overlay that the overlay registry returns when no factory accepts the extras. It draws
 * nothing, ignores taps, long clicks, invalidation, repaint and cleanup, and offers no route
 * button.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.trax.shared.shape.Coord;

public class DummyOverlay extends ABasicOverlay {

    public DummyOverlay(IMapView mapView) {
        super(mapView);
    }

    @Override
    protected boolean drawContent(Canvas canvas, IMapView mapView) {
        return false;
    }

    @Override
    public void getContentBoundingCoordinates(Coord upperLeft, Coord lowerRight) {
        // Assigning a new Coord here only rebinds the local parameter, so the caller's upperLeft
        // and lowerRight objects are not changed.
        upperLeft = new Coord();
    }

    @Override
    public void invalidateContentSynch() {
        //ignore
    }

    @Override
    public void requestRepaint() {
        //ignore
    }

    @Override
    protected boolean elementLongClicked() {
        return false;
    }

    @Override
    public boolean handleTap(float x, float y) {
        return false;
    }

    @Override
    public void doCleanUp() {
        //ignore
    }

    @Override
    public boolean showRouteButton() {
        return false;
    }
}
