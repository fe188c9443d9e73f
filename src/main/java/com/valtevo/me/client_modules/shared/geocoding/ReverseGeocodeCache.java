package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeCache;
import com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeWaiter;
import com.valtevo.me.client_modules.shared.request_cache.ARequestCache;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches address-to-coordinate lookups keyed by the IAddress itself. The least recently used entry
 * is evicted once more than CACHE_SIZE entries are held.
 */
public class ReverseGeocodeCache extends ARequestCache implements IReverseGeocodeCache {

    private static final int CACHE_SIZE = 50;
    private static int globalListeners = 0;
    private Hashtable cachedReverseGeocodings;
    /**
     * Keys in use order: the oldest first, the most recently added or hit last.
     */
    private Vector cachedReverseGeocodingsHistory;

    public ReverseGeocodeCache() {
        cachedReverseGeocodings = new Hashtable();
        cachedReverseGeocodingsHistory = new Vector();
    }

    /**
     * @see com.valtevo.me.client_modules.shared.request_cache.ARequestCache#init(com.valtevo.me.client_modules.shared.IGeoCoder,
     *      com.valtevo.trax.shared.threadpool.SingleCPUThread)
     */
    public void init(IGeoCoder geocoder, SingleCPUThread workerThread) {
        super.init(geocoder, workerThread);
    }

    /**
     * @param address an address to geocode (e.g. by creation of a
     *            com.valtevo.me.client_modules.shared.gui.geocoder.IAddress object)
     * @param waiter the reverse geocode waiter to be notified on complete.
     * @return a coordinate fitting the given address best.
     * Note, that the coordinate may be an approximation, if there is
     * no exact coordinate stored in the system. For misses, this method returns
     * null and later calls upon the waiters handleReverseGeocoded-method,
     * if and only if the geocoding succeeded.
     */
    public Coord getReverseGeocoding(IAddress address, IReverseGeocodeWaiter waiter) {
        return (Coord) getData(address, waiter);
    }

    /**
     * This cache won't use a blockedRequest limitation
     */
    protected void waiterRemoved(Object abortedWaiter) {
        // nothing to do.
    }

    /**
     * @param address an address to reverse geocode
     * @return the coordinate that the address addr best describes or null
     * 
     * @see getReverseGeocoding
     */
    public Coord getCachedReverseGeocoding(IAddress address) {
        return (Coord) getCachedData(address);
    }

    /**
     * @see com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeCache#abortRequest(com.valtevo.me.client_modules.shared.gui.geocoder.IReverseGeocodeWaiter)
     */
    public void abortRequest(IReverseGeocodeWaiter reverseGeocodeWaiter) {
        super.abortRequest(reverseGeocodeWaiter);
    }

    /**
     * This should receive the data. Should throw an exception, if somehow
     * possible.
     * @param request the request that shall be pulled by the data requestor.
     * @return the result of the pull, which is then passed to addToCache and
     *         notifyWaiter by the cache. If an exception occurs, this may return
     *         null. Returning null also blocks future pulls of the same request,
     *         if enabled in ARequestCache
     * @throws IOException iff the pull fails.
     */
    public Object pullData(Object request) throws IOException {
        Coord ret = null;
        IAddress[] adCandidates = ((IGeoCoder) requestor).loadCoordCandidatesToAddress((IAddress) request);
        // Only the first candidate's position is used. A null or empty array gives null, which
        // addToCache does not store.
        if (adCandidates != null && adCandidates.length > 0) {
            ret = adCandidates[0].getPosition();
        }
        if (CoreLog.canLogV()) {
            CoreLog.v("[ReverseGeocodeCache] pulled " + ret + " for " + request);
        }
        return ret;
    }

    /**
     * There is no null check here, so the waiter must not be null.
     */
    public void notifyWaiter(Object waiter, Object request, Object result) {
        ((IReverseGeocodeWaiter) waiter).handleReversGeocoded((IAddress) request, (Coord) result);
    }

    /**
     * This should check internal cache. If hit, a pullData is not needed.
     * @param request the request that would soon become pulled via normal pull
     *            procedure.
     * @return if not null, this should be returned as result instead of a normal
     *         pull.
     */
    protected Object getFromCache(Object request) {
        synchronized (cachedReverseGeocodings) {
            // Lookup relies on the key's equals and hashCode. For CoreAddress these compare every
            // field except adminArea.
            if (cachedReverseGeocodings.containsKey(request)) {
                if (CoreLog.canLogV()) {
                    CoreLog.v("[ReverseGeocodeCache] direct cache hit!");
                }
                // remove it in the history if present
                for (int i = cachedReverseGeocodingsHistory.size() - 1; i >= 0; --i) {
                    if (cachedReverseGeocodingsHistory.get(i).equals(request)) {
                        cachedReverseGeocodingsHistory.remove(i);
                        break;
                    }
                }
                // add it to the end of history
                cachedReverseGeocodingsHistory.add(request);

                return (Coord) cachedReverseGeocodings.get(request);
            }
        }
        return null;
    }

    /**
     * After pulling data by the requestor, this method will be called to add the
     * pulled result to the internal cache.
     * @param request the original request
     * @param result the pulled result for the request.
     */
    public void addToCache(Object request, Object result) {
        // Null results are not cached, so a failed lookup is pulled again the next time it is
        // requested.
        if (result != null) {
            synchronized (cachedReverseGeocodings) {
                cachedReverseGeocodings.put(request, result);
                cachedReverseGeocodingsHistory.add(request);
                trimCashIfNecessary();
            }
        }
    }

    private void trimCashIfNecessary() {
        synchronized (cachedReverseGeocodings) {
            // Removes one entry per call, and each add inserts at most one key. Example: the 51st
            // entry evicts the oldest, which leaves 50.
            if (cachedReverseGeocodings.size() > CACHE_SIZE) {
                // remove the oldest entry, which is the first one in the history
                cachedReverseGeocodings.remove(cachedReverseGeocodingsHistory.elementAt(0));
                // The map and the history are trimmed together so they stay in step.
                cachedReverseGeocodingsHistory.remove(0);
            }
        }
    }

}
