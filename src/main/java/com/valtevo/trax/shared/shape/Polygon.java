package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.util.ArraysHelper;

import java.io.IOException;

/**
 * polygon representation. 
 */
public class Polygon implements Shape, Serialisable {

	private Coord[] coords;

	private boolean changed = false;

	private Rectangle bounds;

	/**
	 * Edges and bounds are cached together and rebuilt in calcArtefacts when changed is set or
	 * edges is still null.
	 */
	private Edge[] edges;
	
	/**
	 * Same scheme as java.util.Arrays.hashCode: 0 for a null array, otherwise 31 times the running
	 * value plus each element's hash.
	 */
	private static int hashCode(Object[] array) {
		int result = 0;
		int prime = 31;
		if (array != null) {
			result = 1;
			for (int index = 0; index < array.length; index++) {
				result = prime * result + (array[index] == null ? 0 : array[index].hashCode());
			}
		}
		return result;
	}
	
	public Polygon() {
	}

	public Polygon(Coord[] coords) {
		// Needs at least three points. The default constructor leaves coords null, so they must be
		// set before any query.
		if (coords.length < 3) {
			throw new RuntimeException("too few Coords for constructing polygon: " + coords.length);
		}
		this.coords = coords;
	}

	//liefert true, wenn der Punkt coord aus dem Raum refsys innerhalb des Polygons liegt
	public boolean contains(CoordinateReferenceSystem refsys, Coord coord) {
		boolean result = false;
		// Bounds are built from raw coordinates; refsys is not used.
		calcArtefacts();
		//ist der Punkt ueberhaupt innerhalb der BoundingBox des Polygon?
		if (bounds.contains(refsys, coord)) {
			double xpolymax = getPolyXMax();
			//Der Punkt wird derart weit rechts gewaehlt, dass
			//ein Algorithmus fuer echte segmentuebergreifende
			//Schnitte benutzt werden kann
			Edge edge = new Edge(coord, new Coord(xpolymax + 1, coord.getY()));

			// Ray casting: the segment ends one unit past the largest x, so it always ends
			// outside. An odd number of proper crossings means the point is inside.
			int hits = 0; //zaehlt Schnitte
			for (int i = 0; i < edges.length; i++) {
				if (echterSchnitt(edge, edges[i])) {
					hits++;
				}
			}
			if (hits % 2 == 1)
				result = true;
			else
				result = false;
		} else {
			result = false;
		}
		return result;
	}

	//liefert maxX der Koordinaten des eigenen Polygons
	protected double getPolyXMax() {
		double polyXMax = -Double.MAX_VALUE;
		for (int i = 0; i < coords.length; i++) {
			if (coords[i].getX() > polyXMax)
				polyXMax = coords[i].getX();
		}
		return polyXMax;
	}

	/**
	 * checks 2 edges if their carriers are parallel
	 * 
	 * @param first
	 * @param second
	 * @return true if both edges are parallel
	 */
	protected boolean isParallel(Edge first, Edge second) {
		boolean rc = false;

		Coord vFirst = first.getEnd().subtract(first.getStart());
		Coord vSecond = second.getEnd().subtract(second.getStart());
		Coord cross = vFirst.crossProduct(vSecond);
		double length = cross.length(); // length of the above cross-product coords
		// The tolerance is absolute, not scaled by edge length, so very short edges can read as
		// parallel.
		if (length < 1.e-14) { // allow a tolerance of 10^(-14)
			rc = true;
		}

		return rc;
	}

	// true, wenn die drei Punkte eine LINKSKURVE bilden
	protected boolean linkskurve(Coord a, Coord b, Coord c) {
		return area(a, b, c) > 0.;
	}

	// true, wenn die Kanten sich echt schneiden
	protected boolean echterSchnitt(Edge edge1, Edge edge2) {
		boolean kollinear, l1, l2;
		Coord a, b, c, d;
		a = edge1.start;
		b = edge1.end;
		c = edge2.start;
		d = edge2.end;
		//collinearity of the carriers of both concerning edges has to be queried
		kollinear = isParallel(edge1, edge2);
		//c und d liegen auf verschiedenen Seiten der Geraden durch a und b...
		l1 = linkskurve(a, b, c) ^ linkskurve(a, b, d);
		//...und a und b auf verschiedenen Seiten der Geraden durch c und d
		l2 = linkskurve(c, d, a) ^ linkskurve(c, d, b);
		// A point on a line gives area 0, which counts as not left. An edge touched only at an
		// endpoint therefore counts as crossed depending on which side its other end lies.
		return !kollinear && l1 && l2;
	}

	//liefert den doppelten Flaecheninhalt des von den drei Punkten
	//eingeschlossenen Dreiecks als vorzeichenbehafteten Double.
	protected double area(Coord a, Coord b, Coord c) {
		// Example: a=(0,0), b=(1,0), c=(0,1) gives 1*1 - 0*0 = 1, which is positive, a left turn.
		double d1 = b.getX() - a.getX();
		double d2 = c.getY() - a.getY();
		double d3 = b.getY() - a.getY();
		double d4 = c.getX() - a.getX();
		double d5 = d1 * d2;
		double d6 = d3 * d4;
		return d5 - d6;
	}

	public Coord[] getCoords() {
		return coords;
	}

	public void setCoords(Coord[] coords) {
		this.coords = coords;
		// Only replacing the array marks the cache stale; editing its elements in place does not.
		changed = true;
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readPolygon(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writePolygon(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void v1SkipAware() {
	}

	private void calcArtefacts() {
		if (changed || edges == null) {
			edges = calcEdges();
			bounds = calcBoundingBox();
			changed = false;
		}
	}

	private Rectangle calcBoundingBox() {
		double boundsMinX = Double.MAX_VALUE;
		double boundsMinY = Double.MAX_VALUE;
		double boundsMaxX = -Double.MAX_VALUE;
		double boundsMaxY = -Double.MAX_VALUE;
		for (int i = 0; i < coords.length; i++) {
			double x = coords[i].getX();
			double y = coords[i].getY();
			boundsMinX = Math.min(boundsMinX, x);
			boundsMaxX = Math.max(boundsMaxX, x);
			boundsMinY = Math.min(boundsMinY, y);
			boundsMaxY = Math.max(boundsMaxY, y);
		}
		return new Rectangle(boundsMinX, boundsMinY, boundsMaxX, boundsMaxY);
	}

	private Edge[] calcEdges() {
		Edge[] edges = new Edge[coords.length];

		for (int i = 0; i < coords.length - 1; i++) {
			Edge e = new Edge(coords[i], coords[i + 1]);
			edges[i] = e;
		}
		// Closing edge from the last point back to the first, so there are as many edges as
		// points.
		edges[coords.length - 1] = new Edge(coords[coords.length - 1], coords[0]);
		return edges;
	}

	public Rectangle getBoundingBox(CoordinateReferenceSystem refSys) {
		calcArtefacts();
		return bounds;
	}

	public int getMinDistanceToEnter(CoordinateReferenceSystem refSys, Coord p) {
		// Always 0, so polygons give no distance estimate.
		return 0;
	}

	public int getMinDistanceToLeave(CoordinateReferenceSystem refSys, Coord p) {
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + hashCode(coords);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Polygon other = (Polygon) obj;
		if (!ArraysHelper.equals(coords, other.coords))
			return false;
		return true;
	}

}
