/*
 * Marker type for synchronous responses that adds no methods.
 */
package com.valtevo.trax.shared.saps;

public interface SynchronousResponse extends Response
{
}
