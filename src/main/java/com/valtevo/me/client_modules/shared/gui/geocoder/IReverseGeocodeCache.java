/*
 * Looks up a coordinate for an address, mirroring the location string cache: one call checks only
 * the cache, one takes a waiter callback, and one aborts by waiter.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface IReverseGeocodeCache {
	Coord getCachedReverseGeocoding(IAddress address);
	
	Coord getReverseGeocoding(IAddress address, IReverseGeocodeWaiter callback);
	
	void abortRequest(IReverseGeocodeWaiter callback);
}
