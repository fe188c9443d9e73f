/*
 * Builds the overlay for picking a manual position when the map intent carries the pick key. The
 * footer layout is inflated, coloured and set on the map screen before the overlay is built. This
 * order matters because the overlay's constructor looks up the revert button and the label inside
 * that row by id.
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

/**
 * Creates the overlay drawing current/pending location on the map.
 */
public class PickFakePositionOverlayFactory implements IMapOverlayFactory {

	/**
	 * isResponsible tests only whether the key is present, so any value, even null, selects this
	 * factory.
	 */
	public static final String	EXTRA_KEY_PICK_FAKE_POSITION	= "pickFakePos";

	/** {@inheritDoc} */
	@Override
	public ABasicOverlay createOverlay(final BasicMapScreen mapScreen, final IMapView mapView, final Bundle mapIntentExtras) {
		// Inflate layout for footer.
		LinearLayout doneRow = (LinearLayout) ((Activity) mapView.getContext()).getLayoutInflater()
				.inflate(ResourceTranslator.getLayoutId("aq_pick_pos_footer"), null);
		doneRow.setBackgroundColor(PluginColors.background);
		mapScreen.setContentFooter(doneRow);
		return new PickFakePositionOverlay(mapScreen, mapView, doneRow);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isResponsible(final Bundle mapIntentExtras) {
		return mapIntentExtras.containsKey(EXTRA_KEY_PICK_FAKE_POSITION);
	}
}
