/*
 * A callback that receives the coordinate resolved for a requested address.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IReverseGeocodeWaiter {
	void handleReversGeocoded(IAddress address, Coord coord);
}
