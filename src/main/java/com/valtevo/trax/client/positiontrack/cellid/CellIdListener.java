package com.valtevo.trax.client.positiontrack.cellid;

/**
 * A {@link CellIdListener} instance is able to receive new cellIds from
 * within the TraX api.
 */
public interface CellIdListener {
	/**
	 * Calling this method will set the new cell id
	 * @param cid the cell id
	 * @param lac the location area code
	 * @param mcc the mcc
	 * @param mnc the mnc
	 */
	void newCellInfo(int cid, int lac, int mcc, int mnc);
}
