package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.positiontrack.PositionListener;

/**
 * A {@link CellIdPositionListener}, as a classical {@link PositionListener}, informs any
 * interested parties on position changes. However, as CellIdPositionListeners are employed
 * during cell id lookup, they will be able to inform interested parties
 * also on whether or not the coding process was successful or not.
 */
public interface CellIdPositionListener extends PositionListener {
	/**
	 * Triggered if any attempt to code the current cell ID failed
	 */
	public void cellIdCodingUnSuccessful();
}
