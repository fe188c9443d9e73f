package com.valtevo.trax.shared.saps;

/**
 * Listener passed to NonBlockingSynchTraXAPI_SAP_App.addSynchRequest and called when a request
 * finishes.
 */
public interface NonBlockingSynchApp_SAP_TraXAPI
{
	/**
	 * called once a synchronous request has finished, with its final status
	 */
	void synchRequestFinished
	(
		SynchronousRequest request, 
		SynchronousResponse response,
		byte finalstat
	);
}
