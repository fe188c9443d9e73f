/*
 * Callback interface through which a listener is handed a TraXStatus instance.
 */
package com.valtevo.trax.client.saps;

public interface TraXStatusListener {
    void traXStatusChanged(TraXStatus pStatus);
}
