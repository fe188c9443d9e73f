/*
 * Zone that sorts a point, under a given reference system, into a byte state, and that also
 * estimates distances and serialises.
 */
package com.valtevo.trax.shared.positiontrack;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.shape.DistanceEstimator;

public interface ZoneTrigger extends DistanceEstimator, Serialisable
{
	public byte test(CoordinateReferenceSystem refs, Coord point);
}
