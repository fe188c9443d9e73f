/*
 * Models a circle by center and integer radius and answers containment and distance queries
 * against it. Both contains and getBoundingBox go through calcArtefacts. calcArtefacts caches a
 * bounding box built for one reference system and rebuilds it when the center or radius changed or
 * when a system with another id is passed. The distance to enter or leave is the gap between the
 * measured distance and the radius, clamped at zero.
 */
package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.coordref.CoordinateTransformer;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * representation of a circle
 */
public class Circle implements Shape, Serialisable {

	private static final long serialVersionUID = 1;

	private Coord center;

	private int radius;

	/**
	 * Set by the setters so the next query rebuilds bounds. The constructor leaves it false, which
	 * does no harm because bounds is still null then and forces the first build.
	 */
	private boolean changed = false;

	private Rectangle bounds;

	/**
	 * Id of the system that bounds was built for. Its default of 0 is never relied on alone, since
	 * a null bounds also forces a rebuild.
	 */
	private byte lastRefSysId;

	public Circle() {
	}

	public Circle(Coord center, int radius) {
		this.center = center;
		this.radius = radius;
	}

	public Coord getCenter() {
		return center;
	}

	public void setCenter(Coord center) {
		this.center = center;
		changed = true;
	}

	public int getRadius() {
		return radius;
	}
	
	public String toString() {
		return "[Circle: radius=" +radius + ", center=" + center + "]";
	}

	public void setRadius(int radius) {
		this.radius = radius;
		changed = true;
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeCircle(this);
		// The empty trailing block keeps the layout in step with deserialize, which skips such a
		// block after reading the circle.
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readCircle(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}

	public boolean contains(CoordinateReferenceSystem refSys, Coord p) {
		calcArtefacts(refSys);
		// The box check runs first as a cheap filter before the distance, which the reference
		// system computes. A point at exactly the radius counts as inside.
		return bounds.contains(refSys, p) && refSys.getDistance(center, p) <= radius;
	}

	private Rectangle calcBoundingBox(CoordinateReferenceSystem refSys) {
		// Only system id 1 is handled. The center is projected to UTM, the corners are offset by
		// the radius there, and both corners are projected back. Any other id throws.
		switch (refSys.getId()) {
		case 1: {
			CoordinateTransformer trans = new CoordinateTransformer();
			trans.geo2utm(center.getY(), center.getX());
			double ew = trans.getUTMEW();
			double nw = trans.getUTMNW();
			int zone = trans.getUTMZone();
			boolean north = trans.isUTMNorth();
			trans.utm2geo(zone, north, ew - radius, nw - radius);
			double latmin = trans.getWGS84Lat();
			double lngmin = trans.getWGS84Long();
			trans.utm2geo(zone, north, ew + radius, nw + radius);
			double latmax = trans.getWGS84Lat();
			double lngmax = trans.getWGS84Long();
			// Each axis is put in min/max order in case the back-projected corners come out
			// swapped.
			if (lngmin > lngmax) {
				double f = lngmax;
				lngmax = lngmin;
				lngmin = f;
			}
			if (latmin > latmax) {
				double f = latmax;
				latmax = latmin;
				latmin = f;
			}
			return new Rectangle(latmin, lngmin, latmax, lngmax);
		}
		default:
			throw new RuntimeException("unknown CoordinateReference system type: " + refSys.getId() + ", " + refSys);
		}
	}

	public Rectangle getBoundingBox(CoordinateReferenceSystem sys) {
		calcArtefacts(sys);
		return bounds;
	}

	private void calcArtefacts(CoordinateReferenceSystem refSys) {
		if (changed || bounds == null || lastRefSysId != refSys.getId()) {
			bounds = calcBoundingBox(refSys);
			changed = false;
			lastRefSysId = refSys.getId();
		}
	}

	public int getMinDistanceToEnter(CoordinateReferenceSystem refSys, Coord p) {
		return calcDist(true, refSys, p);
	}

	public int getMinDistanceToLeave(CoordinateReferenceSystem refSys, Coord p) {
		return calcDist(false, refSys, p);
	}

	private int calcDist(boolean enter, CoordinateReferenceSystem refSys, Coord p) {
		// The distance is truncated to int, so fractions are dropped. With radius 100 and distance
		// 130.7, res becomes -30, entering negates it to 30, and leaving clamps it to 0. Inside at
		// distance 40, leaving gives 60 and entering gives 0.
		int dist = (int) refSys.getDistance(p, center);
		int res = radius - dist;
		if (enter) {
			res = -res;
		}
		if (res <= 0) {
			return 0;
		} else {
			return res;
		}
	}

	/**
	 * hashCode() is kept consistent with this method for use in shape related collections
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Circle) {
			Circle other = (Circle) obj;
			if (other.getCenter().equals(getCenter()) && other.getRadius() == getRadius()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Only the radius is hashed, because it is not visible here whether Coord's hashCode
		// agrees with its equals.
		return radius;
	}
}
