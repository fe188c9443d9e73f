/*
 * Lets the user replace the reported position with a point on the map. A tap turns the screen
 * pixel into a coordinate, stores it as the manual position and switches the shared
 * PushPluginController to manual positioning. A trackball release uses the view center instead.
 * The overlay draws nothing of its own. Its footer row, built by the factory, holds a label and a
 * revert button whose enabled state follows the inherited isManualPositioned flag. The first map
 * frame is a fixed box around the controller's latest position.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Centers on last received position. Allows for choosing Map positions. Completed via map screen
 * footer.
 */
public class PickFakePositionOverlay extends ABasicOverlay {

	/**
	 * Half the side of the first frame, in degrees. For a latest position of lat 50.0 and lon
	 * 10.0, the frame runs from 50.018/9.982 at the upper left to 49.982/10.018 at the lower
	 * right.
	 */
	private static final double	START_ZOOM_RADIUS		= 0.018;

	private TextView							doneLabel;

	private Button								revertButton;

	public PickFakePositionOverlay(final BasicMapScreen mapScreen, final IMapView mapView, final LinearLayout bottomRow) {
		super(mapView);
		mapScreen.getHeader().showTitle(mapScreen.getMapScreen().getResources().getString(ResourceTranslator.getStringId("change_your_location")));
		revertButton = (Button) bottomRow.findViewById(ResourceTranslator.getWidgetId("but_revert_to_real_position"));
		// Matches the manual state held when the overlay is built, so revert can be clicked only
		// once a manual position exists.
		revertButton.setEnabled(isManualPositioned);
		revertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				revertToRealPositioning();
			}

		});
		revertButton.setText(ResourceTranslator.getString(mapScreen.getMapScreen(), "return_to_real_position"));
		doneLabel = (TextView) bottomRow.findViewById(ResourceTranslator.getWidgetId("label"));
		doneLabel.setText(ResourceTranslator.getString(mapScreen.getMapScreen(), "pick_your_virtual_position"));
		doneLabel.setTextColor(PluginColors.listscreen_Headline);
	}

	@Override
	public boolean alwaysShowSearchBar() {
		return true;
	}

	@Override
	public void doCleanUp() {
		// Nothing to do in this implementation.
	}

	@Override
	protected boolean drawContent(final Canvas canvas, final IMapView mapView) {
		return false;
	}

	@Override
	public void getContentBoundingCoordinates(final Coord upperLeft, final Coord lowerRight) {
		Coord myPos = PushPluginController.instance().getLatestPosition();
		if (myPos == null) {
			myPos = new Coord(48.1, 11.8); // Fallback position, just for display.
		}
		upperLeft.setLat(myPos.getLat() + START_ZOOM_RADIUS);
		upperLeft.setLon(myPos.getLon() - START_ZOOM_RADIUS);
		lowerRight.setLat(myPos.getLat() - START_ZOOM_RADIUS);
		lowerRight.setLon(myPos.getLon() + START_ZOOM_RADIUS);
	}

	@Override
	public boolean handleTap(final float x, final float y) {
		// The tapped coordinate is applied before the controller is switched to manual
		// positioning, so that no empty manual position is reported.
		setManualPositionTo(mapView.pixels2Coord((int) x, (int) y, null));
		PushPluginController.instance().toggleManualPositioning(true);
		setManualPositioned(true);
		return true;
	}

	@Override
	public void invalidateContentSynch() {
		// Nothing to do in this implementation.
	}

	@Override
	public boolean onTrackballEvent(final MotionEvent event, final IMapView mapView) {
		boolean ret = true;
		// A trackball press is consumed without action; the release sets the position to the view center.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setManualPositioned(true);
				// Integer halves of the clip bounds give the center pixel; for example, 480x800
				// gives pixel 240,400.
				setManualPositionTo(mapView.pixels2Coord(tmpClipBounds.width() / 2, tmpClipBounds.height() / 2, null));
			} else {
				// Other actions, such as moves, return false so the event is not consumed.
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void requestRepaint() {
		// Nothing to do in this implementation.
	}

	@Override
	public void setManualPositioned(final boolean nowManualPositioned) {
		super.setManualPositioned(nowManualPositioned);
		// The enable update is posted to the button's message queue, so this can be called off the
		// UI thread. The runnable reads the flag when it runs, not when it is posted.
		revertButton.post(new Runnable() {

			@Override
			public void run() {
				revertButton.setEnabled(isManualPositioned);
			}
		});
	}

	@Override
	protected boolean elementLongClicked() {
		return false;
	}

	@Override
	public boolean showRouteButton() {
		return false;
	}

	@Override
	protected boolean hasContentFooter() {
		return true;
	}

}
