/*
 * Shows a gray framed text block with the latest position accuracy and a readable address for that
 * position. Each content recompute asks the plugin controller's location string cache for an
 * address within half the accuracy. On a miss it starts a lookup with a waiter that marks the box
 * dirty when the address arrives. Only the newest waiter stays attached; older ones are
 * invalidated, and cleanUp detaches the current one.
 */
package com.valtevo.me.client_modules.android.gui_client.overview_screen.channel_page;

import android.content.Context;
import android.graphics.Color;

import com.valtevo.me.client_modules.android.ValtevoApplication;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.widgets.TextFrameRenderBlock;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.me.client_modules.shared.gui.IPluginController;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.trax.shared.shape.Coord;

public class PullDownInfoBox extends TextFrameRenderBlock {

	/**
	 * Pending lookup callback or null; replaced on each cache miss.
	 */
	private LocationStringWaiter currentWaiter;
	
	
	public PullDownInfoBox(Context context) {
		super(context, "");
		setText(createInfoText());
		setTextColor(Color.GRAY);
		setFrameColor(Color.GRAY, Color.GRAY);
	}
	
	private String createInfoText() {
		// Both fields stay "?" when no position is known.
		String positionString = "?";
		String accuracyString = "?";
		IPluginController ppc = PushPluginController.instance();
		Coord pos = ppc.getLatestPosition();
		if(pos != null) {
			accuracyString =  ppc.getCurrentPositionAccuracyString(); 
			ILocationStringCache locStringCache = ppc.getLocationStringCache();
			// Radius is half the accuracy truncated, e.g. accuracy 25.0 gives 12.
			IAddress address = locStringCache.getCachedAddress(pos, (int)(ppc.getLatestPositionAccuracy() / 2));
			if(address == null) {
				// Detach the previous waiter so its late result cannot dirty the box; the position
				// shows "?" until the lookup ends.
				if(currentWaiter != null)
					currentWaiter.invalidate();
				currentWaiter = new LocationStringWaiter(this);
				locStringCache.getAddress(ppc.getLatestPosition(), (int)(ppc.getLatestPositionAccuracy() / 2), currentWaiter);
			} else {
				if(currentWaiter != null)
					currentWaiter.invalidate();
				positionString = address.getAddressLine();
				// Fallback: address line of at least two chars plus a city longer than one char,
				// e.g. "Main St 5, Oslo"; else displayAddress, country, then a single space.
				if(positionString == null || positionString.length() < 2)
					positionString = null;
				if(positionString != null && address.getCityName() != null && address.getCityName().length() > 1) {
					positionString += ", " + address.getCityName();
				}
				if(positionString == null)
					positionString = address.displayAddress();
				if(positionString == null)
					positionString = address.getCountryString();
				if(positionString == null)
					positionString = " ";
			}
		}

		StringBuilder retBuilder = new StringBuilder();
		retBuilder.append(
				ResourceTranslator.getString(
				ValtevoApplication.getAppContext(),
				"position_bracket")).append(accuracyString).append("):\n").append(positionString);
		return retBuilder.toString();
	}
	
	@Override
	protected void recomputeContent() {
		// Rebuild the text before the superclass recomputes with it.
		setText(createInfoText());
		super.recomputeContent();
	}
	
	@Override
	public void setDirty(boolean isDirty) {
		super.setDirty(isDirty);
	}
	
	@Override
	public void cleanUp() {
		// Keeps a late lookup result from reaching a cleaned-up box.
		if(currentWaiter != null)
			currentWaiter.invalidate();
		currentWaiter = null;
		super.cleanUp();
	}

	private static class LocationStringWaiter implements ILocationStringWaiter {
		
		private PullDownInfoBox infoBox;
		
		public LocationStringWaiter(PullDownInfoBox infoBox) {
			super();
			this.infoBox = infoBox;
		}
		
		@Override
		public void handleLocationStringFound(Coord pos, IAddress adress) {
			// Local copy, the reference may be invalidated concurrently
			PullDownInfoBox infoBoxCopy = infoBox;
			if(infoBoxCopy != null)
				infoBoxCopy.setDirty(true);
			// Cleared after firing so the callback acts at most once.
			infoBox = null;
		}

		public void invalidate() {
			infoBox = null;
		}
	}
	
}
