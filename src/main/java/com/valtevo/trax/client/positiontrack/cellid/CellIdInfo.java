package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.shared.shape.Circle;

import java.util.Date;

/**
 * A CellIdInfo object contains the coordinates obtained for a given cell id
 * - that is a cellid, lac, mcc, mnc tupel - or a map signifying that the given
 * coord (lat, lon) is unknown. The unknown case is flagged by means of coords
 * being null.
 */
public class CellIdInfo {
	private Circle coord;
	private long timeStamp;
	public CellIdInfo before = null;
	public CellIdInfo after = null;
	
	private CellIdEntry cie;
	
	public void setCellIdEntry(CellIdEntry cie) {
		this.cie = cie;
	}
	
	public long getTimeStamp() {
		return timeStamp;
	}
	
	public CellIdInfo(Circle coord, long timeStamp) {
		this.coord = coord;
		this.timeStamp = timeStamp;
	}
	
	public Circle getCoord() {
		return coord;
	}
	
	public CellIdEntry getCellIdEntry() {
		return cie;
	}
	
	public boolean isUnknown() {
		return (coord == null);
	}
	
	public String toString() {
		return "coord=" + coord + ", timeStamp=" + new Date(timeStamp);
	}
	
	/**
	 * Returns true if the current CellIdInf is still valid. We do this by
	 * timestamp. If it is a signaling of unknownness the info dies after
	 * 24h. If it is a signaling of a known set of values validity runs for five days. 
	 * @return returns true, if the CellIdInfo is valid in this moment
	 */
	public boolean isValid() {
		// If the timestamp lies in the future, timeDiff is negative and the entry counts as valid.
		long timeDiff = System.currentTimeMillis() - timeStamp;
		if (isUnknown()) { // we signify an unknown entry 24h (1000*3600*24ms)
			return (timeDiff <= 1000 * 3600 * 24);
		} else { // we signify a known entry 5 days - 1000*3600*24*5ms
			// 1000*3600*24*5 = 432,000,000 ms, which still fits in an int. A span longer than
			// about 24 days would overflow int arithmetic and need a long literal.
			return (timeDiff <= 1000 * 3600 * 24 * 5);
		}
	}
}
