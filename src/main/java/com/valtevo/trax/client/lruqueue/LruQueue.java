package com.valtevo.trax.client.lruqueue;

import java.util.Hashtable;

/**
 * Normal LRU Queue, can be used as stand alone object
 * 
 */
public class LruQueue {
    /**
     * head is the most recently added entry and tail the least recent. The map and the doubly
     * linked list hold the same entries.
     */
    private Entry head = null;
    private Entry tail = null;
    private Hashtable<Object, Entry> map = new Hashtable<Object, Entry>();
    
    private int maxSize;
    
    public LruQueue() {
        
    }
    
    public LruQueue(int maxSize) {
        this();
        this.maxSize = maxSize;
    }
    
    private int getCurrentTimeStampMinutes() {
        return systemMillisToMinutes(System.currentTimeMillis());
    }
    
    /**
     * Truncates to whole minutes since the epoch; for example 150000 ms gives minute 2. Current
     * times fit in an int.
     */
    private int systemMillisToMinutes(long systemMillis) {
        return (int) (systemMillis / (60 * 1000));
    }
    
    /**
     * If the element is already present, its timestamp is renewed, and its place in the queue
     * updated.
     * 
     * @param obj the element to add
     * @param timeToLiveMinutes for how long from now will it be considered relevant
     * @return the entry of the LRU element that might have been removed
     */
    public Object add(Object obj, int timeToLiveMinutes) {
        return add(obj, timeToLiveMinutes, System.currentTimeMillis());
    }
    
    /**
     * Installs an element with a given store time. Normal usage for data elements will use only
     * the public version.
     * 
     * This function is prone to introduce stale data, but is being used in the context of wider
     * data consistency operations.
     * 
     * @param obj the element
     * @param timeToLiveMinutes when to get rid of the element
     * @param storeTime when was it stored in the first place
     * @return the entry of the LRU element that got evicted, in case the cache was full when
     *         trying to install the new element
     */
    private Object add(Object obj, int timeToLiveMinutes, long storeTime) {
        // The expiry minute counts from storeTime. An entry stored at minute 100 with a 5 minute
        // TTL stays valid while now is 105 or less.
        int validUntil = systemMillisToMinutes(storeTime) + timeToLiveMinutes;
        
        Object removed = null;
        
        // The least recent entry is evicted before the new one is linked. The returned value is
        // the evicted Entry, or null.
        if (map.size() >= maxSize && !map.containsKey(obj)) {
            // if size >= maxSize the tail is surely != null
            removed = remove(tail.obj, tail);
        }
        
        // Re-adding keeps the first store time, while the expiry set above counts from this call.
        // An expired duplicate is dropped by contains and counts as new.
        if (contains(obj)) {
            Entry original = map.get(obj);
            storeTime = original.storeTime;
            remove(obj, original);
        }
        
        Entry e = new Entry();
        
        synchronized (map) {
            map.put(obj, e);
            e.storeTime = storeTime;
            e.validUntil = validUntil;
            e.obj = obj;
            
            if (head == null) {
                head = e;
                tail = e;
                e.before = null;
                e.after = null;
            } else {
                // New entries always go in at the head, so tail stays the eviction candidate.
                e.after = head;
                head = e;
                e.after.before = e;
            }
            
            return removed;
        }
    }
    
    /**
     * If the element to remove is not found, nothing happens.
     * 
     * @param key
     */
    public void remove(Object key) {
        Entry e = map.get(key);
        
        if (e != null) {
            remove(key, e);
        }
    }
    
    /**
     * Removes the element from the cache if it has expired
     * 
     * @return true if an equal object is already in the cache and still valid
     */
    public boolean contains(Object obj) {
        return contains(obj, getCurrentTimeStampMinutes());
    }
    
    protected boolean contains(Object obj, int timestamp) {
        boolean result = false;
        
        Entry e = map.get(obj);
        if (e != null) {
            int now = timestamp;
            // Expired entries are removed as a side effect, so contains can shrink the queue.
            if (e.validUntil < now) {
                remove(obj, e);
            } else {
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * 
     * @param obj
     * @return the store time in system millis of this object, or -1 if not in the queue
     */
    public long getStoreTime(Object obj) {
        // Returns -1 for both absent and expired keys. The stored value is in system millis.
        long storeTime = -1;
        
        Entry e = map.get(obj);
        if (e != null) {
            int now = getCurrentTimeStampMinutes();
            if (e.validUntil < now) {
                remove(obj, e);
            } else {
                storeTime = e.storeTime;
            }
        }
        
        return storeTime;
    }
    
    /**
     * e must be the entry mapped to obj. Links are changed under the map lock, so getItems, which
     * also locks map, sees a whole list.
     */
    private Object remove(Object obj, Entry e) {
        synchronized (map) {
            Object ret = map.remove(obj);
            
            if (e.before == null) { // head
                head = e.after;
                if (e.after != null) { // head with more than one element
                    e.after.before = null;
                }
            } else {
                e.before.after = e.after;
                if (e.after != null) {
                    e.after.before = e.before;
                } else { // we must set tail as e.before
                    tail = e.before;
                }
            }
            
            return ret;
        }
    }
    
    @Override
    public String toString() {
        String s = "";
        Entry e = head;
        while (e != null) {
            s += e + "\n";
            e = e.after;
        }
        return s;
    }
    
    public static class Entry {
        Entry before;
        Entry after;
        Object obj;
        int validUntil;
        long storeTime;
        
        public Object getObj() {
            return obj;
        }
        
        /**
         * Returns the expiry minute, not the store time.
         */
        public int getTimestamp() {
            return validUntil;
        }
        
        public void setObj(Object obj) {
            this.obj = obj;
        }
        
        public void setTimestamp(int timestamp) {
            this.validUntil = timestamp;
        }
        
        public long getStoreTime() {
            return storeTime;
        }
        
        public void setStoreTime(long nuStoreTime) {
            this.storeTime = nuStoreTime;
        }
        
        @Override
        public String toString() {
            return obj + " " + validUntil;
        }
    }
    
    public Entry[] getItems() {
        synchronized (map) {
            Entry[] items = new Entry[size()];
            if (items.length == 0) {
                return items;
            }
            
            int i = 0;
            // Walks from tail to head, so items are ordered least recent first.
            Entry e = tail;
            do {
                items[i] = e;
                ++i;
                e = e.before;
            } while (e != null);
            
            return items;
        }
    }
    
    public int size() {
        return map.size();
    }
    
    public void setContent(Entry[] newData) {
        synchronized (map) {
            map.clear();
            head = null;
            tail = null;
            // Re-adding in getItems order makes the last item the head again, restoring the order.
            // Entries beyond maxSize evict the earliest ones.
            for (int i = 0; i < newData.length; ++i) {
                add(newData[i].obj, newData[i].validUntil - systemMillisToMinutes(newData[i].storeTime), newData[i].storeTime);
            }
        }
    }
    
    public int getMaxSize() {
        return this.maxSize;
    }
    
    public void setMaxSize(int newMaxSize) {
        this.maxSize = newMaxSize;
    }
    
}
