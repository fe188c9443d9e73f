package com.valtevo.trax.client.lruqueue;

import com.valtevo.trax.client.io.SerialisableInteger;
import com.valtevo.trax.client.io.SerialisableIntegerFactory;

import java.util.Vector;

/**
 * Specialized queue for integers
 * 
 */
public class IntLruQueue extends SerialisableLruQueue {
    
    /**
     * Cap on recycled key objects. Beyond 30, returned keys are dropped and left to the garbage
     * collector.
     */
    private static final int POOL_MAX_SIZE = 30;
    
    private Vector<Object> requestIntegerPool = new Vector<Object>();
    
    public IntLruQueue() {
        super(new SerialisableIntegerFactory());
    }
    
    public IntLruQueue(int maxSize) {
        super(maxSize, new SerialisableIntegerFactory());
    }
    
    /**
     * If the element is already present, its timestamp is renewed, and its place in the queue
     * updated.
     * 
     * @param key the element to add
     * @param timeToLiveMinutes for how long from now will it be considered relevant
     */
    public void add(int key, int timeToLiveMinutes) {
        super.add(new SerialisableInteger(key), timeToLiveMinutes);
    }
    
    public void remove(int key) {
        Object poolKey = getPoolKey(key);
        super.remove(poolKey);
        returnToPool(poolKey);
    }
    
    /**
     * Removes the element from the cache if it has expired
     * 
     * @return true if an equal element is already in the cache and still valid
     */
    public boolean contains(int key) {
        // The lookup key is only temporary. An expired entry is also dropped by super.contains.
        Object poolKey = getPoolKey(key);
        boolean ret = super.contains(poolKey);
        returnToPool(poolKey);
        return ret;
    }
    
    public long getStoreTime(int key) {
        Object poolKey = getPoolKey(key);
        long ret = super.getStoreTime(poolKey);
        returnToPool(poolKey);
        return ret;
    }
    
    /**
     * Called after each lookup with the key from getPoolKey, so the next lookup can reuse it
     * instead of allocating a new one.
     */
    private void returnToPool(Object poolKey) {
        synchronized (requestIntegerPool) {
            if (requestIntegerPool.size() < POOL_MAX_SIZE) {
                requestIntegerPool.add(poolKey);
            }
        }
    }
    
    /**
     * Takes the last pooled instance so Vector.remove shifts nothing, and re-sets it to key. With
     * an empty pool, a new instance is built outside the lock.
     */
    private Object getPoolKey(int key) {
        SerialisableInteger i;
        synchronized (requestIntegerPool) {
            final int s = requestIntegerPool.size();
            if (s > 0) {
                i = (SerialisableInteger) requestIntegerPool.remove(s - 1);
                i.setIntValue(key);
                return i;
            }
        }
        i = new SerialisableInteger(key);
        return i;
    }
}
