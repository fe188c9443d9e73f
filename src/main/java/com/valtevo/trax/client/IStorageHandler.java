package com.valtevo.trax.client;

import com.valtevo.trax.shared.storage.IKeyValueDB;

/**
 * Platform-based implementation of a persistent storage. Convenient access to a file access API, a persistent JAVA hashtable, a platform settings store or similar based on a TraX dependent key. 
 */
public interface IStorageHandler extends IKeyValueDB   {
   
    /**
     * Storage should be fast to avoid noticeable disrupt of service quality.
     */
    public static final byte STORAGE_HINT_HIGH_IMPORTANCE = 0; 
    /**
     * Storage not extremely important. Can be queued if asynchronous storage methods are available.
     */
    public static final byte STORAGE_HINT_MEDIUM_IMPORTANCE = 1; 
    /**
     * Storage is not important for user experience.
     */
    public static final byte STORAGE_HINT_LOW_IMPORTANCE = 2;
    
    /** adds an entry to the storage hashtable
     * @param keyname
     * @param bs
     * @param importance how important is it that this write operation is performed immediately?
     * @return boolean  "store went fine"?
     */
    public boolean store(String keyname, byte[] bs, byte importance);
    
    /** reads an entry from the storage hashtable
     * @param keyname
     * @return bs the bytes stored or null if there is no such entry
     */
    public byte[] read(String keyname, byte importance);
   
	public void reset();

}
