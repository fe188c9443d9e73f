/*
 * Holds the four numbers that identify a radio cell and compares and hashes them by value, so
 * equal cells map to the same cache entry.
 */
package com.valtevo.trax.client.positiontrack.cellid;

/**
 * The identity of a radio cell. Equal by value, as it keys the CellIdCache.
 */
public class CellIdEntry {

	private final int cid;

	private final int lac;

	private final int mcc;

	private final int mnc;

	public CellIdEntry(int cid, int lac, int mcc, int mnc) {
		this.cid = cid;
		this.lac = lac;
		this.mcc = mcc;
		this.mnc = mnc;
	}

	public int getCid() {
		return cid;
	}

	public int getLac() {
		return lac;
	}

	public int getMcc() {
		return mcc;
	}

	public int getMnc() {
		return mnc;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CellIdEntry)) {
			return false;
		}
		CellIdEntry o = (CellIdEntry) obj;
		return cid == o.cid && lac == o.lac && mcc == o.mcc && mnc == o.mnc;
	}

	public int hashCode() {
		// Folds the fields in with multiplier 31. For cid 1, lac 2, mcc 3, mnc 4 this gives
		// ((33*31+3)*31)+4 = 31810; large values wrap around in int.
		return ((cid * 31 + lac) * 31 + mcc) * 31 + mnc;
	}

	public String toString() {
		return "[CellIdEntry: " + cid + "/" + lac + "/" + mcc + "/" + mnc + "]";
	}
}
