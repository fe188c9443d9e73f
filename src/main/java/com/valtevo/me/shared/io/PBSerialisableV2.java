package com.valtevo.me.shared.io;

/**
 * @see PBSerialisable
 */
public interface PBSerialisableV2 extends PBSerialisable {
	/**
	 * Marker to allow explicit skipping of v1 and v2 for deserialise
	 * structure.
	 */
	void v2SkipAware();
}
