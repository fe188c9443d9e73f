package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.shape.Coord;

/**
 * A little overlay marking one specific location on the map.
 */
public class SingleEventOverlay extends ABasicOverlay {

	/** Marker offset, dependent on size of drawable. */
	private final Point				eventPosOffset			= new Point();

	/** The event marker. */
	private Drawable					eventPosDrawable;

	/** A generic arrow. */
	private Drawable					eventPosArrowDrawable;

	private final IPushEvent	event;

	/** The currently pinned location for the event. */
	private Coord							eventPoint;

	public SingleEventOverlay(final BasicMapScreen mapScreen, final IMapView mapView, final IPushEvent event) {
		super(mapView);
		// Initialize the position drawables.
		Context c = mapView.getContext();
		eventPosDrawable = c.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_marker_single"));
		// The marker offset is in pixels, scaled by SIZE_MULTIPLICATOR and truncated. Example: a
		// factor of 1.5 gives 25 and 70.
		eventPosOffset.x = (int) (17 * GuiSettings.SIZE_MULTIPLICATOR);
		eventPosOffset.y = (int) (47 * GuiSettings.SIZE_MULTIPLICATOR);
		eventPosArrowDrawable = c.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_arrow_2"));
		this.event = event;
		// Initialize location to show from event.
		this.eventPoint = event == null ? new Coord() : event.getMapPosition();
		mapScreen.getHeader().showTitle(event == null ? "" : event.getHeadline());
		// Show street view button if we have an event with a position.
		if (event != null && eventPoint != null) {
			mapScreen.updateStreetViewButton(eventPoint);
		}
	}

	/**
	 * Draws the event location.
	 */
	@Override
	protected boolean drawContent(final Canvas canvas, final IMapView mapView) {
		drawLocation(canvas, mapView, eventPoint, eventPosDrawable, eventPosOffset, eventPosArrowDrawable);
		return false;
	}

	/**
	 * Includes only the event to show into the map position. Keeps current position in map frustum, if possible.
	 */
	@Override
	public void getContentBoundingCoordinates(final Coord upperLeft, final Coord lowerRight) {
		// The box starts as a single point at the own position and is then stretched to include
		// the event. Without an own position, it is just the event point.
		Coord myPos = PushPluginController.instance().getLatestPosition();
		Coord tmp;
		if (event == null) {
			tmp = new Coord();
		} else {
			tmp = event.getMapPosition();
		}
		if (myPos == null) {
			// Just take the event data position.
			upperLeft.setLat(tmp.getLat());
			upperLeft.setLon(tmp.getLon());
			lowerRight.setLat(tmp.getLat());
			lowerRight.setLon(tmp.getLon());
		} else {
			// Set some defaults.
			upperLeft.setLat(myPos.getLat());
			upperLeft.setLon(myPos.getLon());
			lowerRight.setLat(myPos.getLat());
			lowerRight.setLon(myPos.getLon());
			// Set lon.
			if (tmp.getLon() < upperLeft.getLon()) {
				upperLeft.setLon(tmp.getLon());
			} else if (tmp.getLon() > lowerRight.getLon()) {
				lowerRight.setLon(tmp.getLon());
			}
			// Set lat. Inverted y-axis!
			if (tmp.getLat() > upperLeft.getLat()) {
				upperLeft.setLat(tmp.getLat());
			} else if (tmp.getLat() < lowerRight.getLat()) {
				lowerRight.setLat(tmp.getLat());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void invalidateContentSynch() {
		// The event's position is written into the existing eventPoint object rather than
		// replacing the reference.
		this.eventPoint.set(event == null ? new Coord() : event.getMapPosition());
	}

	/** {@inheritDoc} */
	@Override
	public boolean handleTap(final float x, final float y) {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void doCleanUp() {
		eventPosArrowDrawable = null;
		eventPosDrawable = null;
	}

	/** {@inheritDoc} */
	@Override
	public void requestRepaint() {
		// Nothing to do here really, this panel only paints static items.
	}

	/** {@inheritDoc} */
	@Override
	protected boolean elementLongClicked() {
		return false;
	}

	@Override
	public boolean showRouteButton() {
		return true;
	}

	@Override
	public Coord getNavigationTarget() {
		// Without an event, navigation targets the own latest position.
		return event == null ? PushPluginController.instance().getLatestPosition() : event.getMapPosition();
	}

	@Override
	public String getNavigationTargetName() {
		// The headline is URL-encoded for use as the navigation target name.
		return event == null ? "" : Util.urlEncode(event.getHeadline());
	}

}
