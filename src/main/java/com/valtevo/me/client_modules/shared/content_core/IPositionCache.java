/*
 * Supplies the latest position, its accuracy and an ID that CoreResult compares with its own to
 * decide when to recompute distance.
 */
package com.valtevo.me.client_modules.shared.content_core;

import com.valtevo.trax.shared.shape.Coord;

public interface IPositionCache {
	public Coord getLatestPosition();
	public float getLatestPositionAccuracy();
	public int getLastPositionID();
}
