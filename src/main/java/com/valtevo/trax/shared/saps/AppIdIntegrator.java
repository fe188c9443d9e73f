/*
 * Lets an object take in an app id string.
 */
package com.valtevo.trax.shared.saps;

public interface AppIdIntegrator
{
	public void integrateAppId(String id);
}
