package com.valtevo.trax.shared.saps;

/**
 * registers and removes asynchronous observations
 */
public interface NonBlockingAsynchTraXAPI_SAP_App
{
	/**
	 * The request is later removed by its handleId and id, the pair AsynchronousRequest.equals
	 * compares.
	 */
	void addObservation(AsynchronousRequest request);
	
	/**
	 * gets the exact same handleId under which that request was registered
	 */
	void removeObservation(String handleId, String id);
}
