/*
 * Serialisable request that takes an app id, resolves names and reports a type byte.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.io.Serialisable;

public interface Request extends Serialisable, AppIdIntegrator, ResolvableNames
{
	public byte getRequestType();
}
