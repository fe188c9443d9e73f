package com.valtevo.trax.shared.saps;

/**
 * Non-blocking alternative to BlockingSynchTraXAPI_SAP_App; results arrive through the listener.
 */
public interface NonBlockingSynchTraXAPI_SAP_App
{
	/**
	 * queues a synchronous request; the listener is called when it has finished
	 */
	boolean addSynchRequest
	(
		String respHandleId,
		SynchronousRequest request,
		NonBlockingSynchApp_SAP_TraXAPI listener
	);
}
