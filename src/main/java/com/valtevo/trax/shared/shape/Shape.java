/*
 * Adds containment and bounding box queries to the distance estimates, each relative to a
 * coordinate reference system.
 */
package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;

/**
 * basic API for shape-queries.
 */
public interface Shape extends DistanceEstimator {

	public boolean contains(CoordinateReferenceSystem refSys, Coord p);

	public Rectangle getBoundingBox(CoordinateReferenceSystem sys);
}
