package com.valtevo.trax.shared.coordref;

import com.valtevo.trax.shared.shape.Coord;

/**
 * A coordinate reference system, known by its id. WGS84 (id 1) is the only one.
 */
public abstract class CoordinateReferenceSystem {

	/**
	 * @return distance in meters
	 */
	public abstract double getDistance(Coord p1, Coord p2);

	public abstract byte getId();

	/**
	 * Returns null for an unknown id.
	 */
	public static CoordinateReferenceSystem getInstanceById(byte id) {
		return id == WGS84.getInstance().getId() ? WGS84.getInstance() : null;
	}
}
