/*
 * Draws a set of map markers, tracks which one is selected by its channel index, and keeps a
 * legend in step with that selection. The subclass builds the marker array, which getMapMarkers
 * caches and rebuilds only after setMapMarkersDirty; drawing, hit testing and the legend all read
 * that same cached array. drawContent records each marker's painted flag and paint point, and
 * findClosestMarker then uses them to turn taps and trackball events into changeCurrentMarkerIndex
 * calls. Selecting a marker updates the legend, repaints, pans the map to it and can refresh the
 * street view button.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicMapLegend;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Comparator;

public abstract class AMultiMarkerOverlay extends ABasicOverlay implements IInvalidationListener {

    protected ABasicMapLegend legend;
    protected BasicMapScreen mapScreen;

    /**
     * Trackball hits must land within 15 pixels, scaled by the GUI size multiplier, of the view
     * center.
     */
    private float MAX_TRACKBALL_SELECT_DISTANCE = 15 * GuiSettings.SIZE_MULTIPLICATOR;

    protected static final int elseColor = 0xff888888;
    protected static final int RAINBOW_STEPS = 15;
    /**
     * Color table shared by all instances and filled once by the first constructor; channel index
     * RAINBOW_STEPS and above map to elseColor.
     */
    protected static int[] rainbow;

    /**
     * Orders markers by descending latitude, northernmost first; equal latitudes compare as 0.
     */
    protected static Comparator<IMapMarker> latSorter = new Comparator<IMapMarker>() {

        @Override
        public int compare(IMapMarker object1, IMapMarker object2) {
            return object1.getCoord().getLat() == object2.getCoord().getLat() ? 0 : object1.getCoord().getLat() > object2.getCoord().getLat() ? -1 : 1;
        }

    };
    /**
     * Fraction of the rim click size added on each side of the rim hit rectangle.
     */
    private static final float RIM_CLICK_ENLARGEMENT_FACTOR = 0.15f;

    protected int getColorToMarker(IMapMarker mpe) {
        return mpe.getChannelIndex() < RAINBOW_STEPS ? rainbow[mpe.getChannelIndex()] : elseColor;
    }

    /**
     * Bounds-checked lookup: any index outside 0 to 14 gets the grey elseColor.
     */
    protected int getColorToIndex(int index) {
        return index >= 0 && index < RAINBOW_STEPS ? rainbow[index] : elseColor;
    }

    protected Rect markerBigSizeRect = new Rect();
    protected Point tmpPoint = new Point();

    protected IMapMarker[] mapMarkers = null;
    protected int currentMarkerIndex = 0;
    protected boolean shouldDisplayStreetView = true;
    /**
     * Starts true so the first getMapMarkers call builds the array.
     */
    private boolean mapMarkersDirty = true;

    public AMultiMarkerOverlay(BasicMapScreen mapScreen, ABasicMapLegend legend, IMapView mapView) {
        super(mapView);
        this.legend = legend;
        this.mapScreen = mapScreen;
        if (this.legend != null)
            this.legend.setOverlay(this);

        // Hues step by 19.333334 degrees at full saturation and value, so entry 0 has hue 0 and
        // entry 14 has about 270.7.
        if (rainbow == null) {
            rainbow = new int[RAINBOW_STEPS];
            float[] hsv = {0, 1, 1};
            for (int i = 0; i < rainbow.length; i++) {
                hsv[0] = i * 19.333334f;
                rainbow[i] = Color.HSVToColor(hsv);
            }

        }

    }

    @Override
    public boolean onTrackballEvent(MotionEvent event, IMapView mapView) {
        // The trackball picks the painted marker nearest the view center, including the already
        // selected one, and moves the selection without street view focus.
        IMapMarker tappedMarker = findClosestMarker(mapView.getWidth() / 2, mapView.getHeight() / 2, MAX_TRACKBALL_SELECT_DISTANCE, true);

        if (event.getAction() == MotionEvent.ACTION_UP && legend != null)
            legend.injectClick();

        if (tappedMarker != null)
            changeCurrentMarkerIndex(tappedMarker.getChannelIndex(), false);

        return false;
    }

    @Override
    protected boolean hasContentFooter() {
        return true;
    }

    @Override
    protected boolean drawContent(Canvas canvas, IMapView mapView) {

        IMapMarker[] mapMarkersCopy = getMapMarkers();

        boolean needsInvalidation = false;

        int mapMarkers_length = mapMarkersCopy.length;
        // lastX and lastY hold the previous non-selected marker's pixel position, updated even
        // when that marker was off screen, so the nudge below compares only array neighbours.
        int lastY = -1;
        int lastX = -1;
        IMapMarker activeMarker = null;
        for (int i = 0; i < mapMarkers_length; i++) {
            IMapMarker currentMarker = mapMarkersCopy[i];

            // the selected marker is drawn last so it stays on top
            if (currentMarker.getChannelIndex() == currentMarkerIndex) {
                // The selected marker is flagged as painted even if it ends up on the rim, so the
                // trackball hit test can still find it at its stored paint point.
                activeMarker = currentMarker;
                activeMarker.setCurrentlyPainted(true);
                activeMarker.setSelected(true);
                continue;
            }

            mapView.coord2Pixels(currentMarker.getCoord(), tmpPoint);
            // Visibility is decided by the marker's own isPaintedIn against the clip bounds, so
            // the marker's own extent decides whether it counts as on screen.
            currentMarker.setCurrentlyPainted(isOnScreen(tmpPoint, currentMarker));
            currentMarker.setSelected(false);

            if (currentMarker.isCurrentlyPainted()) {

                currentMarker.setCarouselColor(getColorToIndex(currentMarker.getChannelIndex()));

                // shift markers at the same position as the previous one slightly
                if (tmpPoint.y == lastY && tmpPoint.x == lastX) {
                    tmpPoint.x += 2;
                }

                // Any marker whose drawYourself returns true makes the whole method return true.
                needsInvalidation |= currentMarker.drawYourself(canvas, tmpPoint);
                // Stored after the shift, so tap distances are measured to where the marker was
                // actually drawn.
                currentMarker.setLastPaintPoint(tmpPoint);
            }

            lastX = tmpPoint.x;
            lastY = tmpPoint.y;
        }

        if (activeMarker != null) {
            mapView.coord2Pixels(activeMarker.getCoord(), tmpPoint);
            activeMarker.setCarouselColor(getColorToIndex(activeMarker.getChannelIndex()));

            if (isOnScreen(tmpPoint, activeMarker))
                needsInvalidation |= activeMarker.drawYourself(canvas, tmpPoint);
            else {
                // Off screen, tmpPoint is passed as both source and target, replacing the marker's
                // position with its rim location before the click rectangle is built around it.
                getRimLocation(canvas, tmpPoint, tmpPoint);
                RimClickObject nuRimObject = getNewRimObject();
                nuRimObject.coord.set(activeMarker.getCoord());
                float clickSize = activeMarker.getRimClickRectSize();
                // Example: clickSize 40 gives an enlargement of 6, so the rectangle spans 26
                // pixels on each side of the rim point, a 52-pixel square.
                float enlargement = (clickSize * RIM_CLICK_ENLARGEMENT_FACTOR);
                nuRimObject.rect.left = (int) (tmpPoint.x - enlargement - (clickSize / 2f));
                nuRimObject.rect.top = (int) (tmpPoint.y - enlargement - (clickSize / 2f));
                nuRimObject.rect.right = (int) (nuRimObject.rect.left + clickSize + 2f * enlargement);
                nuRimObject.rect.bottom = (int) (nuRimObject.rect.top + clickSize + 2f * enlargement);
                activeRimObjects.add(nuRimObject);

                activeMarker.drawOnRim(canvas, tmpPoint);
            }
            // For an off-screen selected marker this stores the rim point, so later tap distances
            // are measured from the rim.
            activeMarker.setLastPaintPoint(tmpPoint);
        }

        return needsInvalidation;
    }

    /**
     * Clears the dirty flag only after buildMapMarkers returns, and replaces the cached array
     * without calling cleanUp on the old markers.
     */
    private IMapMarker[] rebuildMapMarkers() {
        IMapMarker[] ret = buildMapMarkers();
        mapMarkers = ret;
        mapMarkersDirty = false;
        return ret;
    }

    abstract protected IMapMarker[] buildMapMarkers();

    protected void setMapMarkersDirty() {
        mapMarkersDirty = true;
    }

    protected boolean isOnScreen(Point p, IMapMarker optionalOffsetMarker) {
        // With no marker given, the point must lie in the half-open clip box from 0 to right and 0
        // to bottom.
        return optionalOffsetMarker != null ? optionalOffsetMarker.isPaintedIn(p.x, p.y, tmpClipBounds) : p.x >= 0 && p.x < tmpClipBounds.right && p.y >= 0 && p.y < tmpClipBounds.bottom;
    }

    public IMapMarker[] getMapMarkers() {
        // Returns the cached array unless it is dirty or was cleared by doCleanUp, in which case
        // the subclass builds a new one.
        IMapMarker markers[] = !mapMarkersDirty && mapMarkers != null ? mapMarkers : rebuildMapMarkers();
        return markers;
    }

    @Override
    public void getContentBoundingCoordinates(Coord upperLeft, Coord lowerRight) {
        IMapMarker[] mapMarkersCopy = getMapMarkers();
        int mapMarkersCopy_length = mapMarkersCopy.length;

        // The box starts as a single point at the last known device position, so that position
        // always lies inside the result when it exists.
        Coord myPos = PushPluginController.instance().getLatestPosition();

        // Fallback in case we have no valid GPS position
        if (myPos == null) {
            if (mapMarkersCopy_length > 0)
                myPos = new Coord(mapMarkersCopy[0].getCoord());

            // If no marker is present set somewhere and hope we can
            // move around on this picture
            if (myPos == null)
                myPos = new Coord();
        }

        // Upper-left carries the largest latitude and smallest longitude, lower-right the smallest
        // latitude and largest longitude.
        upperLeft.setLat(myPos.getLat());
        upperLeft.setLon(myPos.getLon());
        lowerRight.setLat(myPos.getLat());
        lowerRight.setLon(myPos.getLon());

        for (int i = 0; i < mapMarkersCopy_length; i++) {
            Coord currentMapPos = mapMarkersCopy[i].getCoord();

            if (currentMapPos != null) {
                // else-if is enough because the upper-left longitude never exceeds the lower-right
                // one. Example with (lat,lon): a start of (10,20) and markers at (12,18) and
                // (8,25) give upper-left (12,18) and lower-right (8,25).
                if (currentMapPos.getLon() < upperLeft.getLon()) {
                    upperLeft.setLon(currentMapPos.getLon());
                } else if (currentMapPos.getLon() > lowerRight.getLon()) {
                    lowerRight.setLon(currentMapPos.getLon());
                }
                if (currentMapPos.getLat() > upperLeft.getLat()) {
                    upperLeft.setLat(currentMapPos.getLat());
                } else if (currentMapPos.getLat() < lowerRight.getLat()) {
                    lowerRight.setLat(currentMapPos.getLat());
                }
            }
        }
    }

    public IMapMarker getCurrentMarker() {
        // Looks up by channel index, not array position, and returns null when no marker carries
        // that index.
        return getMarkerToIndex(currentMarkerIndex);
    }

    public void changeCurrentMarkerIndex(int nuIndex, boolean focusOnNewMarker) {
        changeCurrentMarkerIndex(nuIndex, focusOnNewMarker, true);
    }

    public void changeCurrentMarkerIndex(int nuIndex, boolean focusOnNewMarker, boolean doInvalidate) {
        // The index is stored even when doInvalidate is false; in that case the legend, repaint,
        // panning and street view steps are all skipped, and the new selection shows on the next
        // draw.
        currentMarkerIndex = nuIndex;

        if (doInvalidate) {
            if (legend != null)
                legend.setCurrentIndex(nuIndex);

            mapView.postInvalidate();
            IMapMarker currentMarker = getCurrentMarker();

            if (currentMarker != null && currentMarker.getCoord() != null) {
                Coord markerCoord = currentMarker.getCoord();
                // mapView is read once into a local before the null check and the call.
                IMapView mapViewCopy = mapView;
                if (mapViewCopy != null)
                    mapViewCopy.animateTo(markerCoord);

                // handleTap passes true here and the trackball path passes false, so only tap
                // selection through this overlay refreshes street view.
                if (focusOnNewMarker && shouldDisplayStreetView) {
                    updateStreetViewButton();
                }
            }

        }
    }

    protected void updateStreetViewButton() {
        IMapMarker currentMarker = getCurrentMarker();
        if (currentMarker != null && currentMarker.getCoord() != null) {
            Coord markerCoord = currentMarker.getCoord();
            BasicMapScreen mapScreenCopy = mapScreen;
            if (mapScreenCopy != null)
                mapScreenCopy.updateStreetViewButton(markerCoord);
        }
    }

    protected void cleanupMapMarkers() {
        if (mapMarkers != null) {
            for (IMapMarker mapMarker : mapMarkers) {
                mapMarker.cleanUp();
            }
        }
    }

    @Override
    public void invalidateContentSynch() {
        // Marks the array stale and leaves the rebuild to the next getMapMarkers call, then
        // repaints the legend and the map.
        setMapMarkersDirty();
        if (legend != null)
            legend.invalidateContent();
        IMapView mapViewCopy = mapView;
        if (mapViewCopy != null)
            mapViewCopy.postInvalidate();
    }

    @Override
    public void doCleanUp() {
        if (legend != null)
            legend.cleanUp();
        cleanupMapMarkers();
        // Afterwards updateStreetViewButton finds no screen and does nothing, and the next
        // getMapMarkers call rebuilds the markers.
        mapScreen = null;
        mapMarkers = null;
    }

    public IMapMarker getMarkerToIndex(int index) {
        IMapMarker result = null;
        IMapMarker[] markersCopy = getMapMarkers();

        // Returns the first match in array order.
        for (int i = 0; i < markersCopy.length; i++) {
            if (markersCopy[i].getChannelIndex() == index) {
                result = markersCopy[i];
                break;
            }
        }

        return result;
    }

    @Override
    public boolean handleTap(float pixelX, float pixelY) {
        // Taps ignore the selected marker, so a tap near it picks the nearest other painted marker
        // within the hit distance.
        IMapMarker tappedMarker = findClosestMarker(pixelX, pixelY, GuiSettings.MAP_MAX_HIT_DISTANCE, false);

        if (tappedMarker != null)
            changeCurrentMarkerIndex(tappedMarker.getChannelIndex(), true);

        return false;
    }

    protected IMapMarker findClosestMarker(float pixelX, float pixelY, float maxDistance, boolean includeSelected) {
        IMapMarker result = null;

        IMapMarker[] mapMarkersCopy = getMapMarkers();

        if (mapMarkersCopy != null) {
            // Squared distances are compared in the loop and the square root is taken once at the
            // end. The check is strict, so a marker exactly at maxDistance is not hit; a squared
            // distance of 200 is about 14.1 pixels.
            float closestDistance = Float.MAX_VALUE;
            int closestIndex = -1;

            for (int i = 0; i < mapMarkersCopy.length; i++) {
                IMapMarker currentMarker = mapMarkersCopy[i];
                if (currentMarker.isCurrentlyPainted()) {
                    if (includeSelected || currentMarker.getChannelIndex() != currentMarkerIndex) {
                        float currentTapDistance = currentMarker.getSquaredTapDistance(pixelX, pixelY);
                        if (currentTapDistance < closestDistance) {
                            closestDistance = currentTapDistance;
                            closestIndex = i;
                        }
                    }
                }
            }

            if (closestIndex >= 0 && Math.sqrt(closestDistance) < maxDistance)
                result = mapMarkersCopy[closestIndex];
        }

        return result;
    }

    @Override
    public void requestRepaint() {
        if (mapView != null)
            mapView.postInvalidate();
        if (legend != null)
            legend.postInvalidate();
    }

    @Override
    public void enrichMenu(Activity activity, Menu toEnrich) {
        super.enrichMenu(activity, toEnrich);
    }

    @Override
    protected boolean elementLongClicked() {
        return false;
    }

    public void onClick(View v) {
        // do nothing
    }

    @Override
    public boolean showRouteButton() {
        return true;
    }

    @Override
    public boolean showNavigateToMenuItem() {
        return true;
    }

    @Override
    public Coord getNavigationTarget() {
        IMapMarker currentMapMarker = getCurrentMarker();
        // Falls back to the superclass target when no marker has the current index.
        return currentMapMarker != null ? currentMapMarker.getCoord() : super.getNavigationTarget();
    }

    @Override
    public void invalidated() {
        requestRepaint();
    }

    public boolean isShouldDisplayStreetView() {
        return shouldDisplayStreetView;
    }

    public void setShouldDisplayStreetView(boolean shouldDisplayStreetView) {
        this.shouldDisplayStreetView = shouldDisplayStreetView;
    }

    @Override
    public int getLegendFrameCount() {
        // The legend shows one frame per marker.
        IMapMarker markers[] = getMapMarkers();
        return markers == null ? 0 : markers.length;
    }

    @Override
    public void changeIndex(int index, boolean focus) {
        changeCurrentMarkerIndex(index, focus);
    }

    public void changeIndex(int index, boolean focus, boolean doInvalidate) {
        changeCurrentMarkerIndex(index, focus, doInvalidate);
    }

    @Override
    public int getColorToLegendIndex(int i) {
        return getColorToIndex(i);
    }
    
    @Override
    public int getCurrentIndex() {
    	return currentMarkerIndex;
    }
}
