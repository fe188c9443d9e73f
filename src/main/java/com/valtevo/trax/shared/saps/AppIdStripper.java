/*
 * Lets an object remove a given app id string.
 */
package com.valtevo.trax.shared.saps;

public interface AppIdStripper
{
	public void stripOffAppId(String id);
}
