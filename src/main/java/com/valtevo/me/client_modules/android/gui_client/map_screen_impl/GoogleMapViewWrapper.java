package com.valtevo.me.client_modules.android.gui_client.map_screen_impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Locale;

/**
 * Wrapper around google map views. Easily make maps vendor independent.
 */
public class GoogleMapViewWrapper implements IMapView {

    /**
     * Internal map view.
     */
    private MapView mapView;

    /**
     * Constructor. Basic initialization of new map view.
     * 
     * @param parent
     *            map's parent
     */
    public GoogleMapViewWrapper(final Activity parent) {
        // The view is clickable and enabled so it takes pan and zoom touches. It starts with
        // satellite, traffic and street view off, which is the plain map mode.
        mapView = new MapView(parent, PluginOptions.MAP_API_KEY);
        mapView.setClickable(true);
        mapView.displayZoomControls(true);
        mapView.setEnabled(true);
        mapView.setFocusable(true);
        mapView.setReticleDrawMode(MapView.ReticleDrawMode.DRAW_RETICLE_OVER);
        mapView.setSatellite(false);
        mapView.setTraffic(false);
        mapView.setStreetView(false);
        mapView.setBuiltInZoomControls(true);
    }

    /**
     * {@inheritDoc}
     */
    public View getView() {
        return mapView;
    }

    /**
     * {@inheritDoc}
     */
    public void animateTo(final Coord upperLeft, final Coord lowerRight) {
        GeoPoint ulGeoPoint = coord2GeoPoint(upperLeft);
        GeoPoint lrGeoPoint = coord2GeoPoint(lowerRight);
        // The center is the corners' midpoint in microdegrees. The sums fit in an int, since
        // latitudes are at most 90000000 and longitudes at most 180000000 in magnitude. For
        // example, latitudes 48.0 and 48.2 give a center latitude of 48100000.
        GeoPoint center =
            new GeoPoint((ulGeoPoint.getLatitudeE6() + lrGeoPoint.getLatitudeE6()) / 2, (ulGeoPoint
                .getLongitudeE6() + lrGeoPoint.getLongitudeE6()) / 2);

        MapController mapController = mapView.getController();
        mapController.setCenter(center);
        // The span is the absolute corner difference, so corner order does not matter, widened by
        // 30% so both corners land inside the view. For example, a 0.2 degree latitude span
        // (200000) requests 260000.
        mapController.zoomToSpan(
            (int)(Math.abs(ulGeoPoint.getLatitudeE6() - lrGeoPoint.getLatitudeE6()) * 1.3),
            (int)(Math.abs(ulGeoPoint.getLongitudeE6() - lrGeoPoint.getLongitudeE6()) * 1.3));
    }

    /**
     * {@inheritDoc}
     */
    public void postInvalidate() {
        mapView.postInvalidate();
    }

    /**
     * {@inheritDoc}
     */
    public void cleanUp() {
        // This must be the last call on this wrapper, since every other method dereferences
        // mapView.
        mapView = null;
    }

    public void setTraffic(final boolean value) {
        mapView.setTraffic(value);
    }

    public void setSatellite(final boolean value) {
        mapView.setSatellite(value);
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return mapView.getHeight();
    }

    /**
     * {@inheritDoc}
     */
    public Context getContext() {
        return mapView.getContext();
    }

    /**
     * {@inheritDoc}
     */
    public void zoomInFixing(final int i, final int j) {
        mapView.getController().zoomInFixing(i, j);
    }

    /**
     * {@inheritDoc}
     */
    public void animateTo(final Coord nuPosition) {
        mapView.getController().animateTo(coord2GeoPoint(nuPosition));
    }

    /**
     * Transforms a {@link Coord} to a {@link GeoPoint}.
     * 
     * @param toConvert
     *            {@link Coord} that should be transformed
     * @return corresponding {@link GeoPoint} to coord
     */
    public static GeoPoint coord2GeoPoint(final Coord toConvert) {
        // A null coord maps to 0,0 rather than throwing. Degrees are scaled to microdegrees and
        // truncated toward zero, so 52.5200005 gives 52520000.
        return toConvert == null ? new GeoPoint(0, 0) : new GeoPoint((int)(toConvert.getLat() * 1E6),
            (int)(toConvert.getLon() * 1E6));
    }

    /**
     * Transforms a {@link GeoPoint} to a {@link Coord}.
     * 
     * @param toConvert
     *            {@link GeoPoint} that should be transformed
     * @param coord
     *            recycled coord, or null to create a new coord
     * @return corresponding {@link Coord} to geo point
     */
    public static Coord geoPoint2Coord(final GeoPoint toConvert, Coord coord) {
        // The caller's coord is reused to avoid an allocation per conversion.
        if (coord == null) {
            coord = new Coord();
        }

        // A null geo point leaves the coord's current values untouched.
        if (toConvert != null) {
            coord.setLat(toConvert.getLatitudeE6() / 1E6);
            coord.setLon(toConvert.getLongitudeE6() / 1E6);
        }

        return coord;
    }

    /**
     * {@inheritDoc}
     */
    public int getWidth() {
        return mapView.getWidth();
    }

    /**
     * {@inheritDoc}
     */
    public Point coord2Pixels(final Coord pos, Point tmpPoint) {
        if (tmpPoint == null) {
            tmpPoint = new Point();
        }

        // toPixels writes into tmpPoint. A null pos is projected as 0,0 through coord2GeoPoint.
        mapView.getProjection().toPixels(coord2GeoPoint(pos), tmpPoint);
        return tmpPoint;
    }

    /**
     * {@inheritDoc}
     */
    public Coord pixels2Coord(final int x, final int y, Coord tmpCoord) {
        if (tmpCoord == null) {
            tmpCoord = new Coord();
        }

        // The projected geo point is written into tmpCoord, which is also the return value.
        geoPoint2Coord(mapView.getProjection().fromPixels(x, y), tmpCoord);
        return tmpCoord;
    }

    /**
     * {@inheritDoc}
     */
    public void scrollBy(final int deltaX, final int deltaY) {
        mapView.getController().scrollBy(deltaX, deltaY);
    }

    /**
     * {@inheritDoc}
     */
    public boolean showStreetViewButton() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public void setOverlay(final ABasicOverlay overlay) {
        // Each call adds another host, and earlier overlays stay on the map.
        mapView.getOverlays().add(new GoogleOverlayHost(this, overlay));
    }

    /**
     * {@inheritDoc}
     */
    public void routeTo(final BasicMapScreen basicMapScreen, final Coord navigationTarget,
        final String navigationTargetName) {

        // Routing and navigation share one path here: both open an external directions view.
        navigateTo(basicMapScreen, navigationTarget, navigationTargetName);
    }

    /**
     * {@inheritDoc}
     */
    public void navigateTo(final BasicMapScreen mapScreen, final Coord navigationTarget,
        final String navigationTargetName) {

        // Without a latest position, nothing is started at all.
        Coord myPos = PushPluginController.instance().getLatestPosition();
        if (myPos != null) {
            // Locale.US keeps a dot as the decimal separator, which the comma-separated query
            // values depend on. %f writes six decimals.
            String myPosString =
                String.format(Locale.US, "saddr=%f,%f", myPos.getLat(), myPos.getLon());

            // create the Uri from which the route is calculated
            Uri uri =
                Uri.parse("http://maps.google.com/maps?f=d&" + myPosString
                    + (navigationTarget == null ? "" : "&"
                        + String.format(Locale.US, "daddr=%f,%f(%s)", navigationTarget.getLat(),
                            navigationTarget.getLon(), navigationTargetName)));

            // call the maps activity
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            // The overlays hand the target name URL-encoded, so spaces or '&' do not split the
            // query; it is not encoded again here. Without a target, only the start address is sent.
            mapView.getContext().startActivity(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    public RelativeLayout.LayoutParams getMapButtonsLayout() {

        RelativeLayout.LayoutParams ret =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ret.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ret.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return ret;
    }
}
