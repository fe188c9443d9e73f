package com.valtevo.trax.shared.coordref;

import com.valtevo.trax.shared.shape.Coord;

/**
 * Angle conversions and the bearing between two positions.
 */
public class Angle {

	public static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * Maps a radian angle into [0, 2π).
	 */
	public static double normalizePositive(double radians) {
		double twoPi = 2 * Math.PI;
		return radians - twoPi * Math.floor(radians / twoPi);
	}

	/**
	 * The initial bearing from one position to another in radians, clockwise from north, in
	 * (-π, π].
	 */
	public static double angle(Coord from, Coord to) {
		double lat1 = toRadians(from.getLat());
		double lat2 = toRadians(to.getLat());
		double dLon = toRadians(to.getLon() - from.getLon());
		return Math.atan2(Math.sin(dLon) * Math.cos(lat2),
				Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon));
	}
}
