package com.valtevo.trax.shared.shape;

/**
 * A polygon edge from start to end.
 */
public class Edge {

	final Coord start;

	final Coord end;

	public Edge(Coord start, Coord end) {
		this.start = start;
		this.end = end;
	}

	public Coord getStart() {
		return start;
	}

	public Coord getEnd() {
		return end;
	}
}
