/*
 * Lets an object replace its names using a given NameResolver.
 */
package com.valtevo.trax.shared.saps;

public interface ResolvableNames
{
	public void resolveNames(NameResolver resolver);
}
