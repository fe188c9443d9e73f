package com.valtevo.trax.client;

import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.saps.TraXAPI_SAP_App;
import com.valtevo.trax.shared.shape.Coord;

/**
 * Jobs are added and removed through the TraXAPI_SAP_App methods inherited here.
 */
public interface IPositionMonitor extends TraXAPI_SAP_App {

    /** Do not wait for a position; Return a fix that is not older than maxHotAgeMillis. Return null, if there is none or if no such fix is available. */
    public PositionUpdate getCurrentFix(int maxHotAgeMillis);

    /**
     * register to get a next update as fast as possible
     * @param maxWaitForHotMillis max millis to wait for a said update
     */
    public void registerForNextFix(int maxWaitForHotMillis, PositionListener listener);
    
	/**
	 * Blocks the caller until a first position fix is known.
	 */
	public Coord waitForFirstFix();

	/**
	 * removes positionUpdateJobs associated with the given TraXId
	 * @param traxId
	 */
	public void removeAll(String traxId);
}
