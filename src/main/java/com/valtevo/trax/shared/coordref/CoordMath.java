/*
 * Static wrappers that the distance code calls for atan2, sine and cosine. Each returns the
 * java.lang.Math result unchanged, with angles in radians.
 */
package com.valtevo.trax.shared.coordref;

/**
 * Trigonometry for the distance computations, over java.lang.Math.
 */
public class CoordMath {

	public static double atan2(double y, double x) {
		return Math.atan2(y, x);
	}

	public static double sinFromTable(double radians) {
		return Math.sin(radians);
	}

	public static double cosFromTable(double radians) {
		return Math.cos(radians);
	}
}
