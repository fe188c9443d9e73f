/*
 * Looks up an address for a coordinate at a zoom scale: one call checks only the cache, one
 * registers a waiter for a later result, and one cancels that waiter.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface ILocationStringCache {
	IAddress getCachedAddress(Coord coord, int zoomScale);

	IAddress getAddress(Coord coord, int zoomScale, ILocationStringWaiter callback);

	void abortRequest(ILocationStringWaiter callback);
}
