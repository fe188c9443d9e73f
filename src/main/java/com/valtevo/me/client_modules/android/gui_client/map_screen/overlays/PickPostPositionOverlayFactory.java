/*
 * Builds the overlay for choosing a post position in a dialog. The ok/cancel footer is inflated
 * and set first, then a start coordinate is chosen and passed on with the request id. The start is
 * the controller's latest position. It is replaced by the preset lat/lon extras when either of
 * them is nonzero, so a preset of exactly 0.0/0.0 counts as absent.
 */
package com.valtevo.me.client_modules.android.gui_client.map_screen.overlays;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.map_screen.ABasicOverlay;
import com.valtevo.me.client_modules.android.gui_client.map_screen.BasicMapScreen;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapOverlayFactory;
import com.valtevo.me.client_modules.android.gui_client.map_screen.IMapView;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Lets the user pick a position for posts in the context of a dialog.
 */
public class PickPostPositionOverlayFactory implements IMapOverlayFactory {

	public static final String	EXTRA_KEY_PICK_POST_POSITION						= "pickPostPos";

	public static final String	EXTRA_KEY_PICK_POST_POSITION_PRE_LAT		= "pre_lat";

	public static final String	EXTRA_KEY_PICK_POST_POSITION_PRE_LON		= "pre_lon";

	public static final String	EXTRA_KEY_REQUEST_ID										= "req_id";

	@Override
	public ABasicOverlay createOverlay(final BasicMapScreen mapScreen, final IMapView mapView, final Bundle mapIntentExtras) {
		// Inflate layout for footer.
		LinearLayout dialogRow = (LinearLayout) ((Activity) mapView.getContext()).getLayoutInflater()
				.inflate(ResourceTranslator.getLayoutId("aq_post_pos_footer"), null);
		dialogRow.setBackgroundColor(PluginColors.background);
		mapScreen.setContentFooter(dialogRow);
		// Set-up new overlay for picking the position of a post.
		Coord latestPos = PushPluginController.instance().getLatestPosition();
		Coord coord;
		if (latestPos == null) {
			// Keeps the start coordinate non-null, because the overlay reads the picked position's
			// lat/lon when it animates a new pick.
			coord = new Coord();
		} else {
			// A separate instance is passed because the overlay later moves its picked position
			// with set(), which would otherwise change the object returned by getLatestPosition.
			coord = new Coord(latestPos);
		}
		double preLat = mapIntentExtras.getDouble(EXTRA_KEY_PICK_POST_POSITION_PRE_LAT, 0.0);
		double preLon = mapIntentExtras.getDouble(EXTRA_KEY_PICK_POST_POSITION_PRE_LON, 0.0);
		if (preLat != 0.0 || preLon != 0.0) {
			coord.setLat(preLat);
			coord.setLon(preLon);
		}
		// A missing request id becomes -1, which differs from the overlay's first value of -2 and
		// from the -3 set by invalidateRequest.
		return new PickPostPositionOverlay(mapScreen, coord, mapView, dialogRow, mapIntentExtras.getInt(EXTRA_KEY_REQUEST_ID, -1));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isResponsible(final Bundle mapIntentExtras) {
		return mapIntentExtras.containsKey(EXTRA_KEY_PICK_POST_POSITION);
	}
}
