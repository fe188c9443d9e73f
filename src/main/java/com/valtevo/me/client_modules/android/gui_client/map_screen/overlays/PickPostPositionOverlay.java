package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Shows the position of a post and lets the user change it. The result can be read from the static
 * dialog result accessors.
 */
public class PickPostPositionOverlay extends ABasicOverlay {

	/**
	 * These results are static so the caller can read them after the map screen has closed. They
	 * hold only one pick request at a time.
	 */
	private static boolean				dialogResultOk				= false;

	private static Coord				dialogResultCoord			= null;

	/**
	 * -2 means no request yet, -1 means the request had no id extra, and -3 means the request was
	 * invalidated.
	 */
	private static int					dialogRequestID				= -2;

	private static final double	START_ZOOM_RADIUS			= 0.018;

	/** The current lat/lon animation. */
	private Interpolators.Interpolator				latInterpol, lonInterpol;

	/** Pick-cursor offset, dependent on size of drawable. */
	private final Point					pickDrawableOffset		= new Point();

	/** The pick-cursor. */
	private Drawable						postPickDrawable;

	/** A generic arrow. */
	private Drawable						postArrowDrawable;

	/** The currently pinned position for our pick. */
	private Coord								pickedPosition;

	/** A tmp coord for interpolation of pick position. */
	private final Coord					tmpCoord					= new Coord();

	public PickPostPositionOverlay(final BasicMapScreen mapScreen, final Coord prePickedPosition, final IMapView mapView, final LinearLayout bottomRow, final int requestID) {
		super(mapView);
		// Initialize the position drawables.
		Context c = mapView.getContext();
		postPickDrawable = c.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_post_pos_marker"));
		// Anchors the marker at its bottom center: half the width across, the full height up.
		pickDrawableOffset.set(postPickDrawable.getIntrinsicWidth() / 2, postPickDrawable.getIntrinsicHeight());
		postArrowDrawable = c.getResources().getDrawable(ResourceTranslator.getDrawableId("aq_map_arrow_2"));
		// Fix footer for dialog decisions.
		Button okButton = (Button) bottomRow.findViewById(ResourceTranslator.getWidgetId("but_ok"));
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				okPressed();
			}
		});
		okButton.setText(c.getString(android.R.string.ok));
		Button cancelButton = (Button) bottomRow.findViewById(ResourceTranslator.getWidgetId("but_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				cancelPressed();
			}
		});
		cancelButton.setText(c.getString(android.R.string.cancel));
		mapScreen.getHeader().showTitle(c.getResources().getString(ResourceTranslator.getStringId("change_your_location")));
		// Initialize position to pick from request.
		this.pickedPosition = prePickedPosition == null ? PushPluginController.instance().getLatestPosition() : prePickedPosition;
		// Reset dialog result for this request.
		PickPostPositionOverlay.dialogResultCoord = this.pickedPosition == null ? null : new Coord(this.pickedPosition);
		PickPostPositionOverlay.dialogResultOk = false;
		PickPostPositionOverlay.dialogRequestID = requestID;
	}

	protected void cancelPressed() {
		// dialogResultCoord keeps any earlier pick, so readers must check isDialogResultOk first.
		dialogResultOk = false;
		// Close this map screen!
		final Context context = mapView.getContext();
		// The screen can only be closed when the view context is an Activity; otherwise nothing
		// closes.
		if (context instanceof Activity) {
			ValtevoActivity.closeMe((Activity) context);
		}
	}

	protected void okPressed() {
		dialogResultOk = true;
		// Close this map screen!
		final Context context = mapView.getContext();
		if (context instanceof Activity) {
			ValtevoActivity.closeMe((Activity) context);
		}
	}

	@Override
	public void doCleanUp() {
		postPickDrawable = null;
		postArrowDrawable = null;
	}

	@Override
	protected boolean drawContent(final Canvas canvas, final IMapView mapView) {
		return false;
	}

	/**
	 * Draws the maybe moving post-position. Do this AFTER drawing of the base map.
	 */
	@Override
	protected boolean drawOnTop(final Canvas canvas, final IMapView mapView) {
		boolean ret = false;
		// During the 0.5 s pick animation the marker is drawn at the interpolated position. Only
		// those frames return true.
		if (latInterpol != null && lonInterpol != null) {
			long nowTime = System.nanoTime();
			tmpCoord.setLat(latInterpol.getValue(nowTime));
			tmpCoord.setLon(lonInterpol.getValue(nowTime));
			drawLocation(canvas, mapView, tmpCoord, postPickDrawable, pickDrawableOffset, postArrowDrawable);
			// After the end time both interpolators are cleared, so later frames draw the fixed
			// picked position.
			if (nowTime > latInterpol.getEndX()) {
				latInterpol = null;
				lonInterpol = null;
			}
			ret = true;
		} else {
			// While dragging, the marker follows the current drag point.
			if (getInteractionState() == INTERACTION_STATE_DRAGGING) {
				drawLocation(canvas, mapView, mapView.pixels2Coord(dragPaintPoint.x, dragPaintPoint.y, tmpCoord), postPickDrawable, pickDrawableOffset, postArrowDrawable);
			} else {
				drawLocation(canvas, mapView, pickedPosition, postPickDrawable, pickDrawableOffset, postArrowDrawable);
			}
		}
		return ret;
	}

	@Override
	public void getContentBoundingCoordinates(final Coord upperLeft, final Coord lowerRight) {
		Coord pickPos = pickedPosition;
		if (pickPos == null) {
			pickPos = new Coord(48.1, 11.8); // Fallback position, just for display.
		}
		upperLeft.setLat(pickPos.getLat() + START_ZOOM_RADIUS);
		upperLeft.setLon(pickPos.getLon() - START_ZOOM_RADIUS);
		lowerRight.setLat(pickPos.getLat() - START_ZOOM_RADIUS);
		lowerRight.setLon(pickPos.getLon() + START_ZOOM_RADIUS);
	}

	@Override
	public void handleSearchResult(final IAddress address) {
		// The address position is copied before use.
		setPickedPosition(new Coord(address.getPosition()));
	}

	@Override
	public boolean handleTap(final float x, final float y) {
		// pixels2Coord writes into tmpCoord, and setPickedPosition copies its values, so the
		// scratch object itself is not kept.
		setPickedPosition(mapView.pixels2Coord((int) x, (int) y, tmpCoord));
		return true;
	}

	@Override
	public void invalidateContentSynch() {
		// Nothing to do in this implementation.
	}

	@Override
	public void requestRepaint() {
		// Nothing to do in this implementation.
	}

	private void setPickedPosition(final Coord nuCoord) {
		// Reset dialog result position.
		dialogResultCoord = new Coord(nuCoord);
		// Do some animation to immediately show the new position to the user.
		long nowTime = System.nanoTime();
		// Both animations start from the old picked position, so they must be built before
		// pickedPosition is overwritten below. 500000000 ns is 0.5 s.
		latInterpol = new Interpolators.HyperbelInterpolator(pickedPosition.getLat(), nuCoord.getLat(), nowTime, nowTime + 500000000l);
		lonInterpol = new Interpolators.HyperbelInterpolator(pickedPosition.getLon(), nuCoord.getLon(), nowTime, nowTime + 500000000l);
		// Actually set/fix the new position for the result.
		pickedPosition.set(nuCoord);
		mapView.animateTo(pickedPosition);
	}

	@Override
	protected boolean elementLongClicked() {
		return false;
	}

	@Override
	protected boolean longClickHit(final PointF clickPos) {
		Point p = new Point();
		// The hit circle is centered on the marker, which is drawn above the point. Example: a 40
		// px marker at y 200 is centered at y 180.
		mapView.coord2Pixels(pickedPosition, p);
		float x = clickPos.x - p.x;
		// Consider drawable height for y, so the vertical center corresponds to the picked position.
		float y = clickPos.y - (p.y - postPickDrawable.getIntrinsicHeight() / 2);
		float distance = (float) Math.sqrt(x * x + y * y);
		// A click counts as a hit only if it is closer than MAP_MAX_HIT_DISTANCE pixels to that
		// center.
		return distance < GuiSettings.MAP_MAX_HIT_DISTANCE;
	}

	@Override
	public boolean alwaysShowSearchBar() {
		return true;
	}

	@Override
	protected boolean draggingUserPosition() {
		return false;
	}

	@Override
	protected void moveDragObject(final Coord c) {
	}

	@Override
	protected void onInteractionStateSwitched(final byte interactionStateOld, final byte interactionStateNew) {
	}

	@Override
	protected void draggingDone(final MotionEvent event) {
		pickedPosition = mapView.pixels2Coord((int) event.getX(), (int) event.getY(), null);
		setPickedPosition(pickedPosition);
	}

	@Override
	public boolean showRouteButton() {
		return false;
	}

	@Override
	protected boolean hasContentFooter() {
		return true;
	}

	public static int getDialogRequestID() {
		return dialogRequestID;
	}

	public static boolean isDialogResultOk() {
		return dialogResultOk;
	}

	public static Coord getDialogResultCoord() {
		return dialogResultCoord;
	}

	public static void invalidateRequest() {
		// Marks the request as consumed, distinct from -2 (none yet) and -1 (no id given).
		dialogRequestID = -3;
	}

}
