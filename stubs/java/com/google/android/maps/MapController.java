/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): moves and zooms its
 * MapView. Moves happen at once, without animation.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }

    /** Zooms in one step, keeping the position under the pixel x, y where it is. */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
        mapView.zoomBy(0.5);
        GeoPoint moved = mapView.getProjection().fromPixels(x, y);
        GeoPoint center = mapView.getMapCenter();
        mapView.setCenter(new GeoPoint(center.getLatitudeE6() + fixed.getLatitudeE6() - moved.getLatitudeE6(),
                center.getLongitudeE6() + fixed.getLongitudeE6() - moved.getLongitudeE6()));
        return true;
    }

    public void scrollBy(int x, int y) {
        mapView.scrollMapBy(x, y);
    }
}
