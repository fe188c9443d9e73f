package com.valtevo.trax.shared.saps;

/**
 * Blocking counterpart of NonBlockingSynchTraXAPI_SAP_App; part of TraXAPI_SAP_App.
 */
public interface BlockingSynchTraXAPI_SAP_App
{
	/**
	 * sends a {@link SynchronousRequest} on behalf of the given app and
	 * blocks until its {@link SynchronousResponse} is available
	 */
	SynchronousResponse synchRequest(String appId, SynchronousRequest request);
}
