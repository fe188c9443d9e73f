/*
 * Axis-aligned box given by min and max on x and y, used as a cheap pre-filter and as the bounding
 * box that shapes return. Point containment ignores the reference system and includes the edges,
 * while intersects treats touching edges as not overlapping. It also acts as a Shape whose
 * distance estimates are always zero.
 */
package com.valtevo.trax.shared.shape;

import com.valtevo.trax.shared.coordref.CoordinateReferenceSystem;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;

import java.io.IOException;

/**
 * simple 2d bounding box. 
 */
public class Rectangle implements Serialisable, IRectangle, Shape {

	private double xmin = 0;
	private double xmax = 0;
	private double ymin = 0;
	private double ymax = 0;

	public Rectangle() {
	}

	/**
	 * Arguments run xmin, ymin, xmax, ymax, unlike toString, which prints xmin/xmax/ymin/ymax.
	 */
	public Rectangle(double xmin, double ymin, double xmax, double ymax) {
		this.xmax = xmax;
		this.xmin = xmin;
		this.ymax = ymax;
		this.ymin = ymin;
	}

	public boolean contains(CoordinateReferenceSystem refSys, Coord coord) {
		return contains(coord.getX(), coord.getY());
	}

	private boolean contains(double x, double y) {
		// Edges are inclusive: with xmin 0 and xmax 10, x = 10 is inside.
		if (x < xmin || y < ymin) {
			return false;
		}
		if (x > xmax || y > ymax) {
			return false;
		}
		return true;
	}

	/**
	 * Takes the smallest mins and the largest maxes, so the union of (0,0,5,5) and (3,-2,8,4) is
	 * (0,-2,8,5).
	 */
	public static Rectangle union(Rectangle r1, Rectangle r2) {
		return new Rectangle(Math.min(r1.xmin, r2.xmin), Math.min(r1.ymin, r2.ymin), Math.max(r1.xmax, r2.xmax), Math
				.max(r1.ymax, r2.ymax));
	}

	public Rectangle getBoundingBox(CoordinateReferenceSystem sys) {
		// Returns this same instance, so setters called on the result change this rectangle.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#getXmax()
	 */
	public double getXmax() {
		return xmax;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#getXmin()
	 */
	public double getXmin() {
		return xmin;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#getYmax()
	 */
	public double getYmax() {
		return ymax;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#getYmin()
	 */
	public double getYmin() {
		return ymin;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#setXmax(double)
	 */
	public void setXmax(double xMax) {
		xmax = xMax;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#setYmax(double)
	 */
	public void setYmax(double yMax) {
		ymax = yMax;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#setYmin(double)
	 */
	public void setYmin(double yMin) {
		ymin = yMin;
	}

	/* (non-Javadoc)
	 * @see com.valtevo.trax.shared.shape.IRectangle#setXmin(double)
	 */
	public void setXmin(double xMin) {
		xmin = xMin;
	}

	public String toString() {
		return xmin + "/" + xmax + "/" + ymin + "/" + ymax;
	}

	public int getMinDistanceToEnter(CoordinateReferenceSystem refSys, Coord p) {
		return 0;
	}

	public int getMinDistanceToLeave(CoordinateReferenceSystem refSys, Coord p) {
		return 0;
	}

	public Coord getCenter() {
		return new Coord((getXmin() + getXmax()) / 2, (getYmin() + getYmax()) / 2);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Rectangle other = (Rectangle) obj;
		// Uses plain == on doubles: 0.0 and -0.0 match, while a NaN bound makes two distinct
		// rectangles unequal.
		if (xmax != other.xmax)
			return false;
		if (xmin != other.xmin)
			return false;
		if (ymax != other.ymax)
			return false;
		if (ymin != other.ymin)
			return false;
		return true;
	}

	public void v1SkipAware() {
	}

	public void deserialize(Serialisor s) throws IOException {
		s.readRectangle(this);
		s.skipShortLenBytesOfNewerVersion();
	}

	public void serialize(Serialisor s) throws IOException {
		s.writeRectangle(this);
		s.writeZeroShortLenBytesForNewerVersion();
	}

	public boolean intersects(Rectangle rectangle) {
		// Comparisons are strict. Boxes spanning [0,10] and [10,20] on x share only an edge and
		// don't intersect, though contains would accept x = 10 in both.
		if (rectangle.xmin >= this.xmax || rectangle.xmax <= this.xmin) {
			return false;
		}
		if (rectangle.ymin >= this.ymax || rectangle.ymax <= this.ymin) {
			return false;
		}
		return true;
	}
}
