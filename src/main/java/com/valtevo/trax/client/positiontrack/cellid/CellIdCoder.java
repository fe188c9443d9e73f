/*
 * Turns a cell identity into a position fix, first from the CellIdCache and otherwise by an HTTP
 * GET to the configured lookup URL. geocodeCellId() checks the cache, uses geocodeRunning to
 * refuse a second lookup while one is open, and then calls codeWithValtevo(). That method builds
 * the query, parses "key=value" reply lines and records the result in the cache: a circle on
 * success, or an unknown marker when the server reports success=false. convert() wraps a circle in
 * a WGS84 PositionUpdate, and the listener, if set, hears when a lookup starts, succeeds or fails.
 */
package com.valtevo.trax.client.positiontrack.cellid;

import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.positiontrack.PositionUpdateFieldManager;
import com.valtevo.trax.shared.shape.Circle;
import com.valtevo.trax.shared.shape.Coord;

import java.util.Date;

/**
 * Decodes cell-id positions. Queries (valtevo TraX-) server for reverse geocodes of given cells.
 */
public class CellIdCoder {

	/**
	 * Created in the constructor, which loads previously stored entries; callers reach it through
	 * getCache().
	 */
	private CellIdCache cache;

	/**
	 * Set before a lookup and reset on every return path of codeWithValtevo(), so a second caller
	 * does not query the server in parallel.
	 */
	private boolean geocodeRunning = false;
	private CellIdCodingListener cellIdCodingListener;
	private String blankTokenServletURL;
	private IHttpRequestor req;
	private String appId;

	public CellIdCache getCache() {
	    return cache;
	}

	public CellIdCoder(IStorageHandler storageHandler, CellIdCodingListener cellIdCodingListener, IHttpRequestor req, String blankTokenServletURL, String appId) {
		this.cellIdCodingListener = cellIdCodingListener;
		this.blankTokenServletURL = blankTokenServletURL;
		this.req = req;
		this.appId = appId;
		cache = new CellIdCache(storageHandler);
	}

	/**
	 * Takes everything after the first '='. Example: "lat=48.7" gives 48.7. A parse failure is
	 * caught in codeWithValtevo().
	 */
	private double parseDouble(String line) {
		int startLong = line.indexOf("=") + 1;
		int endLong = line.length();
		return Double.valueOf(line.substring(startLong, endLong)).doubleValue();
	}

	/**
	 * Same rule as parseDouble(): "conf=250" gives 250. A line without '=' makes indexOf return
	 * -1, so the whole line is parsed and throws.
	 */
	private int parseInt(String line) {
		int startIndex = line.indexOf("=") + 1;
		int endIndex = line.length();
		return Integer.valueOf(line.substring(startIndex, endIndex)).intValue();
	}

	private Circle codeWithValtevo(int CID, int LAC, int MCC, int MNC, String IMEI, byte networkType, int RSS) {
		String requestString;
		// Network types 2 and 3 send the codes under sid, nid and bid with mcc fixed to 0; every
		// other type sends mnc, mcc, lac and cellId.
		if (networkType == 2 || networkType == 3) {
			requestString = blankTokenServletURL
				+ "?method=get"
				+ "&sid=" + MNC
				+ "&mcc=" + 0
				+ "&nid=" + LAC // network id / location area code
				+ "&bid=" + CID // base station id / cell id
				+ "&deviceId=" + IMEI // imei or whatever other kind of device identification
				+ "&towerType=" + networkType + "&rss=" + RSS + "&v=2"
				+ "&appId=" + appId;
		} else {
			requestString = blankTokenServletURL
				+ "?method=get"
				+ "&mnc=" + MNC
				+ "&mcc=" + MCC
				+ "&lac=" + LAC
				+ "&cellId=" + CID
				+ "&deviceId=" + IMEI // imei or whatever other kind of device identification
				+ "&towerType=" + networkType + "&rss=" + RSS + "&v=2"
				+ "&appId=" + appId;
		}
		
		try {
			// Without a requestor no query is sent and nothing is cached, so the next call for
			// this cell tries again.
			if (req == null) {
				if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
					TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCoder] No HttpRequestor set for cell lookup.");
				}
				geocodeRunning = false;
				return null;
			}
			String[] results = req.httpRequestGET(requestString);
			double longitude = Double.NaN, latitude = Double.NaN;
			int confidence = 0;
			// Reply lines are checked by prefix. success=false ends the scan at once, and a reply
			// with no conf line leaves the radius at 0.
			for (int i = 0; i < results.length; i++) {
				if (results[i].startsWith("lon")) {
					longitude = parseDouble(results[i]);
				} else if (results[i].startsWith("lat")) {
					latitude = parseDouble(results[i]);
				} else if (results[i].startsWith("conf")) {
					confidence = parseInt(results[i]);
				} else if (results[i].startsWith("success=false")) {
					// Recording the cell as unknown lets geocodeCellId() answer later calls for it
					// from the cache without asking the server again.
					cache.markAsUnknown(CID, LAC, MCC, MNC);
					geocodeRunning = false;
					return null;
				}
			}
			// Missing coordinates are not cached, so this cell is queried again on the next call.
			if (Double.isNaN(longitude) || Double.isNaN(latitude)) {
				if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
					TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCoder] cannot lookup CID=" + CID + ", LAC=" + LAC + "");
				}
				geocodeRunning = false;
				return null;
			} else {
				// The confidence becomes the circle's radius, which convert() passes on as
				// confidence in meters.
				Circle c = new Circle(new Coord(latitude, longitude, 0), confidence);
				cache.add(CID, LAC, MCC, MNC, c);
				if (cellIdCodingListener != null) {
					cellIdCodingListener.successfullyLookedupLatLonFromServer();
				}
				geocodeRunning = false;
				return c;
			}
		} catch (Throwable t) {
			// Any Throwable, including a parse failure, ends here. geocodeCellId() then also
			// reports the null result, so the listener gets two failure calls.
			if (cellIdCodingListener != null) {
				cellIdCodingListener.problemEncounteredDuringLookup(t);
			}
			if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
				TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCoder] Exception during cell-id lookup for  CID=" + CID + " and LAC=" + LAC, t);
			}
			geocodeRunning = false;
			return null;
		}
	}

	private PositionUpdate convert(Circle c) {
		PositionUpdate p = new PositionUpdate();
		p.setCoordinateReferenceSystemId(WGS84.getInstance().getId());
		p.setPosition(c.getCenter());
		// The fix is stamped with the current time, even when the circle comes from an older cache
		// entry.
		p.setTime(new Date());
		p.setPositioningMethod(PositionUpdate.METHOD_LOCAL_CELL_ID);
		PositionUpdateFieldManager.setConfidenceMeters(p, c.getRadius());
		return p;
	}

	public PositionUpdate geocodeCellId(int CID, int LAC, int MCC, int MNC, String IMEI, byte networkType, int RSS) {
		PositionUpdate update = null;
		CellIdInfo ci = cache.get(CID, LAC, MCC, MNC);
		// A cached entry marked unknown gives null without a server query; a miss, or an entry
		// that get() rejects, leads to a lookup.
		if (ci != null) {
			if (!ci.isUnknown()) {
				update = convert(ci.getCoord());
			}
		} else {
			if (!geocodeRunning) {
				if (cellIdCodingListener != null) {
					cellIdCodingListener.startingToLookupLatLonOnServer();
				}
				geocodeRunning = true;
				Circle circle = codeWithValtevo(CID, LAC, MCC, MNC, IMEI, networkType, RSS);
				if (circle == null) {
					if (cellIdCodingListener != null) {
						cellIdCodingListener.problemEncounteredDuringLookupLatLonUnknownForGivenCellInfo();
					}
				} else {
					update = convert(circle);
				}
			} else {
				// A call made while a lookup is open returns null without notifying the listener,
				// so the caller treats it as a failed lookup.
				if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
					TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CellIdCoder] Geocoding called from multiple threads -- shoudnt happen");
				}
			}
		}
		return update;
	}

	/**
	 * Replaces the requestor used by later lookups; a null one makes each lookup log a warning and
	 * return null.
	 */
	public void setHttpRequestor(IHttpRequestor req) {
		this.req = req;
	}

}
