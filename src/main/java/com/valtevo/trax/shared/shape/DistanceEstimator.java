package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;

/**
 * API to retrieve the minimum distance to any shape's border.
 */
public interface DistanceEstimator {

	/**
	 * calculates the minimum distance from the given coordinate needed to enter this Distance Estimator.
	 */
	public abstract int getMinDistanceToEnter(CoordinateReferenceSystem refSys, Coord p);

	/**
	 * calculates the minimum distance from the given coordinate needed to leave this Distance Estimator.
	 */
	public abstract int getMinDistanceToLeave(CoordinateReferenceSystem refSys, Coord p);

}
