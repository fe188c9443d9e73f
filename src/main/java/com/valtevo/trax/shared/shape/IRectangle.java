/*
 * Getters and setters for the four edges of an axis-aligned box, plus its center point, so box
 * code can read and move each edge.
 */
package com.valtevo.trax.shared.shape;

public interface IRectangle {

	public abstract Coord getCenter();

	public abstract double getXmax();

	public abstract double getXmin();

	public abstract double getYmax();

	public abstract double getYmin();

	public abstract void setXmax(double max);

	public abstract void setXmin(double min);

	public abstract void setYmax(double max);

	public abstract void setYmin(double min);

}
