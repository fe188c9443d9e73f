package com.valtevo.trax.shared.storage;

/**
 * Interface for key-value types of databases
 */
public interface IKeyValueDB {

    /**
     * The result for a missing key and the meaning of a failed write are set by each
     * implementation.
     */
    byte[] read(String key);


    boolean store(String key, byte[] value);
}
