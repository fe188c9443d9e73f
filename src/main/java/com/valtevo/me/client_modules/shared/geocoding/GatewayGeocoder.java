package com.valtevo.me.client_modules.shared.geocoding;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.IGeoCoder;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.IOException;

/**
 * Geocoder backed by an HTTP gateway. A lookup that arrives before init blocks for up to
 * MAX_INIT_LOCK_TIME and then gives up.
 */
public class GatewayGeocoder implements IGeoCoder {

    private IHttpRequestor httpRequestor;
    /**
     * Milliseconds, as passed to Object.wait, so 15000 is 15 seconds.
     */
    private static final int MAX_INIT_LOCK_TIME = 15000;
    private Object initLock;
    private boolean waitingForInit; // for messages from other threads arriving before init

    public GatewayGeocoder() {
        waitingForInit = false;
        initLock = new Object();
    }

    /**
     * The requestor is assigned before the lock is taken. Threads waking from wait re-check it
     * inside the lock, so they see the new value.
     */
    public void init(IHttpRequestor httpRequestor) {
        this.httpRequestor = httpRequestor;
        synchronized (initLock) {
            if (waitingForInit) {
                waitingForInit = false;
                initLock.notifyAll();
            }
        }
    }

    /**
     * Returns true once a requestor is set. Otherwise it blocks at most MAX_INIT_LOCK_TIME and
     * returns false if the requestor is still null after a timeout, an interrupt or shutdown.
     */
    private boolean waitForInit() {
        boolean ret;
        if (httpRequestor == null) {
            synchronized (initLock) {
                // Checked again under the lock, because init may have run between the first check
                // and taking the lock.
                if (httpRequestor == null) {
                    // wait for init
                    waitingForInit = true;
                    try {
                        // wait releases initLock, which lets init enter and call notifyAll.
                        initLock.wait(MAX_INIT_LOCK_TIME);
                    }
                    catch (InterruptedException e) {
                        // keep the interrupt status for the caller
                        Thread.currentThread().interrupt();
                    }
                }
                // Re-checked after waking, because wait also returns on timeout, interrupt,
                // shutdown or a spurious wakeup.
                if (httpRequestor == null) {
                    // we have waited for MAX_INIT_LOCK_TIME and not been initiated
                    ret = false;
                }
                else {
                    ret = true;
                }
            }
        }
        else {
            // init successful and completed
            ret = true;
        }
        return ret;
    }

    /**
     * Wakes any callers blocked in waitForInit. They then see a null requestor and return false.
     */
    public void shutdown() {
        synchronized (initLock) {
            if (waitingForInit) {
                // the geocoder was never initialized; release the waiting threads
                initLock.notifyAll();
            }
            // After this, every lookup waits again until init is called with a new requestor.
            httpRequestor = null;
        }
    }

    /**
     * @see com.valtevo.me.client_modules.shared.IGeoCoder#loadAddressToCoord(com.valtevo.trax.shared.shape.Coord)
     */
    @Override
    public IAddress loadAddressToCoord(Coord position) throws IOException {
        if (waitForInit()) {

            // TODO: Implement me!

            throw new IOException("TODO: Implement me!");
        }
        return null;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.IGeoCoder#loadCoordCandidatesToAddress(com.valtevo.me.client_modules.shared.gui.geocoder.IAddress)
     */
    @Override
    public IAddress[] loadCoordCandidatesToAddress(IAddress templateAdress) throws IOException {
        if (waitForInit()) {

            // TODO: Implement me

        }
        return null;
    }

    /**
     * Parses the given string and returns a list of found locations.
     * @param queryString the string to be parsed.
     * @return An array with the found locations. Returns null if the geocoder
     *         was not initialized, the server gave no response or the response
     *         could not be parsed. Note, that there is no guarantee, that the
     *         address contains all fields specified in the interface.
     * @throws IOException if the request to the server fails.
     */
    @SuppressWarnings("null")
    @Override
    public IAddress[] loadCoordCandidatesToFreeQuery(String queryString) throws IOException {
        IHttpRequestor requestor = waitForInit() ? httpRequestor : null;
        if (requestor == null) {
            return null;
        }

        // create request url
        StringBuffer URL = new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_GATEWAY_GEOCODER));
        // Builds "<base>?frequy=<query>". The query is URL-encoded so that spaces and reserved
        // characters survive.
        URL.append('?').append("frequy");
        URL.append('=');
        URL.append(Util.urlEncode(queryString));

        // retrieve resulting json-ecoded data from server
        String httpResult[] = requestor.httpRequestGET(URL.toString());

        CoreAddress ret[] = null;
        if (httpResult == null || httpResult.length < 1) {
            return ret;
        }

        // re-join the string array for processing in the json lib
        StringBuffer joinedResultString = new StringBuffer(httpResult[0]);
        // The response pieces are concatenated with no separator in between.
        for (int i = 1; i < httpResult.length; ++i) {
            joinedResultString.append(httpResult[i]);
        }

        // get a json object from the string
        try {
            JSONArray results = new JSONArray(joinedResultString.toString());

            // create an result array large enough for all results
            ret = new CoreAddress[results.length()];

            JSONObject jsonObject;
            // One address per array element, in server order. A single element that is not an
            // object throws JSONException, which discards all results.
            for (int i = 0; i < ret.length; ++i) {
                jsonObject = results.getJSONObject(i);
                ret[i] = extractAddressFromJSON(jsonObject);
            }
        }
        catch (JSONException e) {
            if (CoreLog.canLogE()) {
                CoreLog.e("[GatewayGeocoder] JSONexception when processing request for '" + queryString + "': " + e);
            }
            ret = null;
        }

        return ret;
    }

    /**
     * Missing keys leave fields null, except the address line, which defaults to "". Example: strt
     * "Main St" with hsno 5 gives "Main St 5", and hsno 5 alone gives " 5". Country code and
     * adminArea are never set here.
     */
    private CoreAddress extractAddressFromJSON(JSONObject source) throws JSONException {
        CoreAddress ret = new CoreAddress();

        String addressLine = source.optString("strt", "");
        if (addressLine != null && source.has("hsno")) {
            addressLine += " " + source.get("hsno");
        }
        ret.setAddressLine(addressLine);

        ret.setCityName(source.optString("city", null));

        ret.setCountyString(source.optString("cntry", null));

        ret.setDisplayAddress(source.optString("dispStrng", null));

        ret.setZipCode(source.optString("zip", null));
        if (source.has("lat") && source.has("lon")) {
            // A position is set only when both lat and lon are present. The third Coord argument
            // is always 0.0F.
            ret.setPosition(new Coord(source.getDouble("lat"), source.getDouble("lon"), 0.0F));
        }
        return ret;
    }

    /**
     * @see com.valtevo.me.client_modules.shared.IGeoCoder#loadCoordToAddress(com.valtevo.me.client_modules.shared.gui.geocoder.IAddress)
     */
    @Override
    public IAddress loadCoordToAddress(IAddress templateAddress) throws IOException {
        if (waitForInit()) {

            // TODO: Implement me

        }
        return null;
    }
}
