package com.valtevo.trax.client.saps;

/**
 * Provides central content delivery functionality.
 */
public interface IContentDeliveryManager {

    /**
     * return an array that indicates which PersonalServices should be synched
     */
    long[] getRequiredPersonalServices();

    /**
     * Sets which personal services would need to be available. The values specified in the array are bit based with
     * BitRef identifiers i.e. 1, 2, 4, 8, 16, 32 ..
     * 
     * @param personalServiceBitRefs the required personal services
     * @param options additional options
     */
    long[] setRequiredPersonalServices(long[] personalServiceBitRefs, byte[] options);

    /**
     * Sets whether data should be synched from the cache as long as no position is available.
     */
    void setSynchFromCacheIfNoPosition(boolean pCaching);
 
}
