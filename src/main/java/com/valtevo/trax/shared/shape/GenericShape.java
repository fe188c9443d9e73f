/*
 * Combines circles and polygons into one area: a point is inside when some included shape holds it
 * and no excluded shape does. contains first filters by a cached bounding box, built only from the
 * included shapes and rebuilt when the included arrays change or the reference system id differs.
 * The distance methods fold the members' own estimates into one minimum, and any member reporting
 * zero ends the search with zero. The string arrays are only stored and returned and play no part
 * in the queries.
 */
package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * generic shape implementation 
 */
public class GenericShape implements Shape, Serialisable {

	private String[] includedStrings;

	private String[] excludedStrings;

	private Circle[] includedCircles;

	private Circle[] excludedCircles;
	
	private Polygon[] includedPolygons;
	
	private Polygon[] excludedPolygons;

	/**
	 * Only the included setters set this, since excluded shapes never enlarge the bounds.
	 */
	private boolean changed = false;

	private Rectangle bounds;

	private byte lastRefSysId;

	public GenericShape() {
	}

	public GenericShape(Circle[] includedCircles, Circle[] excludedCircles, Polygon[] includedPolygons,
			Polygon[] excludedPolygons) {
		this.includedCircles = includedCircles;
		this.excludedCircles = excludedCircles;
		this.includedPolygons = includedPolygons;
		this.excludedPolygons = excludedPolygons;
	}

	public static GenericShape createByCircle(Circle c) {
		// Uses empty arrays rather than null for the other three lists, so every loop and length
		// check sees a zero-length array.
		return new GenericShape(new Circle[] { c }, new Circle[0], new Polygon[0], new Polygon[0]);
	}

	public boolean contains(CoordinateReferenceSystem refSys, Coord p) {
		calcArtefacts(refSys);
		boolean included = false;
		// The bounds cover only included shapes, so a point outside them can't be included
		// whatever the exclusions say.
		if (!bounds.contains(refSys, p)) {
			return false;
		}
		if (!included && includedCircles != null) {
			for (int i = 0; i < includedCircles.length; i++) {
				if (includedCircles[i].contains(refSys, p)) {
					included = true;
					break;
				}
			}
		}
		if (!included && includedPolygons != null) {
			for (int i = 0; i < includedPolygons.length; i++) {
				if (includedPolygons[i].contains(refSys, p)) {
					included = true;
					break;
				}
			}
		}
		// Exclusions are checked only once a point is included. With no included shapes, or null
		// arrays, the result stays false.
		if (included && excludedCircles != null) {
			for (int i = 0; i < excludedCircles.length; i++) {
				if (excludedCircles[i].contains(refSys, p)) {
					included = false;
					break;
				}
			}
		}
		if (included && excludedPolygons != null) {
			for (int i = 0; i < excludedPolygons.length; i++) {
				if (excludedPolygons[i].contains(refSys, p)) {
					included = false;
					break;
				}
			}
		}
		return included;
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

	private Rectangle calcBoundingBox(CoordinateReferenceSystem sys) {
		Rectangle result = null;
		if (includedCircles !=null) {
			for (int i = 0; i < includedCircles.length; i++) {
				Rectangle newRec = includedCircles[i].getBoundingBox(sys);
				if (result == null) {
					result = newRec;
				} else {
					result = Rectangle.union(result, newRec);
				}
			}
		}
		if (includedPolygons !=null) {
			for (int i = 0; i < includedPolygons.length; i++) {
				Rectangle newRec = includedPolygons[i].getBoundingBox(sys);
				if (result == null) {
					result = newRec;
				} else {
					result = Rectangle.union(result, newRec);
				}
			}
		}
		// With no included shapes, the bounds collapse to the single point (0,0), so contains then
		// rejects every other point.
		if (result == null) {
			result = new Rectangle(0,0,0,0);
		}
		return result;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readGenericShape(this);
		// Skipping after the read keeps the stream position in step with serialize, which writes
		// an empty trailing block.
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeGenericShape(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	public Circle[] getExcludedCircles() {
		return excludedCircles;
	}

	public void setExcludedCircles(Circle[] excludedCircles) {
		this.excludedCircles = excludedCircles;
	}

	public Polygon[] getExcludedPolygons() {
		return excludedPolygons;
	}

	public void setExcludedPolygons(Polygon[] excludedPolygons) {
		this.excludedPolygons = excludedPolygons;
	}

	public String[] getExcludedStrings() {
		return excludedStrings;
	}

	public void setExcludedStrings(String[] excludedStrings) {
		this.excludedStrings = excludedStrings;
	}

	public Circle[] getIncludedCircles() {
		return includedCircles;
	}

	public void setIncludedCircles(Circle[] includedCircles) {
		this.includedCircles = includedCircles;
		changed = true;
	}

	public Polygon[] getIncludedPolygons() {
		return includedPolygons;
	}

	public void setIncludedPolygons(Polygon[] includedPolygons) {
		this.includedPolygons = includedPolygons;
		changed = true;
	}
	
	public String[] getIncludedStrings() {
		return includedStrings;
	}

	public void setIncludedStrings(String[] includedStrings) {
		this.includedStrings = includedStrings;
	}

	/**
	 * Only circles are listed; polygons and strings are left out of the text.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		if (includedCircles !=null && includedCircles.length>0) {
			sb.append("; included circles: ");
			for (int i=0; i<includedCircles.length; i++) {
				sb.append(includedCircles[i] + " ");
			}
		}
		if (excludedCircles !=null && excludedCircles.length>0) {
			sb.append("; excluded circles: ");
			for (int i=0; i<excludedCircles.length; i++) {
				sb.append(excludedCircles[i] + " ");
			}
		}
		return sb.toString();
	}

	public int getMinDistanceToEnter(CoordinateReferenceSystem refSys, Coord p) {
		return calcDist(true, refSys, p);
	}

	public int getMinDistanceToLeave(CoordinateReferenceSystem refSys, Coord p) {
		return calcDist(false, refSys, p);
	}

	/**
	 * When entering, the excluded shapes give a positive result only when every one of them
	 * reports a positive distance to leave, and that value is returned at once; otherwise the
	 * included shapes decide. When leaving, the nearest excluded shape to enter competes with the
	 * nearest included border to leave. Example: one included circle of radius 100, empty
	 * exclusions, and a point 40 from its center. The empty arrays yield Integer.MAX_VALUE and the
	 * circle yields 60, so 60 is returned.
	 */
	private int calcDist(boolean enter, CoordinateReferenceSystem refSys, Coord p) {
		int min = Integer.MAX_VALUE;
		if (enter) {
			int nextMin;
			if (excludedCircles != null && excludedCircles.length > 0) {
				nextMin = calcMinDistance(false, excludedCircles, refSys, p);
				if (nextMin > 0) {
					return nextMin;
				}
			}
			if (excludedPolygons != null && excludedPolygons.length > 0) {
				nextMin = calcMinDistance(false, excludedPolygons, refSys, p);
				if (nextMin > 0) {
					return nextMin;
				}
			}
		} else {
			// Unlike the enter branch, null excluded arrays reach calcMinDistance here. It turns
			// null into Integer.MAX_VALUE, so they never lower min.
			int nextMin = calcMinDistance(true, excludedCircles, refSys, p);
			if (nextMin <= 0) {
				return 0;
			} else if (nextMin < min) {
				min = nextMin;
			}
			nextMin = calcMinDistance(true, excludedPolygons, refSys, p);
			if (nextMin <= 0) {
				return 0;
			} else if (nextMin < min) {
				min = nextMin;
			}
		}
		// Both branches end here. A zero from any included shape means zero; otherwise the
		// smallest positive value is kept.
		int nextMin = calcMinDistance(enter, includedCircles, refSys, p);
		if (nextMin <= 0) {
			return 0;
		} else if (nextMin < min) {
			min = nextMin;
		}
		nextMin = calcMinDistance(enter, includedPolygons, refSys, p);
		if (nextMin <= 0) {
			return 0;
		} else if (nextMin < min) {
			min = nextMin;
		}
		return min;
	}

	/**
	 * Null and empty arrays both yield Integer.MAX_VALUE, meaning no bound. The loop stops at the
	 * first shape reporting zero or less. Polygons and rectangles always report 0, so any of them
	 * in the array makes the result 0.
	 */
	private int calcMinDistance(boolean enter, Shape[] shapes, CoordinateReferenceSystem refSys, Coord p) {
		int min = Integer.MAX_VALUE;
		if (shapes == null) {
			return min;
		} else {
			for (int i = 0, l = shapes.length; i < l; i++) {
				Shape s = shapes[i];
				int dist;
				if (enter) {
					dist = s.getMinDistanceToEnter(refSys, p);
				} else {
					dist = s.getMinDistanceToLeave(refSys, p);
				}
				if (dist <= 0) {
					return 0;
				}
				if (dist < min) {
					min = dist;
				}
			}
			return min;
		}
	}
}
