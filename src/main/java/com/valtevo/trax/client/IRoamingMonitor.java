/*
 * Declares one initialization hook that receives the client and its storage handler.
 */
package com.valtevo.trax.client;

public interface IRoamingMonitor {

    public void init(TraXClient traxClient, IStorageHandler storageHandler);

}
