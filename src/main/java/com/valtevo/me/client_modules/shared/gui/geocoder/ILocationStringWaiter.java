/*
 * A callback that receives the address found for a requested coordinate.
 */
package com.valtevo.me.client_modules.shared.gui.geocoder;

import com.valtevo.trax.shared.shape.Coord;

public interface ILocationStringWaiter {
	void handleLocationStringFound(Coord coord, IAddress newAddressResult);
}
