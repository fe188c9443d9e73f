/*
 * Runs one cell-id lookup through CellIdCoder with the values captured at construction and hands
 * the outcome to a CellIdPositionListener.
 */
package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;

public class CellIdCoderRun implements Runnable {

	private int cid = 0;
	private int lac = 0;
	private int mcc = 0;
	private int mnc = 0;
	private String imei;
	private byte networkType;
	private int rss;

	private CellIdCoder coder;
	private CellIdPositionListener pl;

	public CellIdCoderRun(CellIdCoder coder, CellIdPositionListener pl, int cid, int lac, int mcc, int mnc, String imei, byte networkType, int rss) {
		this.coder = coder;
		this.pl = pl;
		this.cid = cid;
		this.lac = lac;
		this.mcc = mcc;
		this.mnc = mnc;
		this.imei = imei;
		this.networkType = networkType;
		this.rss = rss;
	}

	/**
	 * A null update covers a cell marked unknown, a failed query and a refused parallel lookup
	 * alike; each of them ends in cellIdCodingUnSuccessful().
	 */
	public void run() {
		PositionUpdate pu = coder.geocodeCellId(cid, lac, mcc, mnc, imei, networkType, rss);
		if (pu != null) {
			pl.newPositionFix(pu);
		} else {
			pl.cellIdCodingUnSuccessful();
		}
	}

}
