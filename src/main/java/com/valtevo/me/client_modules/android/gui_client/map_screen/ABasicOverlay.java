package com.valtevo.me.client_modules.android.gui_client.map_screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.tools.PositionSimulator;
import com.valtevo.me.client_modules.android.widgets.Interpolators;
import com.valtevo.me.client_modules.shared.DefaultOptions;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.Utilities;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.shape.Coord;

import java.util.ArrayList;

/**
 * Wrapper class for the MapOverlay interface. Manages basic functionality like
 * drawing the own position circle, toggling manual positioning, ruler and so
 * forth.
 */
public abstract class ABasicOverlay {

	private final static int ARROW_MARGIN = 15;
	private int MIN_SCALE_WIDTH = (int) (80 * GuiSettings.SIZE_MULTIPLICATOR);
	private static final float TAP_DELTA = 12;
	private static final float DOUBLE_TAP_DELTA = 15;
	private static final int DRAG_ANIMATION_INTERVAL = 40; // ms

	protected static final byte INTERACTION_STATE_NONE = 0;
	protected static final byte INTERACTION_STATE_DOWN = 1;
	protected static final byte INTERACTION_STATE_PANNING = 2;
	protected static final byte INTERACTION_STATE_DRAGGING = 3;

	/** 
	 * original positions of scale
	 */
	protected int scaleTopPadding = PluginLayout.SHADOW_WIDTH_LIGHT + 2;

	protected int scaleLeftPadding = 2;
	protected boolean isManualPositioned; // current status of manual positioning
	protected Coord myPoint = new Coord(); // coords of user or manual position
	protected Point dragPaintPoint = new Point(); // holds last screen coords of dragged user positioning
	protected Coord realPoint = new Coord(); // coords of real position
	protected Coord tmpCoord = new Coord(); // working coord
	/**
	 * Stays at 400 until updateUserPosition reads the controller's accuracy.
	 */
	private float myAccuracy = 400; // current accuracy of the real position
	private Interpolators.Interpolator latInterpolator, lonInterpolator;
	private Drawable myPosDrawable, realPosDrawable;
	private Drawable myPosManualDrawable;
	private Drawable myPosArrowDrawable, realPosArrowDrawable;
	private Drawable bearingDrawable;

	protected IMapView mapView;

	// arrays of map elements (rims and icons)
	protected ArrayList<RimClickObject> activeRimObjects = new ArrayList<RimClickObject>();

	private ArrayList<RimClickObject> rimObjectPool = new ArrayList<RimClickObject>(5);

	protected PointF screenCenter, delta;
	protected Paint diskPaint, rimPaint, scalePaint, demoPaint; // paint  for position circles and ruler
	protected PointF paintPoint;
	private long downTime;
	protected float vMultiplier = 0f;
	
	private byte interactionState = INTERACTION_STATE_NONE;
	private PointF originalDown, lastInteractionPoint, lastTapPoint;
	protected Handler handler;

	protected Point tmpPoint;

	protected Matrix arrowMatrix, bearingMatrix;

	/**
	 * Fade drawn above the content footer
	 */
	private Drawable bottomFade;
	private Vibrator vibrator;
	private float currentBearing = 0;
	private boolean bearingAvailable = false;

	/**
	 * Screen coordinates for rendering my Position 
	 */
	private Point myPosDrawableHotSpot;

	/**
	 * Screen coordinates for rendering temporarily-manipulated position
	 */
	private Point myPosManualDrawableHotSpot;

	/**
	 * Screen coordinates for rendering real position
	 */
	private Point realPosDrawableHotSpot;
	protected Point myPosDrawPoint, realPosDrawPoint;
	protected boolean shallCenterScale = false;


	/**
	 * Clip bounds of the canvas currently drawn on.
	 */
	protected Rect tmpClipBounds;

	/**
	 * Runnable checking the current interaction state for possibly
	 * recognized gestures. This runnable shall be registered after
	 * the touch-down event.
	 */
	private Runnable longClickChecker = new Runnable() {

		@Override
		public void run() {
			longClickCheck();
		}
	};

	/**
	 * Runnable checking each time to make the map scroll if the
	 * dragged position extends the visible map.
	 */
	private Runnable dragInvalidator = new Runnable() {

		@Override
		public void run() {
			// Repeats every DRAG_ANIMATION_INTERVAL ms for as long as the state stays DRAGGING.
			// Any other state stops the loop, because the runnable is then not posted again.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				int deltaX = 0;
				int deltaY = 0;
				if (lastInteractionPoint.x < GuiSettings.MAP_SCROLL_RIM_WIDTH) {
					// Scroll speed grows with depth into the rim zone. Example: rim width 50, max
					// speed 20, finger at x = 10 gives (1 - 0.2) * 20 = 16, so scrollBy(-16, 0).
					deltaX = -(int) ((1 - (lastInteractionPoint.x / GuiSettings.MAP_SCROLL_RIM_WIDTH)) * GuiSettings.MAP_MAX_RIM_SCROLL_SPEED);
				} else if (lastInteractionPoint.x > mapView.getWidth() - GuiSettings.MAP_SCROLL_RIM_WIDTH) {
					float delta = mapView.getWidth() - lastInteractionPoint.x;
					deltaX = (int) ((1 - (delta / GuiSettings.MAP_SCROLL_RIM_WIDTH)) * GuiSettings.MAP_MAX_RIM_SCROLL_SPEED);
				}

				if (lastInteractionPoint.y < GuiSettings.MAP_SCROLL_RIM_WIDTH) {
					deltaY = -(int) ((1 - (lastInteractionPoint.y / GuiSettings.MAP_SCROLL_RIM_WIDTH)) * GuiSettings.MAP_MAX_RIM_SCROLL_SPEED);
				} else if (lastInteractionPoint.y > mapView.getHeight() - GuiSettings.MAP_SCROLL_RIM_WIDTH) {
					float delta = mapView.getHeight() - lastInteractionPoint.y;
					deltaY = (int) ((1 - (delta / GuiSettings.MAP_SCROLL_RIM_WIDTH)) * GuiSettings.MAP_MAX_RIM_SCROLL_SPEED);
				}

				mapView.scrollBy(deltaX, deltaY);

				handler.postDelayed(this, DRAG_ANIMATION_INTERVAL);
			}
		}
	};

	public ABasicOverlay(IMapView mapView) {
		tmpPoint = new Point();
		arrowMatrix = new Matrix();
		bearingMatrix = new Matrix();
		tmpClipBounds = new Rect();

		this.mapView = mapView;
		Context c = mapView.getContext();
		handler = new Handler();
		originalDown = new PointF();
		lastInteractionPoint = new PointF();
		lastTapPoint = new PointF();

		myPosDrawPoint = new Point();
		realPosDrawPoint = new Point();

		myPosDrawableHotSpot = new Point();
		myPosManualDrawableHotSpot = new Point();
		realPosDrawableHotSpot = new Point();

		// set icons
		setMyPositionDrawable(c.getResources().getDrawable(
				ResourceTranslator.getDrawableId("aq_map_marker_1")));
		setMyPositionDrawableHotSpot(
				(int) (12 * GuiSettings.SIZE_MULTIPLICATOR),
				myPosDrawable.getIntrinsicHeight());

		setMyPositionManualDrawable(c.getResources().getDrawable(
				ResourceTranslator.getDrawableId("aq_map_marker_manual")));
		setMyPositionManualDrawableHotSpot(
				(int) (12 * GuiSettings.SIZE_MULTIPLICATOR),
				myPosManualDrawable.getIntrinsicHeight());

		setRealPositionDrawable(c.getResources().getDrawable(
				ResourceTranslator.getDrawableId("aq_map_marker_real")));
		setRealPositionDrawableHotSpot(
				(int) (12 * GuiSettings.SIZE_MULTIPLICATOR),
				realPosDrawable.getIntrinsicHeight());

		myPosArrowDrawable = c.getResources().
				getDrawable(ResourceTranslator.getDrawableId(
						"aq_map_arrow_1"));
		realPosArrowDrawable = c.getResources().
				getDrawable(ResourceTranslator.getDrawableId(
						"aq_map_arrow_real"));
		bearingDrawable = c.getResources().getDrawable(
				ResourceTranslator.getDrawableId("aq_direction_arrow"));

		// construct points
		screenCenter = new PointF();
		delta = new PointF();

		// construct paints
		diskPaint = new Paint();
		diskPaint.setColor(PluginColors.map_InaccuracyDisk);
		diskPaint.setAlpha(50);
		diskPaint.setStyle(Paint.Style.FILL);

		rimPaint = new Paint();
		rimPaint.setColor(diskPaint.getColor());
		rimPaint.setAlpha(128);
		rimPaint.setAntiAlias(true);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(3.0f);

		scalePaint = new Paint();
		scalePaint.setColor(Color.BLACK);
		scalePaint.setAntiAlias(true);

		demoPaint = new Paint();
		demoPaint.setColor(Color.RED);
		demoPaint.setAntiAlias(true);
		demoPaint.setTextSize(PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE);

		paintPoint = new PointF();

		int c2 = PluginColors.shadowColorLight;

		// The gradient runs from the shadow colour to the same RGB at alpha 0, so the fades blend
		// into the map.
		int[] contentShadowColors = 
			{c2,
				Color.argb(0, Color.red(c2), Color.green(c2), Color.blue(c2))
			};
		bottomFade = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
				contentShadowColors);


		// The map view's context must be an Activity that contains the top_shadow view.
		FrameLayout topFade = (FrameLayout) ((Activity) mapView
				.getContext()).findViewById(
						ResourceTranslator.getWidgetId("top_shadow"));
		topFade.setMinimumHeight(PluginLayout.SHADOW_WIDTH_LIGHT);
		topFade.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				contentShadowColors));
		vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);

		// set starting position as current
		Coord latestPos = PushPluginController.instance().getLatestPosition();
		// With no known position, myPoint keeps its default-constructed value.
		if (latestPos != null)
			myPoint.set(latestPos);
	}

	/**
	 * Renders the Map Plugin. Most important method. Do not
	 * override this method. All drawing takes place here.
	 */
	public void draw(Canvas canvas, IMapView mapView, boolean shadow) {
		// Rim objects from the last frame go back to the pool before anything is drawn. After this
		// pass activeRimObjects holds only the arrows drawn in it, so tap hit tests match what is
		// on screen.
		rimObjectPool.addAll(activeRimObjects);
		activeRimObjects.clear();
		boolean invalidate = false;
		if (!shadow) {
			canvas.getClipBounds(tmpClipBounds);

			// extract absolute positions of circle
			screenCenter.x = mapView.getWidth() / 2;
			screenCenter.y = mapView.getHeight() / 2;

			//manage moving animation for my Position drawable
			Interpolators.Interpolator latCopy = latInterpolator;
			Interpolators.Interpolator lonCopy = lonInterpolator;
			if (latCopy != null && lonCopy != null) {
				long nanoTime = System.nanoTime();
				myPoint.setLat(latInterpolator.getValue(nanoTime));
				myPoint.setLon(lonInterpolator.getValue(nanoTime));

				// Each animation ends 500 ms (500000000 ns) after it starts. Clearing the
				// interpolators stops myPoint being overwritten and lets drawMyCircle draw the
				// accuracy disk again.
				if (nanoTime > latCopy.getEndX()) {
					latInterpolator = null;
					lonInterpolator = null;
				}
				// Requests another frame so the marker keeps moving until the animation ends.
				invalidate = true;
			}
			// The map may have been scrolled by dragInvalidator since the last touch event.
			// Converting the fixed screen point again keeps the dragged marker under the finger.
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				if (draggingUserPosition()){
					// overwrite user position, not coords
					mapView.pixels2Coord(dragPaintPoint.x, dragPaintPoint.y, myPoint);
				}
			}

			// convert coords to pixelPoints
			mapView.coord2Pixels(myPoint, myPosDrawPoint);
			mapView.coord2Pixels(realPoint, realPosDrawPoint);

			// draw circle
			drawMyCircle(canvas, mapView);
			if (!shouldDrawUserLocationOnTop()) {
				drawMyLocation(canvas);
			}

			// draw content
			invalidate |= drawContent(canvas, mapView);
			// draw my location on top of stuff
			if (shouldDrawUserLocationOnTop()) {
				drawMyLocation(canvas);
			}

			// draw on top, of my location
			invalidate |= drawOnTop(canvas, mapView);
			if (hasContentFooter()) {
				bottomFade.setBounds(0, tmpClipBounds.bottom
						- PluginLayout.SHADOW_WIDTH_LIGHT,
						tmpClipBounds.right, tmpClipBounds.bottom);
				bottomFade.draw(canvas);
			}
			paintPoint.x = 0;
			paintPoint.y = 0;

			drawScale(canvas, mapView);

			if (PositionSimulator.isRunning()) {
				String demoText = "* DEMO *";
				float x = tmpClipBounds.right - demoPaint.measureText(demoText);
				final float y = 20;
				demoPaint.setColor(Color.RED);
				canvas.drawText(demoText, x - 1, y - 1, demoPaint);
				demoPaint.setColor(Color.BLACK);
				canvas.drawText(demoText, x, y, demoPaint);
			}
			if (invalidate) {
				mapView.postInvalidate();
			}
		}
	}

	private void drawMyLocation(Canvas canvas) {
		// A position of exactly 0/0 counts as "no position yet", so no marker or bearing arrow is
		// drawn for it.
		if (myPoint.getLat() != 0 || myPoint.getLon() != 0) {
			if (bearingAvailable && bearingDrawable != null) {
				// Matrix steps run in order. First the bitmap's bottom centre moves to the origin,
				// then it rotates about that point, then it moves to the user point. So the arrow
				// pivots around the position. Example: a 20x40 bitmap is first shifted by (-10,
				// -40).
				bearingMatrix.reset();
				bearingMatrix.postTranslate(
						-bearingDrawable.getIntrinsicWidth() / 2,
						-bearingDrawable.getIntrinsicHeight());
				bearingMatrix.postRotate(currentBearing);
				bearingMatrix.postTranslate(myPosDrawPoint.x,
						myPosDrawPoint.y);
				canvas.drawBitmap(
						((BitmapDrawable) bearingDrawable).getBitmap(),
						bearingMatrix, null);
			}

			// The real position is drawn first, so the manual marker lies on top of it.
			if (isManualPositioned) {
				drawLocation(canvas, mapView, realPoint, realPosDrawable,
						realPosDrawableHotSpot, realPosArrowDrawable);
				drawLocation(canvas, mapView, myPoint, myPosManualDrawable,
						myPosManualDrawableHotSpot, myPosArrowDrawable);
			} else {
				drawLocation(canvas, mapView, myPoint, myPosDrawable,
						myPosDrawableHotSpot, myPosArrowDrawable);
			}
		}
	}

	/**
	 * @return true to draw the users location marker on top of the map overlay
	 */
	protected boolean shouldDrawUserLocationOnTop() {
		return true;
	}

	/**
	 * @return true if there is a visible content footer which assumes priority
	 */
	protected boolean hasContentFooter() {
		return false;
	}

	protected boolean draggingUserPosition() {
		return true;
	}

	/**
	 * You should introduce invalidate calls in this method
	 * when content moves/changes and the overlay shall be
	 * redrawn.
	 */
	protected abstract boolean drawContent(Canvas canvas, IMapView mapView);

	/**
	 * Optional, can be used for menu hooks in specific overlays
	 */
	protected boolean drawOnTop(Canvas canvas, IMapView mapView) {
		return false;
	}

	protected void setManualPositionTo(Coord nuPosition) {
		// feed the new manual position to the plugin controller
		PushPluginController.instance().feedPosition(nuPosition);
		long nowTime = System.nanoTime();

		// The interpolators must be built before myPoint.set below, because they read the old
		// position as their start value. draw() then moves myPoint from old to new over 0.5 s.
		latInterpolator = new Interpolators.HyperbelInterpolator(myPoint.getLat(),
				nuPosition.getLat(), nowTime, nowTime + 500000000);
		lonInterpolator = new Interpolators.HyperbelInterpolator(myPoint.getLon(),
				nuPosition.getLon(), nowTime, nowTime + 500000000);
		myPoint.set(nuPosition);
		// The map only pans when manual mode is already on. handleSearchResult sets the flag
		// before calling this for that reason.
		if (isManualPositioned) {
			mapView.animateTo(nuPosition);
		}
	}

	public void setManualPositioned(boolean nowManualPositioned) {
		isManualPositioned = nowManualPositioned;
	}

	/**
	 * Draws the position disk
	 */
	private void drawMyCircle(Canvas canvas, IMapView mapView) {
		// The accuracy disk is hidden while the position marker is animating.
		if (latInterpolator == null) {
			if (myPoint.getLat() != 0 || myPoint.getLon() != 0) {
				// draw the circle
				// compute radius of circle in target coord system
				// roughly 0.000009 degrees of latitude per meter
				double latDelta = myAccuracy * 0.000009;

				// TODO Use proper formula to get limits
				Coord measurePoint = isManualPositioned ? realPoint
						: myPoint;

				tmpCoord.setLat(measurePoint.getLat() + latDelta);
				tmpCoord.setLon(measurePoint.getLon());
				// tmpPoint is reused, so the first y must be read before the second call
				// overwrites it.
				int tmpY1 = mapView.coord2Pixels(measurePoint, tmpPoint).y;
				int tmpY2 = mapView.coord2Pixels(tmpCoord, tmpPoint).y;
				int circleRadius = Math.abs(tmpY1 - tmpY2);

				Point realPosDrawPoint = isManualPositioned ? this.realPosDrawPoint
						: myPosDrawPoint;

				canvas.drawCircle(realPosDrawPoint.x,
						realPosDrawPoint.y,
						circleRadius, diskPaint);

				// draw the outer circle
				canvas.drawCircle(realPosDrawPoint.x,
						realPosDrawPoint.y,
						circleRadius, rimPaint);

			}
		}
	}

	/**
	 * Draws the map scale
	 */
	protected void drawScale(Canvas canvas, IMapView mapView) {
		// do orthogonal measurement
		// 1: get coords for one screen length
		double latitudeSpan = Math.abs(mapView.pixels2Coord(0, 0,
				tmpCoord).getLat()
				- mapView.pixels2Coord(0, mapView.getHeight(), tmpCoord).getLat());

		// 2: compute swipe length in meters or yards IMPORTANT! We consider 1deg lat/ lon as equidistant! (no cosx included!)
		double latitudeUnits = latitudeSpan
				* (DefaultOptions.USE_METRIC_SYSTEM ? 111132.95277778
						: 121638.566666);// yards per degree of latitude

		// 3: get pixel to coord ratio absolute 
		float pixelsPerUnit = (float) (mapView.getHeight() / latitudeUnits);

		// 4: find scale which is the nearest and bigger than our length
		int representedUnits = 100;
		float measuredDistance;
		float rightEnd;
		// Doubles from 100 units until the bar is at least MIN_SCALE_WIDTH pixels. Example: 800 px
		// showing 0.01 degrees gives about 1111 m, or 0.72 px/m. Then 100 m is 72 px, which is
		// under 80, so the bar shows 200 m at 144 px. Labels are always 100 * 2^n.
		for (measuredDistance = representedUnits * pixelsPerUnit; measuredDistance < MIN_SCALE_WIDTH; measuredDistance = representedUnits
				* pixelsPerUnit) {
			representedUnits *= 2;
		}
		// This overwrites scaleLeftPadding for good, not just for this frame.
		if (shallCenterScale) {
			scaleLeftPadding = (canvas.getWidth() / 2)
					- (int) (measuredDistance / 2.0f);
		}
		rightEnd = scaleLeftPadding + measuredDistance;
		// draw scale
		// draw line
		canvas.drawLine(scaleLeftPadding, scaleTopPadding, rightEnd,
				scaleTopPadding, scalePaint);
		canvas.drawLine(scaleLeftPadding, scaleTopPadding, scaleLeftPadding,
				scaleTopPadding + 4, scalePaint);
		canvas.drawLine(rightEnd, scaleTopPadding, rightEnd,
				scaleTopPadding + 4, scalePaint);

		// draw text in that region where the line resides
		// find right unit in string

		String txt = Utilities.metersToString(representedUnits,
				!DefaultOptions.USE_METRIC_SYSTEM);

		// draw text, centered!
		float width = scalePaint.measureText(txt);
		// ascent() is negative, so subtracting it places the top of the text 3 px below the scale
		// line.
		canvas.drawText(txt, scaleLeftPadding + (measuredDistance / 2.0f)
				- width / 2, scaleTopPadding + 3 - scalePaint.ascent(),
				scalePaint);
	}

	protected void getRimLocation(Canvas c, Point toCheck, Point result) {
		// get rim start
		delta.x = toCheck.x - screenCenter.x;
		delta.y = toCheck.y - screenCenter.y;

		// A tiny value stands in for zero so the divisions below never divide by zero. A point
		// straight above or below the centre then falls to the top or bottom branch.
		if (delta.x == 0) {
			delta.x = 0.0000000000001f;
		}

		// determine on which rim we have to draw
		// use scalar products of the diagonals of the quad and the
		// 2 components of the vector Center->Waypoint
		final float eventSteepness = Math.abs(delta.y / delta.x);
		final float edgeSteepness = Math.abs((float) tmpClipBounds.height()
				/ (float) tmpClipBounds.width());
		// If |dy/dx| is below height/width, the ray leaves through a side edge, otherwise through
		// the top or bottom. Example: centre (240,400) and point (-240,500) give delta (-480,100).
		// Steepness 0.21 is below 800/480, so it binds left with vMultiplier 0.5 and y = 400 + 50
		// = 450.
		if (delta.x < 0 && eventSteepness < edgeSteepness) {
			// bind to left rim
			vMultiplier = -(screenCenter.x / delta.x);
			result.x = 0;
			result.y = (int) (screenCenter.y + vMultiplier * delta.y);
			
		} else if (delta.x > 0 && eventSteepness < edgeSteepness) {
			// bind to right rim
			vMultiplier = (tmpClipBounds.width() - screenCenter.x) / delta.x;
			result.x = tmpClipBounds.right;
			// The arrow sits centred on the edge point. The clamps below then keep the whole
			// bitmap inside the clip bounds, so an arrow near a corner slides along the edge and
			// is not cut off.
			result.y = (int) (screenCenter.y + vMultiplier * delta.y);
			
		} else {
			if (delta.y < 0) {
				// bind to top rim
				vMultiplier = (-(screenCenter.y / delta.y));
				result.x = (int) (screenCenter.x + vMultiplier * delta.x);
				result.y = 0;
				
			} else {
				// bind to bottom rim
				vMultiplier = (c.getHeight() - screenCenter.y)
						/ delta.y;
				result.x = (int) (screenCenter.x + vMultiplier * delta.x);
				result.y = tmpClipBounds.height();
				
			}
		}
		// The result is clamped into the clip bounds for rounding and large vectors.
		result.x = com.valtevo.me.client_modules.android.tools.Utilities.clamp(result.x, 0, tmpClipBounds.width());
		result.y = com.valtevo.me.client_modules.android.tools.Utilities.clamp(result.y, 0, tmpClipBounds.height());
	}

	/**
	 * Draws a given location symbol on given position.
	 * If the position lies outside the clipBounds of the given canvas,
	 * the method draws an arrow pointing from the center of the canvas
	 * to the given coordinate
	 * 
	 * @param c - the canvas to draw on
	 * @param mapView - the mapView to draw the position on
	 * @param pos - the map position (Lat/Lon) to draw
	 * @param onDrawable - the drawable to draw at the given position
	 * @param onHotSpot - the exact position in the onDrawable
	 * which represents the actual position (i.e. needle tip)
	 * @param offDrawable - the drawable arrow to draw if the
	 * given position lies outside the clipBounds of the given
	 * canvas.
	 */
	protected void drawLocation(Canvas c, IMapView mapView, Coord pos,
			Drawable onDrawable, Point onHotSpot, Drawable offDrawable) {

		mapView.coord2Pixels(pos, tmpPoint);
		// A point counts as off screen if it lies left of 0, within ARROW_MARGIN of the right or
		// top edge, or below the bottom. Only then is an edge arrow drawn instead of the marker.
		if (tmpPoint.x < 0
				|| tmpPoint.x > tmpClipBounds.width() - ARROW_MARGIN
				|| tmpPoint.y < ARROW_MARGIN
				|| tmpPoint.y > tmpClipBounds.height()) {
			// get direction which we have to draw an arrow from
			// use scalar products of the diagonals of the quad and the
			// 2 components of the vector Center->Waypoint
			delta.x = tmpPoint.x - screenCenter.x;
			delta.y = tmpPoint.y - screenCenter.y;

			if (delta.x == 0) {
				delta.x = 0.0000000000001f;
			}
			float rotDegrees;
			final float eventSteepness = Math.abs(delta.y / delta.x);
			final float edgeSteepness = Math.abs((float) tmpClipBounds.height()
					/ (float) tmpClipBounds.width());
			if (delta.x < 0 && eventSteepness < edgeSteepness) {
				// bind to left rim
				vMultiplier = -(screenCenter.x / delta.x);
				paintPoint.x = 0;
				paintPoint.y = screenCenter.y + vMultiplier * delta.y
						- offDrawable.getIntrinsicHeight() / 2;
				rotDegrees = (float) Math.atan(delta.y / delta.x) * 45f - 90f;
				
			} else if (delta.x > 0 && eventSteepness < edgeSteepness) {
				// bind to right rim
				vMultiplier = (c.getWidth() - screenCenter.x) / delta.x;
				paintPoint.x = tmpClipBounds.right - offDrawable.getIntrinsicWidth();
				paintPoint.y = screenCenter.y + vMultiplier * delta.y
						- offDrawable.getIntrinsicHeight() / 2;
				rotDegrees = (float) Math.atan(delta.y / delta.x) * 45f + 90f;
				
			} else {
				if (delta.y < 0) {
					// bind to top rim
					vMultiplier = -(screenCenter.y / delta.y);
					paintPoint.x = screenCenter.x + vMultiplier * delta.x
							- offDrawable.getIntrinsicWidth() / 2;
					paintPoint.y = 0;
					rotDegrees = -(float) Math.atan(delta.x / delta.y) * 45f;
					
				} else {
					// bind to bottom rim
					vMultiplier = (c.getHeight() - screenCenter.y) / delta.y;
					paintPoint.x = screenCenter.x + vMultiplier * delta.x
							- offDrawable.getIntrinsicWidth() / 2;
					paintPoint.y = tmpClipBounds.height() - offDrawable.getIntrinsicHeight();
					rotDegrees = -(float) Math.atan(delta.x / delta.y) * 45f - 180f;
					
				}
			}

			paintPoint.x = com.valtevo.me.client_modules.android.tools.Utilities.clamp(paintPoint.x, 0f,
					tmpClipBounds.width() - offDrawable.getIntrinsicWidth());
			paintPoint.y = com.valtevo.me.client_modules.android.tools.Utilities.clamp(paintPoint.y, 0f,
					tmpClipBounds.height() - offDrawable.getIntrinsicHeight());

			// The tap target is the unrotated bitmap rectangle. It is stored with the point it
			// leads to, so tappedOnRimClickObject can pan there.
			RimClickObject nuRimObject = getNewRimObject();
			nuRimObject.coord.set(pos);
			nuRimObject.rect.left = (int) paintPoint.x;
			nuRimObject.rect.top = (int) paintPoint.y;
			nuRimObject.rect.right = 
					(int) (paintPoint.x + offDrawable.getIntrinsicWidth());
			nuRimObject.rect.bottom = 
					(int) (paintPoint.y + offDrawable.getIntrinsicHeight());
			activeRimObjects.add(nuRimObject);

			// The arrow rotates about its own centre: first centre on the origin, then rotate,
			// then move to paintPoint.
			arrowMatrix.reset();
			arrowMatrix.postTranslate(-offDrawable.getIntrinsicWidth() / 2, -offDrawable.getIntrinsicHeight() / 2);
			arrowMatrix.postRotate(rotDegrees);
			arrowMatrix.postTranslate(
					paintPoint.x + offDrawable.getIntrinsicWidth() / 2, paintPoint.y + offDrawable.getIntrinsicHeight() / 2);
			c.drawBitmap(((BitmapDrawable) offDrawable).getBitmap(),
					arrowMatrix, null);
		} else {
			// Places the drawable so its hot spot falls on the point. With the hot spots set in
			// the constructor (x = 12 * SIZE_MULTIPLICATOR, y = intrinsic height), the bottom of
			// the pin marks the position.
			onDrawable.setBounds(tmpPoint.x - onHotSpot.x, tmpPoint.y - onHotSpot.y,
					tmpPoint.x - onHotSpot.x + onDrawable.getIntrinsicWidth(),
					tmpPoint.y - onHotSpot.y + onDrawable.getIntrinsicHeight());
			onDrawable.draw(c);
		}
	}

	protected RimClickObject getNewRimObject() {
		// Reuses pooled objects so drawing arrows each frame does not allocate new ones.
		return rimObjectPool.isEmpty() ? new RimClickObject() : rimObjectPool.remove(0);
	}

	/**
	 * Set current position from plugin controller
	 */
	public void updateUserPosition() {
		myAccuracy = PushPluginController.instance().getLatestRealPositionAccuracy();
		if (PushPluginController.instance().getCurrentStatus().isManuallyPositioning()) {
			Coord latestPosition = PushPluginController.instance().getLatestPosition();
			
			// In manual mode the marker takes the latest position and the real fix is kept
			// separately. Otherwise both are set to the latest position.
			myPoint.setLat(latestPosition.getLat());
			myPoint.setLon(latestPosition.getLon());
			
			Coord latestReal = PushPluginController.instance().getLatestRealPosition();
			if (latestReal != null) {
				realPoint.setLat(latestReal.getLat());
				realPoint.setLon(latestReal.getLon());
			}
		} else {
			Coord latestPosition = PushPluginController.instance().getLatestPosition();
			if (latestPosition != null) {
				myPoint.setLat(latestPosition.getLat());
				myPoint.setLon(latestPosition.getLon());
				
				realPoint.setLat(latestPosition.getLat());
				realPoint.setLon(latestPosition.getLon());
			}
		}
	}

	protected byte getInteractionState() {
		return interactionState;
	}


	private void switchInteractionState(byte nuInteractionState) {
		if (nuInteractionState == INTERACTION_STATE_DOWN) {
			// longClickCheck needs more than 400 ms since downTime. The 2 ms extra delay keeps the
			// check from running too early. The runnable is never removed. A stale run after an
			// up, a pan, or a newer down finds the wrong state or too little elapsed time and does
			// nothing.
			handler.postDelayed(longClickChecker, 402);
		} else if (nuInteractionState == INTERACTION_STATE_DRAGGING) {
			// Interpolators are cleared so draw() does not overwrite the dragged position with a
			// running animation.
			latInterpolator = null;
			lonInterpolator = null;
			handler.post(dragInvalidator);
		}
		// The hook runs before the field changes, so during the call getInteractionState() still
		// returns the old state.
		onInteractionStateSwitched(interactionState, nuInteractionState);
		interactionState = nuInteractionState;
	}

	protected void onInteractionStateSwitched(byte interactionStateOld,
			byte nuInteractionState) {
		if (nuInteractionState == INTERACTION_STATE_DRAGGING) {
			// Entering a drag reports the current marker position and turns on manual positioning.
			PushPluginController.instance().feedPosition(myPoint);
			PushPluginController.instance().toggleManualPositioning(true);
		}
	}

	/**
	 * Checks if the last registered actionDowns could be
	 * a long click. If so, a vibrator feedback will be given
	 * and the map will transist into drag-mode.
	 */
	protected void longClickCheck() {
		if (interactionState == INTERACTION_STATE_DOWN 
				&& System.currentTimeMillis() - downTime > 400) {
			// Checks run in this order: own marker (starts a drag), then real marker (revert),
			// then overlay elements. Any long press that is not a drag ends in PANNING.
			if (longClickHit(originalDown)) {
				// start dragging immediately
				switchInteractionState(INTERACTION_STATE_DRAGGING);
				vibrator.vibrate(50);
			}  else if (realPosLongClicked()) {
				revertToRealPositioning();
				vibrator.vibrate(50);
				switchInteractionState(INTERACTION_STATE_PANNING);
			} else if (elementLongClicked()) {
				switchInteractionState(INTERACTION_STATE_PANNING);
				vibrator.vibrate(50);
			} else {
				switchInteractionState(INTERACTION_STATE_PANNING);
			}
		}
	}

	protected void revertToRealPositioning() {
		isManualPositioned = false;
		long nowTime = System.nanoTime();
		latInterpolator = new Interpolators.HyperbelInterpolator(myPoint.getLat(),
				realPoint.getLat(), nowTime, nowTime + 500000000);
		lonInterpolator = new Interpolators.HyperbelInterpolator(myPoint.getLon(),
				realPoint.getLon(), nowTime, nowTime + 500000000);
		// As in setManualPositionTo, the interpolators start from the old myPoint before it is
		// replaced.
		myPoint.set(realPoint);

		PushPluginController.instance().toggleManualPositioning(false);
		if (mapView != null) {
			mapView.animateTo(myPoint);
		}
	}

	/**
	 * Called after a long click was performed at the
	 * currently registered interaction point. This
	 * method must be invoked immediately after the
	 * long click was performed to prevent false results.<br/>
	 * This method should return true if the registered
	 * long-click point fits to an element of the current
	 * overlay, so that the interaction can be handled
	 * specifically by it.
	 * @return true, if the long-click point fits an element
	 */
	protected abstract boolean elementLongClicked();

	/**
	 * Checks if the real position marker was hit by the
	 * registered long click.<br/>
	 * When this method returns true, the overlay reverts
	 * to the real position.
	 * @return true, if the long-click point roughly equals the real position marker
	 */
	protected boolean realPosLongClicked() {
		// The hit centre is half the icon height above the anchor point, which is the middle of a
		// bottom-anchored marker.
		float x = originalDown.x - realPosDrawPoint.x;
		float y = originalDown.y
				- (realPosDrawPoint.y - realPosDrawable.getIntrinsicHeight() / 2);
		float distance = (float) Math.sqrt(x * x + y * y);
		return distance < GuiSettings.MAP_MAX_HIT_DISTANCE;
	}

	/**
	 * Checks if the given point's area is hit by the overlay,
	 * i.e. if the user has long clicked an element of this
	 * overlay.<br/>
	 * When this method returns true, drag and drop positioning
	 * is immediately permitted.
	 * @return true, if the given point equals roughly a displayed element
	 */
	protected boolean longClickHit(PointF clickPos) {
		float x = clickPos.x - myPosDrawPoint.x;
		float y = clickPos.y
				- (myPosDrawPoint.y - myPosDrawable.getIntrinsicHeight() / 2);
		float distance = (float) Math.sqrt(x * x + y * y);
		return distance < GuiSettings.MAP_MAX_HIT_DISTANCE;
	}

	private void setDragPaintPoint(MotionEvent event) {
		dragPaintPoint.x = (int) event.getX();
		// The point is shifted up by MAP_DRAGDROP_YOFFSET so the dragged marker shows above the
		// finger instead of under it.
		dragPaintPoint.y = ((int) event.getY()) - GuiSettings.MAP_DRAGDROP_YOFFSET;
	}

	/**
	 * Called internally to handle the touch events occurring while
	 * the overlay is on top.
	 * 
	 * @param event the event causing the touch
	 * @param mapView the mapView
	 * @return false if event should be handled by the superclass
	 */
	public boolean handleTouchEvent(MotionEvent event, IMapView mapView) {
		// get Action
		lastInteractionPoint.x = event.getX();
		lastInteractionPoint.y = event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			switchInteractionState(INTERACTION_STATE_DOWN);
			originalDown.x = event.getX();
			originalDown.y = event.getY();
			setDragPaintPoint(event);
			// set timer for longer click; use the current time in ms
			downTime = System.currentTimeMillis();

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			float xDelta = originalDown.x - event.getX();
			float yDelta = event.getY() - originalDown.y;
			// check dynamic
			if (interactionState == INTERACTION_STATE_DOWN 
					&& new PointF(xDelta, yDelta).length() > GuiSettings.CLICK_TOLERANCE) {
				// move occurred immediately after down
				// so this is a change to panning/scrolling
				switchInteractionState(INTERACTION_STATE_PANNING);
			}

			if (interactionState == INTERACTION_STATE_DRAGGING) {
				// check on dragging mode
				setDragPaintPoint(event);
				moveDragObject(mapView.pixels2Coord(
						dragPaintPoint.x, dragPaintPoint.y, tmpCoord));

				// Move events during a drag are consumed so the map does not pan as well.
				return true;
			}
		} else {

			// check for a tap
			if (PointF.length(event.getX() - originalDown.x,
					event.getY() - originalDown.y) < TAP_DELTA) {
				float doubleTapDistance = PointF.length(
						event.getX() - lastTapPoint.x,
						event.getY() - lastTapPoint.y);
				// Tap handling goes in order: real marker, then edge arrows, then the overlay's
				// handleTap, then double-tap zoom. The first match wins.
				if (tappedOnRealPosition(event.getX(), event.getY()) 
						&& shouldRevertToRealPosition()) {
					revertToRealPositioning();
				} else {

					// check for a rim click
					Coord nuFocusPoint;
					if ((nuFocusPoint = tappedOnRimClickObject(event.getX(), event.getY())) != null) {
						// pan to 
						mapView.animateTo(nuFocusPoint);
					} else {

						// check completely abstract tap handling
						boolean handledInOverlay = handleTap(event.getX(), event.getY());

						// A second tap within DOUBLE_TAP_DELTA (15 px) of the last one zooms.
						// Timing is not checked, only distance.
						if (!handledInOverlay && doubleTapDistance < DOUBLE_TAP_DELTA) {
							mapView.zoomInFixing((int) event.getX(), (int) event.getY());

							/**
							 * As we have just performed a zoom caused by the
							 * double tap, we don't want the third click also to
							 * cause another zoom. So we reset the last tap
							 * point coords and forget about it. 
							 */
							lastTapPoint.x = -100;
							lastTapPoint.y = -100;
						} else {
							lastTapPoint.x = event.getX();
							lastTapPoint.y = event.getY();
						}
					}
				}
			} else {
				// -100,-100 lies off screen, so the next tap can never count as the second tap of
				// a double tap.
				lastTapPoint.x = -100;
				lastTapPoint.y = -100;
			}
			// reset interaction
			if (interactionState == INTERACTION_STATE_DRAGGING) {
				draggingDone(event);
			}
			switchInteractionState(INTERACTION_STATE_NONE);
		}
		// Apart from move events during a drag, events are always passed on to the map.
		return false;
	}

	/**
	 * @return whether or not to just revert to real position and consume
	 * the event when tapping on the real position disk. Override in subclasses
	 * to return false and display the own position icon.
	 */
	protected boolean shouldRevertToRealPosition() {
		return true;
	}

	/**
	 * Method invoked when the dragging object has moved by
	 * the passed gesture.
	 * The method simply cascades the pixel coordinates transformed
	 * to map coordinates into the user position overlay element.
	 *
	 * @param fromPixels the pixel coords from the gesture
	 */
	protected void moveDragObject(Coord fromPixels) {
		myPoint.setLat(fromPixels.getLat());
		myPoint.setLon(fromPixels.getLon());
	}

	/**
	 * Called as soon as the drag event has been finished
	 * and we have just called ACTION_UP for the dragging
	 * element.<br/>
	 * The own position element has finished dragging
	 * and is now available on a new location.
	 *
	 * @param event - the motion which ended the drag.
	 * You can use this call to get the x/y coords of the map.
	 */
	protected void draggingDone(MotionEvent event) {
		float xDistance = myPosDrawPoint.x - realPosDrawPoint.x;
		float yDistance = myPosDrawPoint.y - realPosDrawPoint.y;

		// Uses the draw points of the last frame. A drop within MAP_SNAP_BACK_MAX_DISTANCE pixels
		// of the real marker returns to real positioning. Otherwise the new position is reported.
		if (Math.sqrt(xDistance * xDistance + yDistance * yDistance)
				< GuiSettings.MAP_SNAP_BACK_MAX_DISTANCE) {
			// snap back to real position as distance is near enough
			revertToRealPositioning();
		} else {
			PushPluginController.instance().feedPosition(myPoint);
		}
	}

	/**
	 * Checks whether the given pixel coords fit the real positioning
	 * drawable of this overlay.
	 * @param x x position of tap
	 * @param y y position of tap
	 * @return true if the icon was hit by the given coords
	 */
	private boolean tappedOnRealPosition(float x, float y) {
		float deltaX = x - realPosDrawPoint.x;
		float deltaY = (realPosDrawPoint.y - realPosDrawable.getIntrinsicHeight() / 2) - y;
		return Math.sqrt(deltaX * deltaX + deltaY * deltaY) < GuiSettings.MAP_MAX_HIT_DISTANCE;
	}

	private Coord tappedOnRimClickObject(float xF, float yF) {
		int x = (int) xF;
		int y = (int) yF;
		// Searches newest first, so where arrows overlap, the one drawn last (on top) takes the
		// tap.
		for (int i = activeRimObjects.size()-1; i>=0; i--) {
			if (activeRimObjects.get(i).rect.contains(x, y)) {
				return activeRimObjects.get(i).coord;
			}
		}
		return null;
	}

	/**
	 * Called back for a handled tap event. This is the tap event
	 * which was derived from a down event with subsequent up event
	 * without receiving a double tap anywhere near the certain device.<br />
	 * You can handle this event on the map in specific overlays.
	 * @param x - the x position (screen) of the tap
	 * @param y - the y position (screen) of the tap
	 * @return true to signal that you fully consume this tap
	 */
	public abstract boolean handleTap(float x, float y);

	/**
	 *  Delegate method for self-managed touch events.
	 *
	 * @param event the event passed in by the map or pagerview
	 * 
	 * @return true if the event shall not be passed to the invoker of the
	 * overlay handlers. (refer to the Android documentation)
	 */
	public boolean onTouchEvent(MotionEvent event, IMapView mapView) {
		return handleTouchEvent(event, mapView);
	}

	/**
	 * Safe clean up
	 */
	public void cleanUp() {
		diskPaint = null;
		myPosDrawable = null;
		myPosArrowDrawable = null;
		vibrator = null;
		mapView = null;
		bottomFade = null;
		doCleanUp();
	}

	/**
	 * Called by the MapActivity to give the user a chance to change the option
	 * menu upon calling the same. Just override if you want to intervene and
	 * add whatever content is necessary.
	 * Be sure to be polite and check for the passed parameter beeing null.
	 * 
	 * @param screen
	 * @param menuToEnrich
	 */
	public void enrichMenu(Activity screen, Menu menuToEnrich) {

	}

	/**
	 * Only implement if you register a handler
	 * 
	 * @param address the selected address from the map service callback
	 */
	public void handleSearchResult(IAddress address) {
		// The manual flag is set before setManualPositionTo so that call pans the map to the
		// result.
		setManualPositioned(true);
		// convert address to overlay specific search result
		setManualPositionTo(new Coord(address.getPosition()));
		PushPluginController.instance().toggleManualPositioning(true);
		toastNewPosition(address);
	}

	/**
	 * The super implementation is the fallback for the plugin and simply toastes
	 * the new position.
	 * @param ad the address which will be toasted
	 */
	private void toastNewPosition(IAddress ad) {
		if (ad != null) {
			// build place
			String locName = null;

			// Name order: display address, then address line plus city, then city, country, zip
			// code. With none of these, no toast is shown.
			if (ad.displayAddress() != null) {
				locName = ad.displayAddress();
			} else if (ad.getAddressLine() != null) { // addrline
				locName = ad.getAddressLine();

				if (ad.getCityName() != null) {
					locName += ", " + ad.getCityName();
				}

			} else if (ad.getCityName() != null) {// stadt
				locName = ad.getCityName();
			} else if (ad.getCountryString() != null) { //land
				locName = ad.getCountryString();
			} else if (ad.getZipCode() != null) {
				locName = ad.getZipCode();
			} else {
				return;
			}
			// and now output the search result
			Toast.makeText( //toast output
					mapView.getContext(),
					String.format(
							ResourceTranslator.getString(
									ValtevoApplication.getAppContext(),
									"position_set_confirmation"),
							locName),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @return true, if the overlay shall always display the search bar
	 */
	public boolean alwaysShowSearchBar() {
		return false;
	}

	/**
	 * Asks the overlay for a specific reference coordinate for navigation.
	 * Can be used e.g. to determine the item on which the user has touched.
	 * <br/> The call will return the current position of the PluginController
	 * @return null, if this overlay covers navigation capabilities
	 */
	public Coord getNavigationTarget() {
		return PushPluginController.instance().getLatestPosition();
	}

	/**
	 * Asks the overlay for a specific reference coordinate for navigation.
	 * Can be used e.g. to determine the item on which the user has touched.
	 * 
	 * @return null, if this overlay covers navigation capabilities
	 */
	public String getNavigationTargetName() {
		return "";
	}

	/**
	 * Hook for trackball events
	 * 
	 * @return true if the event was consumed
	 */
	public boolean onTrackballEvent(MotionEvent event, IMapView mapView) {
		return false;
	}

	/**
	 * Signs whether or not to display the Navigate To menu item
	 * @return false, if you don't want to display the item
	 */
	public boolean showNavigateToMenuItem() {
		return false;
	}

	/**
	 * Overlays supporting multiple legend views
	 * 
	 * @return number of legend pages
	 */
	public int getLegendFrameCount() {
		return 0;
	}

	/**
	 * For multiple legend views
	 * 
	 * @param index new index of legend view
	 * @param isShown whether or not the legend should be displayed
	 */
	public void changeIndex(int index, boolean isShown) {

	}

	/**
	 * For multiple legend views, as the legend should display the currently
	 * displayed page
	 * 
	 * @return index of the current legend view
	 */
	public int getCurrentIndex() {
		return 0;
	}

	/**
	 * Fetches the pixel coords of the colored element at given map position
	 * 
	 * @return pixels
	 */
	public int getColorToLegendIndex(int y) {
		return 0;
	}

	/**
	 * Hook
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Hook
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * @return an object that implements ISearchResultHandler if you want
	 * your overlay to connect to the MapActivity navbar as default entry
	 * point to search interactions.
	 */
	public ISearchResultHandler getSearchResultHandler() {
		return null;
	}

	/**
	 * For third party user of this class. Show the manual position from 
	 * a custom search function
	 * @param lastSearchString String to finds stuff
	 */
	public void doSearch(String lastSearchString) {
	}

	/**
	 * @return true if this overlay allows an address find procedure
	 */
	public boolean hasSearchResultFinder() {
		return false;
	}

	/**
	 * Implement to perform any cleanup/unload logic of factories and singletons
	 */
	public abstract void doCleanUp();

	/**
	 * Intended to give the user a hint to the real position. Call isManuallyPositioned
	 * from the PushPluginController and return the boundaries respectively.
	 * 
	 * @param topLeft
	 * @param bottomRight
	 */
	public abstract void getContentBoundingCoordinates(
			Coord topLeft, Coord bottomRight);

	/**
	 * Called when current plugin status or filter changes.
	 * In a request to invalidate content, the server may
	 * return data that is not yet requested by the overlay.
	 */
	public abstract void invalidateContentSynch();

	/**
	 * Called when GPS position or plugin status changes.
	 * In a request to invalidate content, the server will
	 * return boundary data up to the extends of the current
	 * visible map only. This is convenient for updates upon
	 * passive movement of the user position only.
	 * @see #invalidateContentSynch()
	 */
	public abstract void requestRepaint();

	/**
	 * Can return true to display the show route button
	 */
	public abstract boolean showRouteButton();

	/**
	 * Sets the hot spot of the real position drawable
	 * @param x
	 * @param y
	 */
	protected void setRealPositionDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(realPosDrawableHotSpot, x, y);
	}

	/**
	 * Sets the hot spot of the manual position drawable
	 * @param x
	 * @param y
	 */
	protected void setMyPositionManualDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(myPosManualDrawableHotSpot, x, y);
	}

	/**
	 * Sets the hot spot of the own position drawable
	 * @param x
	 * @param y
	 */
	protected void setMyPositionDrawableHotSpot(int x, int y) {
		setDrawableHotSpot(myPosDrawableHotSpot, x, y);
	}

	/**
	 * Sets the drawable to be used for the manual positioning
	 * @param myManualPosDrawable 
	 */
	protected void setMyPositionManualDrawable(Drawable myManualPosDrawable) {
		myPosManualDrawable = myManualPosDrawable;
	}

	/**
	 * Sets the drawable to be used for the real position
	 * @param realPosDrawable 
	 */
	protected void setRealPositionDrawable(Drawable realPosDrawable) {
		this.realPosDrawable = realPosDrawable;
	}

	private void setDrawableHotSpot(Point hotspot, int x, int y) {
		hotspot.x = x;
		hotspot.y = y;
	}

	/**
	 * Sets the drawable to be used for the positioning
	 * 
	 * @param myPosDrawable
	 */
	protected void setMyPositionDrawable(Drawable myPosDrawable) {
		this.myPosDrawable = myPosDrawable;
	}

	/**
	 * @param quickTipFirstMap
	 * @return if it should be displayed
	 */
	public boolean shouldShowQuicktip(byte quickTipFirstMap) {
		return true;
	}

	/**
	 * Hook for resume of overlay. Implement to resume threads like ad loaders etc.
	 */
	protected void onResume() {
	}

	/**
	 * Hook for pause of overlay. Implement to pause threads like ad loaders etc.
	 */
	protected void onPause() {
	}

	/**
	 * Dialog customization hook of overlay. Ovveride empty implemented methods
	 * and introduce to the parent class calls
	 */
	public Dialog onCreateDialog(int id) { 
		return null;
	}

	/**
	 * Activity result hook of overlay. Override empty implemented methods
	 * and introduce to the parent class calls
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	}

	public void bearingChanged(boolean compassAvailable, float bearing) {
		bearingAvailable = compassAvailable;
		// Truncates toward zero in 10 degree steps (47.9 becomes 40, -47.9 becomes -40). The view
		// is only redrawn when the step changes.
		float f = (int) (bearing / 10) * 10;
		if (f != currentBearing) {
			currentBearing = f;
			mapView.postInvalidate();
		}
	}

	public boolean isBearingAvailable() {
		return bearingAvailable;
	}

	public boolean showGotoMenu() {
		return true;
	}

	public static class RimClickObject {
		/** whether to identify, whether the click hit the rim object or not */
		public Rect rect;
		/** coords of the rim arrow*/
		public Coord coord;

		public RimClickObject() {
			rect = new Rect();
			coord = new Coord();	
		}
	}
}
