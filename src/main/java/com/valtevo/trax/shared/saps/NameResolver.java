package com.valtevo.trax.shared.saps;

/**
 * resolves names that may appear as placeholders in a {@link Request}
 */
public interface NameResolver
{
	/**
	 * Passed to ResolvableNames.resolveNames, which every Request implements.
	 */
	public String getResolvedName(String name);
}
