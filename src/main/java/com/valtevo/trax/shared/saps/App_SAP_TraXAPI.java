/*
 * Delivers an asynchronous response for a given handle id.
 */
package com.valtevo.trax.shared.saps;

public interface App_SAP_TraXAPI
{
	void update(String handleId, AsynchronousResponse response);
}
