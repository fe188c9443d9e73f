/*
 * Keeps client meta-data in step with a server. init first restores the last saved JSON and
 * transaction id from storage, and only when that fails does it fetch from the web, blocking until
 * it succeeds or shutdown is requested. Later, an int dashboard field carrying a different
 * transaction id queues a re-fetch on ppcThread. Each loaded JSON goes to every registered
 * interpreter, last registered first, and is merged into combinedUpdates, which is saved as an int
 * id followed by an int-length-prefixed JSON string. The id and combinedUpdates are shared without
 * locks between init's caller and the pull agent; only the interpreter list is synchronized.
 */
package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.ILogger;
import com.valtevo.me.client_modules.shared.gui.IStringProvider;
import com.valtevo.trax.client.IPlatformHandler;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.json.JSONException;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class ClientMetadataController implements IDashboardFieldListener {

    /**
     * Pause after a failed nonce fetch, a thrown HTTP error or an unparsable response; null
     * answers and expired nonces retry with no pause.
     */
    private static final int IO_RETRY_DELAY_MS = 2500;
    public static String STORAGE_KEY = "com.valtevo.me.client_modules.shared.client_meta_data";

    private PushPluginController ppc;
    private IHttpRequestor httpRequestor;
    private IStorageHandler storageHandler;
    private SingleCPUThread ppcThread;

    /**
     * Last known transaction id. It is 0 until it is read from storage, taken from a "transId"
     * key, or set by a pull agent before it fetches.
     */
    private int currentMetaDataTransactionID = 0;
    /**
     * Merged view of every response seen so far, and the exact object that is persisted; a
     * successful storage load replaces it as a whole.
     */
    private JSONObject combinedUpdates = new JSONObject();
    /**
     * Guarded by locking the vector itself, both when it changes and while interpreters are
     * called.
     */
    private Vector<IClientMetaDataInterpreter> metaDataInterpreter =
            new Vector<IClientMetaDataInterpreter>();
    /**
     * Becomes true at the end of init even when the web load stopped early because of shutdown.
     */
    private boolean initiated = false;

    /**
     * The controller kept here is the one pull agents use; init is given its own controller, which
     * is used only for the first load.
     */
    public ClientMetadataController(final PushPluginController pushPluginController) {
        ppc = pushPluginController;
    }

    /**
     * Adding the same interpreter twice has no effect, because contains compares by equals.
     */
    public void addMetaDataInterpreter(final IClientMetaDataInterpreter clientMetaDataInterpreter) {
        synchronized (metaDataInterpreter) {
            if (!metaDataInterpreter.contains(clientMetaDataInterpreter)) {
                metaDataInterpreter.addElement(clientMetaDataInterpreter);
            }
        }
    }

    public void removeMetaDataInterpreter(final IClientMetaDataInterpreter toRemove) {
        synchronized (metaDataInterpreter) {
            if (metaDataInterpreter.contains(toRemove)) {
                metaDataInterpreter.removeElement(toRemove);
            }
        }
    }

    /**
     * The handlers must be assigned before the storage read and web fetch, which use
     * storageHandler and httpRequestor. Dashboard fields that arrive before this leave no pull
     * behind, because ppcThread is still null.
     */
    public void init(final PushPluginController ppc, final IHttpRequestor httpRequestor,
                     final SingleCPUThread ppcThread, final IStorageHandler storageHandler) {
        if (CoreLog.canLogV()) {
            CoreLog.v("[ClientMetadataController] init-> Pulling of client meta-data... ");
        }

        this.httpRequestor = httpRequestor;
        this.storageHandler = storageHandler;
        this.ppcThread = ppcThread;
        if (!readMetaDataFromStorage()) {
            loadMetaDataFromWeb(ppc);
        }

        initiated = true;

        if (CoreLog.canLogV()) {
            CoreLog.v("[ClientMetadataController] Pulling of client meta-data... COMPLETE.");
        }
    }

    @Override
    public void handleDashboardField(final short id, final Field field) {
        if (field != null) {
            // A null field is ignored silently; a non-int field is logged as an error and dropped.
            if (field.getFieldType() != FieldConstants.FIELD_TYPE_INT) {
                CoreLog.e("[ClientMetadataController] Received a field of incorrect type: "
                        + field
                        + ". aborted.");
            } else {
                // read data from field
                final int nuTransactionID = ((IntField)field).getValue();
                // Only an equal id stops here. A lower id still queues an agent, which then does
                // nothing: for example, with current 5 and field 3, 3 > 5 is false.
                if (nuTransactionID == currentMetaDataTransactionID) {
                    if (CoreLog.canLogV()) {
                        CoreLog.v("[ClientMetadataController] dashboard update ignored. "
                                + "No new transaction id.");
                    }
                } else {
                    // download, interpret and save new meta data
                    if (ppcThread != null) {
                        // The fetch runs on ppcThread, so the dashboard caller is not blocked by
                        // the retry loops.
                        ppcThread.execute(new MetaDataPullAgent(nuTransactionID));
                    }
                }
            }
        }
    }

    /**
     * Returns true only when stored bytes exist and both the id and the JSON parse. If the JSON
     * part fails, the id already read stays in currentMetaDataTransactionID. A "transId" key
     * inside the JSON can then replace it during interpretation.
     */
    private boolean readMetaDataFromStorage() {
        boolean loaded = false;

        // load stored metadata
        final byte[] storedData;
        if (storageHandler == null) {
            storedData = null;
        } else {
            storedData = storageHandler.read(STORAGE_KEY, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        }

        // A null or empty record counts as nothing stored.
        if ((storedData != null) && (storedData.length > 0)) {
            // parse metadata
            final ByteArrayInputStream bytIn = new ByteArrayInputStream(storedData);
            final DataInputStream datIn = new DataInputStream(bytIn);
            try {
                // read transaction id
                currentMetaDataTransactionID = Util.readInt(datIn);

                // read storage object
                final String storedString = Util.readIntLenString(datIn);

                // update data
                final JSONObject storedJSON = new JSONObject(storedString);
                // Interpreters see the stored JSON before it becomes the merge base for later
                // responses.
                interpretJSONMetaData(storedJSON);
                combinedUpdates = storedJSON;
                if (CoreLog.canLogV()) {
                    CoreLog.v("[ClientMetadataController] Loading from storage successful");
                }
                loaded = true;
            } catch (IOException e) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ClientMetaDataController] IOException when reading metadata from "
                            + "storage: " + e + ". Data discarded.");
                }
            } catch (JSONException e) {
                if (CoreLog.canLogW()) {
                    CoreLog.w("[ClientMetaDataController] JSONException when reading metadata from "
                            + "storage: " + e + ". Data discarded.");
                }
            }
        }

        return loaded;
    }

    /**
     * Keys in the response overwrite those in combinedUpdates, and keys the response lacks are
     * kept. For example, stored {a:1,b:2} plus response {b:3} gives {a:1,b:3}. The result is then
     * written to storage.
     */
    private void updateStorageObject(final JSONObject response) {
        // copy data from server response
        final Enumeration<?> updateKeys = response.keys();
        while (updateKeys.hasMoreElements()) {
            final String currentKey = (String)updateKeys.nextElement();
            if (response.isNull(currentKey) && combinedUpdates.has(currentKey)) {
                combinedUpdates.remove(currentKey);
            }
            try {
                // A key that fails to merge is logged and skipped; the remaining keys are still
                // merged.
                combinedUpdates.put(currentKey, response.get(currentKey));
            } catch (JSONException e) {
                CoreLog.w("[ClientMetadataController] JSONException when combining storage "
                        + "object. ignored.");
                e.printStackTrace();
            }
        }

        // The JSON gets the current id whenever the response lacks the key. The binary prefix
        // written below always carries the current id.
        if (!response.has("transId")) {
            // keep the transaction id in the stored object
            try {
                combinedUpdates.put("transId", currentMetaDataTransactionID);
            } catch (JSONException e) {
                CoreLog.e("[ClientMetadataController] Manual storing of the transaction ID failed: "
                        + e);
            }
        }

        // store data
        final ByteArrayOutputStream bytOut = new ByteArrayOutputStream();
        final DataOutputStream datOut = new DataOutputStream(bytOut);
        try {
            // Same layout readMetaDataFromStorage reads back: the int id first, then the JSON text
            // with an int length prefix.
            Util.writeInt(datOut, currentMetaDataTransactionID);
            Util.writeIntLenString(datOut, combinedUpdates.toString());
            datOut.flush();

            storageHandler.store(STORAGE_KEY, bytOut.toByteArray(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
        } catch (IOException ioe) {
            if (CoreLog.canLogE()) {
                CoreLog.e("[ClientMetaDataController] IOException when storing ClientMetaData: "
                        + ioe);
            }
        } finally {
            try {
                datOut.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Runs in three phases: get a nonce and session pair, build the URL, then GET until a
     * parsable, non-expired JSON arrives. Each loop ends early on shutdown, and in that case
     * nothing is interpreted or stored.
     */
    private void loadMetaDataFromWeb(final PushPluginController ppc) {
        // get hashed nonce
        String[] hashAndSessionID = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
        // A usable pair has exactly two entries, the hashed nonce and then the session id. The
        // loop runs only if the first fetch did not give one.
        while (!ppc.isShutDownRequested() && ((hashAndSessionID == null)
                || (hashAndSessionID.length != 2))) {
            hashAndSessionID = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
            if (hashAndSessionID == null || hashAndSessionID.length != 2) {
                // retry
                try {
                    Thread.sleep(IO_RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // sleep on it
                }
            }
        }

        // obtain meta-data from web
        if (!ppc.isShutDownRequested()) {
            // Produces base?traxUsername=U&hashedNonce=H&sessionId=S&device=D&branding=B. Only the
            // user name is URL-encoded, and the device part is left out when there is no platform
            // handler.
            final StringBuffer url =
                    new StringBuffer(StringProvider.instance().getURL(IStringProvider.URL_CLIENT_META_DATA));
            url.append("?");
            url.append("traxUsername").append("=").append(Util.urlEncode(ppc.getUserName())).append("&");
            url.append("hashedNonce").append("=").append(hashAndSessionID[0]).append("&");
            url.append("sessionId").append("=").append(hashAndSessionID[1]).append("&");
            final IPlatformHandler platformHandler = ppc.getPlatformHandler();
            if (platformHandler != null) {
                url.append("device").append("=").append(platformHandler.getDeviceIdentification()).append("&");
            }
            url.append("branding").append("=").append(DefaultOptions.BRANDING);

            JSONObject response = null;
            boolean success = false;
            // Keeps retrying until a response is accepted or shutdown is requested; there is no
            // attempt limit.
            while (!ppc.isShutDownRequested() && !success) {
                if (ppc.isShutDownRequested()) {
                    break;
                }

                final String[] responseStrings;

                try {
                    responseStrings = httpRequestor.httpRequestGET(url.toString());
                    // A null or empty answer loops again at once, with no pause.
                    if ((responseStrings == null) || (responseStrings.length < 1)) {
                        CoreLog.e("[ClientMetadataController] Obtaining meta-data failed: Malformed answer!");
                        continue;
                    }
                } catch (IOException e) {
                    CoreLog.log(ILogger.ERROR, "[ClientMetadataController] IOException when obtaining "
                            + "meta-data.");
                    e.printStackTrace();
                    try {
                        Thread.sleep(IO_RETRY_DELAY_MS);
                    } catch (InterruptedException e1) {
                        // sleep on it
                    }
                    continue;
                }

                try {
                    // parse JSON response
                    final StringBuffer sb = new StringBuffer();
                    // Response strings are joined with no separator before parsing.
                    for (int i = 0; i < responseStrings.length; i++) {
                        sb.append(responseStrings[i]);
                    }
                    response = new JSONObject(sb.toString());

                    // An expired-nonce reply counts as a failure, so the loop continues and
                    // success stays false.
                    if (ppc.getNonceProvider().checkForInvalidNonce(response)) {
                        // expired nonce! retry with a fresh one, but without a delay
                        if (CoreLog.canLogW()) {
                            CoreLog.w("[ClientMetadataController] Expired nonce! retrying..");
                        }
                        final String[] fresh = ppc.getNonceProvider().fetchHashedNonceAndSessionID();
                        if (fresh != null && fresh.length == 2) {
                            // Finds the old pair by its exact text, which works because the URL
                            // builder puts sessionId right after hashedNonce. For example,
                            // "hashedNonce=H1&sessionId=S1" becomes "hashedNonce=H2&sessionId=S2".
                            // If no fresh pair is returned, the same URL is tried again.
                            final String stale = "hashedNonce=" + hashAndSessionID[0] + "&sessionId=" + hashAndSessionID[1];
                            final int at = url.indexOf(stale);
                            url.replace(at, at + stale.length(), "hashedNonce=" + fresh[0] + "&sessionId=" + fresh[1]);
                            hashAndSessionID = fresh;
                        }
                        continue;
                    }
                } catch (JSONException e) {
                    CoreLog.e("[ClientMetadataController] JSONException when obtaining meta-data.");
                    e.printStackTrace();
                    try {
                        Thread.sleep(IO_RETRY_DELAY_MS);
                    } catch (InterruptedException e1) {
                        // sleep on it
                    }
                    continue;
                }

                if (CoreLog.canLogV()) {
                    CoreLog.v("[ClientMetadataController] Loading from web successful");
                }
                success = true;
            }

            // Reached with an accepted response unless shutdown ended the loop, which this check
            // covers.
            if (!ppc.isShutDownRequested()) {
                interpretJSONMetaData(response);

                // store response in storage file
                updateStorageObject(response);
            }
        }
    }

    /**
     * A "transId" in the JSON sets the current id; optInt keeps the old id if the value is not an
     * int. Interpreters run from last registered to first, and one that throws is logged without
     * stopping the others.
     */
    private void interpretJSONMetaData(final JSONObject json) {
        if (json.has("transId")) {
            currentMetaDataTransactionID = json.optInt("transId", currentMetaDataTransactionID);
        }
        synchronized (metaDataInterpreter) {
            // update meta-data interpreters in reverse order
            for (int i = metaDataInterpreter.size() - 1; i >= 0; i--) {
                try {
                    metaDataInterpreter.elementAt(i).interpretMetaDataUpdate(json);
                } catch (JSONException e) {
                    CoreLog.log(ILogger.ERROR, "[ClientMetadataController] JSONException when parsing "
                            + "JSON response");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops every interpreter and clears the initiated flag; queued pull agents are not cancelled.
     */
    public void shutDown() {
        synchronized (metaDataInterpreter) {
            metaDataInterpreter.removeAllElements();
        }
        initiated = false;
    }

    public boolean initiated() {
        return initiated;
    }

    /**
     * Queued on ppcThread for each dashboard id that differs from the current one.
     */
    private class MetaDataPullAgent implements Runnable {

        private final int nuTransactionID;

        public MetaDataPullAgent(final int nuTransactionID) {
            this.nuTransactionID = nuTransactionID;
        }

        @Override
        public void run() {
            // Only a strictly greater id leads to a fetch. The id is recorded before fetching, so
            // a second agent with the same id finds nothing new and skips.
            if (nuTransactionID > currentMetaDataTransactionID) {
                currentMetaDataTransactionID = nuTransactionID;
                loadMetaDataFromWeb(ppc);
                if (CoreLog.canLogV()) {
                    CoreLog.v("[ClientMetadataController] Re-pulled client-meta data!");
                }
            }
        }
    }
}
