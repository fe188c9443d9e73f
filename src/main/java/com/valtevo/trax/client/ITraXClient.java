package com.valtevo.trax.client;

import com.valtevo.trax.shared.threadpool.SingleCPUThread;

/**
 * This is a subset of the TraXClient service access point interface.
 */
public interface ITraXClient {

    /**
     * @return true, if the instance is shut down.
     */
    public boolean isShutdown();

    /**
     * get the instance serializing all operations that need a single CPU.
     */
    public SingleCPUThread getSingleCPUThread();

    /**
     * WARNING: Use with care. These are platform specifics
     * put here for more convenience.
     * @return the interface that abstracts between the platform and part of the client
     */
    public IPlatformHandler getPlatformHandler();
}
