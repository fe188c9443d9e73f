package com.valtevo.trax.shared.io.openConnection;

/**
 * Provides a callback method to perform actions before a connection is opened
 */
public interface ConnectionHook {
    /**
     * Called before a connection is opened. The hook receives no connection details.
     */
    void beforeConnection();
}
