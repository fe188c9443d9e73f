package com.valtevo.me.shared.io;

/**
 * Marker to allow explicit skipping of v1,v2 and v3 for deserialise
 * structure.
 */
public interface PBSerialisableV3 extends PBSerialisableV2 {
	/**
	 * Implementers also inherit v1SkipAware and v2SkipAware, one marker per level.
	 */
	void v3SkipAware();
}
