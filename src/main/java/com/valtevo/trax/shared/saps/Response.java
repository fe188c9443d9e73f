/*
 * Serialisable response that reports a type byte and can strip an app id.
 */
package com.valtevo.trax.shared.saps;

import com.valtevo.trax.shared.io.Serialisable;

public interface Response extends Serialisable, AppIdStripper
{
	public byte getResponseType();
}
