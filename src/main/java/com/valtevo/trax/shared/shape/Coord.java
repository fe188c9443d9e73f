/*
 * Holds a position as two double fields and a float altitude, with x/y/z and lat/lon accessors
 * over the same fields, and vector subtraction, cross product and length for callers that treat it
 * as a 3-D vector. Serialisation hands the coordinate to the Serialisor and then adds or skips a
 * zero-length extension, so serialize and deserialize must keep these two steps in the same order.
 * Equality and hashing both work on the exact bit values of all three fields.
 */
package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * A position: x is the latitude, y the longitude, z the altitude. Also used as a 3-D vector by
 * Polygon. Equal by value.
 */
public class Coord implements Serialisable {

	private double x;

	private double y;

	private float z;

	public Coord() {
	}

	public Coord(double x, double y) {
		this(x, y, 0f);
	}

	public Coord(double x, double y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Coord(Coord c) {
		set(c);
	}

	public void set(Coord c) {
		x = c.x;
		y = c.y;
		z = c.z;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public double getLat() {
		return x;
	}

	public void setLat(double lat) {
		x = lat;
	}

	public double getLon() {
		return y;
	}

	public void setLon(double lon) {
		y = lon;
	}

	public Coord subtract(Coord c) {
		return new Coord(x - c.x, y - c.y, z - c.z);
	}

	public Coord crossProduct(Coord c) {
		// The third component is computed in double and narrowed to float, so it loses precision;
		// for example, (1,0,0) crossed with (0,1,0) gives (0,0,1).
		return new Coord(y * c.z - z * c.y, z * c.x - x * c.z, (float) (x * c.y - y * c.x));
	}

	public double length() {
		// z is widened to double before squaring so the float does not round the sum.
		return Math.sqrt(x * x + y * y + (double) z * z);
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeCoord(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readCoord(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void v1SkipAware() {
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Coord)) {
			return false;
		}
		Coord other = (Coord) obj;
		// Double.compare and Float.compare treat NaN as equal to NaN and 0.0 as different from
		// -0.0, which matches the bit-based hashCode below.
		return Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0 && Float.compare(z, other.z) == 0;
	}

	public int hashCode() {
		// Folds the 64-bit patterns of x and y into one long, then mixes its high and low halves
		// into an int before adding the float's bits.
		long bits = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
		return (int) (bits ^ (bits >>> 32)) * 31 + Float.floatToIntBits(z);
	}

	public String toString() {
		return "[Coord: " + x + ", " + y + ", " + z + "]";
	}
}
