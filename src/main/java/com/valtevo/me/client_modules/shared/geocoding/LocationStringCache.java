package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter;
import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Wrapper class to load address-strings from geocoder.
 * Implementation: cache with minimal inaccuracy
 */
public class LocationStringCache extends ARequestCache implements ILocationStringCache {

    /**
     * Up to 40 addresses are kept in a ring.
     */
    private static final int ADDRESS_CACHE_SIZE = 40;
    /**
     * 40 * 3 + 30 = 150 coordinate keys are allowed before the map is cleared.
     */
    private static final int MAX_HASHTABLE_SIZE = (ADDRESS_CACHE_SIZE * 3) + 30;
    /**
     * Maps a requested Coord to the slot whose address answered it. Several coordinates may point
     * to the same slot.
     */
    private Hashtable coordToIndexMap;
    private IAddress[] cachedAddresses;
    /**
     * Slot to fill next. It wraps around, so the oldest entry is always replaced first.
     */
    private int nextOverwriteIndex;
    private Integer[] indices; // shared Integer instances, so map entries can be matched by identity
    private static int globalListeners = 0;

    /**
     * @see com.valtevo.me.client_modules.shared.request_cache.ARequestCache#init(com.valtevo.me.client_modules.shared.IGeoCoder,
     *      com.valtevo.trax.shared.threadpool.SingleCPUThread)
     */
    public void init(IGeoCoder geocoder, SingleCPUThread workerThread) {
        // The arrays and the map are created here, not in a constructor, so the cache cannot be
        // used before init.
        indices = new Integer[ADDRESS_CACHE_SIZE];
        cachedAddresses = new IAddress[ADDRESS_CACHE_SIZE];
        for (int i = indices.length - 1; i >= 0; --i) {
            indices[i] = new Integer(i);
        }
        coordToIndexMap = new Hashtable();
        super.init(geocoder, workerThread);
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache#getAddress(com.valtevo.trax.shared.shape.Coord,
     *      int,
     *      com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter)
     */
    public IAddress getAddress(Coord position, int maxInaccuracy, ILocationStringWaiter waiter) {
        // maxInaccuracy only affects the in-range scan. It does not affect an exact coordinate hit
        // or the pull.
        LocationStringRequest request = new LocationStringRequest(position, maxInaccuracy);
        return (IAddress) getData(request, waiter);
    }

    /**
     * This cache won't use a blockedRequest limitation
     */
    protected void waiterRemoved(Object abortedWaiter) {
        // nothing to do.
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache#getCachedAddress(com.valtevo.trax.shared.shape.Coord,
     *      int)
     */
    public IAddress getCachedAddress(Coord position, int maxInaccuracy) {
        return (IAddress) getCachedData(new LocationStringRequest(position, maxInaccuracy));
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringCache#abortRequest(com.valtevo.me.client_modules.shared.gui.geocoder.ILocationStringWaiter)
     */
    public void abortRequest(ILocationStringWaiter toAbort) {
        super.abortRequest(toAbort);
    }

    /**
     * @see com.valtevo.me.client_modules.shared.request_cache.ARequestCache#pullData(java.lang.Object)
     */
    public Object pullData(Object request) throws IOException {
        // Only the position is sent to the geocoder.
        return ((IGeoCoder) requestor).loadAddressToCoord(((LocationStringRequest) request).position);
    }

    /**
     * This should check internal cache. If hit, a pullData is not needed.
     * @param request the request that would soon become pulled via normal pull
     *            procedure.
     * @return if not null, this should be returned as result instead of a normal
     *         pull.
     */
    protected Object getFromCache(Object request) {
        LocationStringRequest locReq = (LocationStringRequest) request;
        Coord position = locReq.position;
        int maxInaccuracy = locReq.maxInaccuracy;

        // All access to the map, the ring and nextOverwriteIndex is guarded by the cachedAddresses
        // monitor.
        synchronized (cachedAddresses) {

            // if there is a directly hashMapped entry, take it
            if (coordToIndexMap.containsKey(position)) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[LocationStringCache] direct cache hit!");
                }
                return cachedAddresses[((Integer) coordToIndexMap.get(position)).intValue()];
            }
            else {
                // cycle through all cached addr and check if a requested coord is in
                // range of one cached addr
                for (int i = cachedAddresses.length - 1; i >= 0; --i) {
                    IAddress cachedAddr = cachedAddresses[i];
                    if (cachedAddr != null) {
                        // check if in range
                        if (isInRange(position, maxInaccuracy, cachedAddr)) {
                            // hit
                            // ensure there is no memory leak:
                            trimHashtableIfNecessary();

                            // create a shortcut in case there is more than one requests in
                            // the near future.
                            coordToIndexMap.put(position, indices[i]);
                            if (CoreLog.canLogV()) {
                                CoreLog.v("[LocationStringCache] in range cache hit!");
                            }
                            return cachedAddr;
                        }
                    }
                }
                // cycled through, no result
                return null;
            }
        }

    }

    /**
     * The comparison is strict: a maxInaccuracy of 0 never matches, and an address exactly
     * maxInaccuracy away is a miss.
     */
    private boolean isInRange(Coord position, int maxInaccuracy, IAddress currentAddress) {
        return (WGS84.getInstance().getDistanceFast(position, currentAddress.getPosition()) < maxInaccuracy);
    }

    private void trimHashtableIfNecessary() {
        synchronized (cachedAddresses) {
            // The map is cleared entirely rather than trimmed. The ring slots are kept, so later
            // requests fall back to the in-range scan.
            if (coordToIndexMap.size() > MAX_HASHTABLE_SIZE) {
                coordToIndexMap.clear();
            }
        }
    }

    /**
     * After pulling data by the requestor, this method will be called to add the
     * pulled result to the internal cache.
     * @param request the original request
     * @param result the pulled result for the request.
     */
    public void addToCache(Object request, Object result) {
        synchronized (cachedAddresses) {
            // Before the slot is reused, every key that points to it is dropped. Otherwise those
            // coordinates would return the new, unrelated address.
            if (cachedAddresses[nextOverwriteIndex] != null || coordToIndexMap.contains(indices[nextOverwriteIndex])) {
                // old entries need to be deleted.
                removeHashtableEntriesToIndex(nextOverwriteIndex);
            }
            // A null result still takes a slot and a map key.
            cachedAddresses[nextOverwriteIndex] = (IAddress) result;
            coordToIndexMap.put(((LocationStringRequest) request).position, indices[nextOverwriteIndex]);
            // Example: with 40 slots, after filling slot 39 the index returns to 0.
            nextOverwriteIndex = (nextOverwriteIndex + 1) % cachedAddresses.length;
        }
    }

    private void removeHashtableEntriesToIndex(int nextOverwriteIndex) {
        synchronized (cachedAddresses) {
            Enumeration e = coordToIndexMap.keys();
            Integer toEqual = indices[nextOverwriteIndex];

            // iterate over all keys
            while (e.hasMoreElements()) {
                Object currentKey = e.nextElement();
                // Compared by identity against the shared Integer for that slot.
                if (coordToIndexMap.get(currentKey) == toEqual) {
                    coordToIndexMap.remove(currentKey);
                }
            }
        }
    }

    /**
     * This should notify the waiter with the given result. This is called by the
     * cached once a result is available.
     * @param waiter the waiter that requested this request and now shall be
     *            notified.
     * @param request the original request made
     * @param result the result for the request
     */
    public void notifyWaiter(Object waiter, Object request, Object result) {
        // A null waiter is skipped, so a request can be made only to fill the cache.
        if (waiter != null) {
            ((ILocationStringWaiter) waiter).handleLocationStringFound(((LocationStringRequest) request).position, (IAddress) result);
        }
    }

    /**
     * Request object for ARequestCache. It defines no equals or hashCode, so two requests are
     * equal only if they are the same instance.
     */
    public static class LocationStringRequest {
        private final Coord position;
        private final int maxInaccuracy;

        public LocationStringRequest(Coord position, int maxInaccuracy) {
            this.position = position;
            this.maxInaccuracy = maxInaccuracy;
        }
    }

}
