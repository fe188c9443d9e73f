/*
 * Common type of the optional, type-specific properties a WebAction serializes.
 */
package com.valtevo.me.shared.events;

import com.valtevo.me.shared.io.PBSerialisable;

public interface WebActionProperties extends PBSerialisable {
}
