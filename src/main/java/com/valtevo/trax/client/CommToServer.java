/*
 * Keeps one long-lived client connection to a tracking service and exchanges framed PDUs over it.
 * Each (re)connect goes through reOpenConnection. When no security token is held, lookup() signs a
 * server nonce and receives timing settings, tracking URLs and a token. The token and the first
 * position fix are then sent to the first tracking URL, and a single auth byte decides the
 * outcome. Incoming PDUs are dispatched in PDUReceived to the position monitor, to handle apps, to
 * waiting transactions or to notification clients. Start, stop and overload reports run as tasks
 * on tc's single CPU thread, and the connection settings are persisted by run() and restored once
 * by Starter.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.client.constants.ClientConstants;
import com.valtevo.trax.client.io.ClientPDUSender;
import com.valtevo.trax.client.io.ClientUtil;
import com.valtevo.trax.client.io.ConnectionHasProblemsObserver;
import com.valtevo.trax.client.io.IConnectionFactory;
import com.valtevo.trax.client.io.KeepAlive;
import com.valtevo.trax.client.io.Request;
import com.valtevo.trax.client.io.RequestConductor;
import com.valtevo.trax.client.io.TrackingConnection;
import com.valtevo.trax.client.io.Transaction;
import com.valtevo.trax.client.io.TransactionContainer;
import com.valtevo.trax.client.io.TransactionListener;
import com.valtevo.trax.client.positiontrack.PositionListener;
import com.valtevo.trax.client.saps.ConnectionParameters;
import com.valtevo.trax.client.saps.ContentDeliveryManager_SAP_ConnectionControl;
import com.valtevo.trax.client.saps.IConnectionControl;
import com.valtevo.trax.client.saps.INotificationClient;
import com.valtevo.trax.shared.analytics.ClientEventQueue;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.DeliverySynchronization;
import com.valtevo.trax.shared.fields.BooleanField;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.fields.StringField;
import com.valtevo.trax.shared.ids.BunchOfIds;
import com.valtevo.trax.shared.ids.IDMapper;
import com.valtevo.trax.shared.io.FieldStreamWriter;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.logging.TraXLog;
import com.valtevo.trax.shared.io.openConnection.Connection;
import com.valtevo.trax.shared.io.openConnection.ConnectionHook;
import com.valtevo.trax.shared.io.openConnection.GenericOpenConnectionClient;
import com.valtevo.trax.shared.io.openConnection.OpenConnectionListener;
import com.valtevo.trax.shared.io.openConnection.OpenConnectionMaintainer;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.saps.App_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.AsynchronousRequest;
import com.valtevo.trax.shared.saps.AsynchronousResponse;
import com.valtevo.trax.shared.saps.HandleManager;
import com.valtevo.trax.shared.saps.NonBlockingOrBlockingTraXAPI_SAP_App;
import com.valtevo.trax.shared.saps.NonBlockingSynchApp_SAP_TraXAPI;
import com.valtevo.trax.shared.saps.RejectedAPICallException;
import com.valtevo.trax.shared.saps.SynchronousRequest;
import com.valtevo.trax.shared.saps.SynchronousResponse;
import com.valtevo.trax.shared.saps.TraXHandle;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateRequest;
import com.valtevo.trax.shared.saps.asynch.PositionUpdateResponse;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationRequest;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationResponse;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.threadpool.ReusableObjects;
import com.valtevo.trax.shared.threadpool.ThreadedOpenConnectionNotifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is responsible for exchanging messages with the server via an open
 * connection.
 */
public class CommToServer implements
        OpenConnectionListener, OpenConnectionMaintainer,
        IConnectionControl,
        NonBlockingOrBlockingTraXAPI_SAP_App, App_SAP_TraXAPI,
        ConnectionHook, UserIds, TransactionListener,
        ClientPDUSender, CommToServer_SAP_Content, Runnable {

    public static final boolean DEBUG = true;

    private static final boolean USE_NEW_TOKEN_PROTOCOL = true;
    /**
     * Handed to every new client as its piggy-backed PDU provider in doStartConnecting, so it only
     * takes effect if set before the next start.
     */
    private ClientEventQueue analyticsEventQueue;
    /**
     * Receives notifications whose next handler is the content delivery module; all other
     * notifications go to nots.
     */
    private INotificationClient cdNots;
    /**
     * Replaced on every doStartConnecting and set to null by doStopConnecting; senders check both
     * null and isConnected before using it, and disconnected() uses the null to tell a deliberate
     * stop from a lost connection.
     */
    private GenericOpenConnectionClient client;
    /**
     * Kept from the last start; lookup() takes the password from it to build the signature, so a
     * start must precede any lookup.
     */
    private ConnectionParameters connectionParameters;
    /**
     * The fix last written into headers; beforeConnection compares by reference so the same Coord
     * object is not serialized twice.
     */
    private Coord firstFix;
    /**
     * Built in doStartConnecting with placeholder secret and first-fix fields; lookup() overwrites
     * the secret and beforeConnection the first fix before the list is serialized to the lookup
     * service.
     */
    private FieldList headers;
    /**
     * Created on the first start only; later starts point it at the new client and reactivate it.
     */
    private KeepAlive keepAlive;
    private INotificationClient nots;
    /**
     * Null until a lookup is authorized or a persisted configuration is restored; addSynchRequest
     * and synchRequest check for null before dispatching.
     */
    private RequestConductor requestConductor;
    /**
     * Storage key under which the serialized TrackingConnection is kept between runs.
     */
    private final String trackingConnectionKey = "com.valtevo.trax.client.CommToServer.trackingConnection";

    /**
     * Pending synchronous request transactions, keyed by Integer id; responses, request accepts
     * and request errors are looked up here.
     */
    private final TransactionContainer requestTransactions = new TransactionContainer();

    /**
     * Pending observation query transactions, keyed by the idmapper int; only query-accept and
     * query-error responses are routed here.
     */
    private final Hashtable queryTransactions = new Hashtable();
    /**
     * Every active observation keyed by its idmapper int; it survives disconnects so connected()
     * can send each one again.
     */
    private final Hashtable observationsById = new Hashtable();
    int curRequestTransaction = 0;
    /**
     * Reset to true on each start; the first failed reconnect asks for an immediate retry instead
     * of being counted as a tracking problem.
     */
    private boolean firstReconnectTry = true;
    /**
     * Maps a (handleId, jobId) pair to the int id used on the wire and back again for incoming API
     * reports.
     */
    private IDMapper idmapper = new IDMapper();
    /**
     * True only after connected() has resent the stored observations, false again after
     * disconnected(); isConnected() returns it.
     */
    private boolean jobsTransmitted = false;
    /**
     * Reset on every reconnect attempt and set only when the initial delivery synchronization went
     * out with the token; connected() passes it to tc.
     */
    private boolean initialContentDeliveryAlreadySent = false;
    /**
     * Ensures the persisted connection settings are read by the first Starter only.
     */
    private boolean connectionParametersRead = false;

    private final IConnectionFactory conFac;
    private IBaseSecurityFunctionsProvider baseSecurityFunctionsProvider;
    /**
     * Holds user id, app id, token, tracking URLs, protocol mode and timings, and is passed to
     * each new client; readConnectionParameters may replace the whole object, which happens before
     * the client is built in the same Starter run.
     */
    private TrackingConnection reconnectionConfig;
    /**
     * Null when protocol switching is disabled; every use below is guarded by the same
     * switchProtocolsInCaseOfProblem flag.
     */
    private ConnectionHasProblemsObserver connectionHasProblemsObserver;
    private final TraXClient tc;
    private final IPositionMonitor llpm;
    private final HandleManager hm;
    /**
     * This object's own handle; its id labels the jobs the server adds and is used to remove them
     * all on disconnect.
     */
    private final TraXHandle handle;

    /**
     * Sets up the initial reconnection settings from the client constants and registers this
     * object as the app of its own handle, so position updates for server-added jobs arrive in
     * update(). It is also registered as a clean-up task of tc, whose run() persists the settings.
     */
    public CommToServer(final String appId, final String ownUserName, final IPositionMonitor llpm,
            final HandleManager hm, final IConnectionFactory conFac,
            final IBaseSecurityFunctionsProvider baseSecurityFunctionsProvider,
            final TraXClient tc) {
        super();
        this.conFac = conFac;
        this.baseSecurityFunctionsProvider = baseSecurityFunctionsProvider;
        byte initialProtocol = ClientConstants.initialProtocolMode;
        reconnectionConfig = new TrackingConnection(
                ClientConstants.COMM_INITIAL_RECONNECTION_TIME_OUT_MIN, ClientConstants.COMM_INITIAL_RECONNECTION_TIME_OUT_MAX, ClientConstants.COMM_INITIAL_RECONNECTION_PROBLEMS_TO_REACH_MAX, ClientConstants.COMM_INITIAL_PING_PERIOD, ClientConstants.COMM_INITIAL_PING_RESPONSE_WAIT, null, null, ownUserName, appId,
                initialProtocol);
        connectionHasProblemsObserver = ClientConstants.switchProtocolsInCaseOfProblem ? new ConnectionHasProblemsObserver(initialProtocol) : null;
        this.tc = tc;
        this.llpm = llpm;
        this.hm = hm;
        handle = hm.createHandle();
        handle.setApp(this);
        tc.addCleanUpTask(this);
    }

    /**
     * Clears the token together with the user id change, so the next reOpenConnection performs a
     * fresh lookup under the new id.
     */
    public void changeUserId(final String userId) {
        reconnectionConfig.setUserId(userId);
        reconnectionConfig.setSecurityToken(null);
    }

    /**
     * Called by the connection client to establish the tracking connection. It returns the open
     * Connection only on AUTH_ACK and null on every other outcome, and it rethrows the IOException
     * when a needed lookup fails. The order is optional protocol switch, then lookup if no token
     * is held, then the token handshake, then token cleanup.
     */
    @Override
    public Connection reOpenConnection(final GenericOpenConnectionClient openClient, byte protocolMode) throws IOException {
        if (ClientConstants.switchProtocolsInCaseOfProblem && connectionHasProblemsObserver.isTimeToSwitchProtocol()) {
            byte oldProtocol = protocolMode;
            // Toggles the mode: TCP becomes injected HTTP, and any other mode becomes TCP.
            protocolMode = (byte) (protocolMode == Constants.PROTOCOL_MODE_DIRECTLY_OVER_TCP ? Constants.PROTOCOL_MODE_INJECTED_HTTP : Constants.PROTOCOL_MODE_DIRECTLY_OVER_TCP);
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_INFO)) {
                TraXLog.log(TraXLog.LOG_LEVEL_INFO, "[CommToServer] Because of apparent connection problems: Switching from protocol " +
                        Constants.getProtocolString(oldProtocol) + " to "
                        + Constants.getProtocolString(protocolMode) + " and therefore doing a new lookup also.");
            }
            // The token was obtained under the old protocol, so it is dropped; the null token
            // forces a lookup under the new mode just below.
            reconnectionConfig.setSecurityToken(null);
            reconnectionConfig.setProtocolMode(protocolMode);
            connectionHasProblemsObserver.notifyProtocolSwitched(protocolMode);
        }
        if (reconnectionConfig.getSecurityToken() == null) {
            //First, try to reacquire a token from the lookup-service
            try {
                lookup(protocolMode);
            } catch (IOException e) {
                // A failed lookup counts as a problem. If that makes it time to switch, an
                // immediate reconnect is requested so the switch happens on the next attempt, and
                // the exception still propagates to the caller.
                if (ClientConstants.switchProtocolsInCaseOfProblem) {
                    connectionHasProblemsObserver.notifyLookupProblem();
                    if (connectionHasProblemsObserver.isTimeToSwitchProtocol()) {
                        client.setImmediateReconnect(true);
                    }
                }
                throw e;
            }
        }

        // Set only by an OVERLOADED reply; it decides below whether the token is kept and what is
        // reported to tc.
        boolean overloaded = false;
        String secToken = reconnectionConfig.getSecurityToken();
        if (secToken != null) {
            Connection con = null;
            try {

                //Second, if I have a token then I try to connect using it. I get a yes / no answer.
                //If I don't have a token then I just report "no"
                String trackingURL = reconnectionConfig.getTrackingURLs()[0];

                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[CommToServer] Connecting to tracking-service at " + trackingURL);
                }
                con = conFac.open(trackingURL, ClientConstants.socketTimeOutMillis);
                OutputStream rawOut = con.getOutputStream();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bout);
                InputStream in = con.getInputStream();
                DataInputStream dataIn = new DataInputStream(in);
                if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
                    // The host is the text after "//" up to the next ':', and the rest is parsed
                    // as the port, so the URL must end in an explicit numeric port; anything else
                    // throws and ends in the catch as a failed attempt.
                    int hostStartIndex = trackingURL.indexOf("//") + 2;
                    int hostEndIndexEx = trackingURL.indexOf(':', hostStartIndex);
                    String host = trackingURL.substring(hostStartIndex, hostEndIndexEx);
                    int port = Integer.parseInt(trackingURL.substring(hostEndIndexEx + 1));
                    Util.writeSingleHttpRequestPerConnection(dataOut, host, port);
                }

                //Write secToken to outputstream
                Coord firstFix = llpm.waitForFirstFix();
                // The token record is built in its own buffer, so it can be wrapped as one PDU
                // with type byte 0 into dataOut, which writes to bout.
                ByteArrayOutputStream secTokenWithPosition = new ByteArrayOutputStream();
                DataOutputStream tokenDataOut = new DataOutputStream(secTokenWithPosition);
                FieldStreamWriter fsw = new FieldStreamWriter(tokenDataOut);
                fsw.handleEnterChildren(Constants.FIELD_STREAM_KEY_TOKEN_REQUEST);
                fsw.handleStringField(Constants.FIELD_STREAM_KEY_TOKEN_STR, secToken);
                fsw.handleDoubleField(Constants.FIELD_STREAM_KEY_TOKEN_LAT, firstFix.getLat());
                fsw.handleDoubleField(Constants.FIELD_STREAM_KEY_TOKEN_LNG, firstFix.getLon());
                fsw.handleLeaveChildren();
                fsw.handleLeave();

                byte[] secTokenWithPositionArray = secTokenWithPosition.toByteArray();

                GenericOpenConnectionClient.writePDU(secTokenWithPositionArray,
                        (byte) 0, dataOut, protocolMode);

                //If there is an initial content delivery synchronization, it is sent along with the token.
                initialContentDeliveryAlreadySent = false;
                ContentDeliveryManager_SAP_ConnectionControl cm = tc.getContentDeliveryManager_SAP_ConnectionControl();
                if (cm != null) {
                    DeliverySynchronization ds = cm.buildInitialDeliverySynchronization();
                    if (ds != null) {
                        byte[] bytes = deliverySynchronizationToBytes(ds);
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[CommToServer] Sending out GeneralContentDeliverySynchronization right away with security token (l=" + bytes.length + ").");
                        }
                        GenericOpenConnectionClient.writePDU(bytes,
                                (byte) 0, dataOut, protocolMode);
                        initialContentDeliveryAlreadySent = true;
                    }
                }

                // The HTTP request header, the token PDU and the optional synchronization PDU were
                // all buffered in bout, so they leave in a single write and flush.
                byte[] allBytes = bout.toByteArray();
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[CommToServer] Sending out all bytes to connect (l=" + allBytes.length + ").");
                }
                rawOut.write(allBytes);
                rawOut.flush();

                //Read away HTTP header
                if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
                    Util.readSingleHttpHeaderPerConnection(dataIn);
                    Util.readNextHttpChunkSize(dataIn);
                }

                // NACK requests an immediate reconnect and falls through to clearing the token.
                // ACK returns the open connection and reports not overloaded. OVERLOADED keeps the
                // token. Any other byte is logged and handled like a refusal.
                byte authByte = Util.readByte(dataIn);
                switch (authByte) {
                    case Constants.AUTH_NACK:
                        client.setImmediateReconnect(true);
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[CommToServer] Tracking-service refuses existing token, trying to get new token immediately.");
                        }
                        break;
                    case Constants.AUTH_ACK:
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[CommToServer] Connected to tracking-service at " + trackingURL + ", connection settings: " + reconnectionConfig);
                        }
                        reportOverloaded(false);
                        return con;
                    case Constants.OVERLOADED_TRY_AGAIN_LATER:
                        overloaded = true;
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Tracking-service is overloaded.");
                        }
                        break;
                    default:
                        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Unrecognized authByte-message: " + authByte);
                        }
                }
                // Every outcome except 1 closes the connection here. A Throwable from any step
                // above is logged and the connection closed in the catch, so this method still
                // falls through to the token handling below.
                con.close();
            } catch (Throwable e) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Exception while reopening connection.", e);
                }
                if (con != null) {
                    try {
                        con.close();
                    } catch (Throwable t) {
                    }
                }
            }
        }
        // Only an overloaded reply keeps the token, so the same token can be retried later; every
        // other failure drops it and forces a lookup next time.
        if (!overloaded) {
            //The token didn't work or there was none: forget it. On the first failed try
            //a reconnect is requested right away, later failures count as tracking problems.
            reconnectionConfig.setSecurityToken(null);
            if (client != null) {
                if (firstReconnectTry) {
                    firstReconnectTry = false;
                    client.setImmediateReconnect(true);
                } else if (ClientConstants.switchProtocolsInCaseOfProblem) {
                    connectionHasProblemsObserver.notifyTrackingProblem();
                }
            }
        }
        // Reached on every outcome except ACK, so tc always learns the current overload state.
        reportOverloaded(overloaded);
        return null;
    }

    /**
     * Posts the flag to tc's single CPU thread instead of calling tc from the connecting thread,
     * so it runs in order with the start and stop tasks.
     */
    private void reportOverloaded(boolean overloaded) {
        tc.getSingleCPUThread().execute(new OverloadedReporter(overloaded));
    }

    /**
     * TCP mode uses lookupURL; every other mode uses the HTTP lookup URL.
     */
    private String getLookupUrl(byte protocolMode) {
        return protocolMode == Constants.PROTOCOL_MODE_DIRECTLY_OVER_TCP ? Constants.lookupURL : Constants.httpLookupURL;
    }

    /**
     * Requires headers and connectionParameters from doStartConnecting. It reads a nonce list,
     * sends the headers with a signature over user id, password and nonce, then reads the server
     * header list. Only if that list authorizes does it read tracking URLs and a new token.
     * tc.authenticationError is told the result every time the exchange completes, and the
     * connection is closed in finally.
     */
    private void lookup(final byte protocolMode) throws IOException {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING)) {
            TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[CommToServer] Connecting to lookup-service at " + getLookupUrl(protocolMode));
        }
        //Clear token
        reconnectionConfig.setSecurityToken(null);

        Connection con = conFac.open(getLookupUrl(protocolMode), ClientConstants.socketTimeOutMillis);
        try {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_MONITORING)) {
            TraXLog.log(TraXLog.LOG_LEVEL_MONITORING, "[CommToServer] connected to lookup-service, Protocol: " + Constants.getProtocolString(protocolMode));
        }

        DataInputStream in = new DataInputStream(con.getInputStream());
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        // In HTTP mode the body is collected in tmp first, because its length must be written as a
        // chunk size before the body; in TCP mode the body goes straight to out.
        DataOutputStream bodyOut = out;
        ByteArrayOutputStream tmp = null;
        if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {

            Util.writeSingleHttpRequestPerConnection(out,
                    Constants.lookupHost, Constants.lookupPort);
            out.flush();


            //Read away HTTP header
            Util.readSingleHttpHeaderPerConnection(in);
            tmp = new ByteArrayOutputStream();
            bodyOut = new DataOutputStream(tmp);
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[CommToServer] Http handshake done.");
            }
        }
        Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(in, bodyOut);

        // If the nonce list has no nonce field, the signature is made over
        // ReusableObjects.byteArrayDummy; otherwise the first nonce field found is used.
        byte[] nonce = ReusableObjects.byteArrayDummy;
        FieldList nonceRecieve = new FieldList();
        if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
            Util.readNextHttpChunkSize(in);
        }
        nonceRecieve.deserialize(ser);
        Field[] fields = nonceRecieve.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getKey() == Constants.HEADER_ID_NONCE) {
                nonce = ((ByteArrayField) fields[i]).getValue();
                break;
            }
        }

        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[CommToServer] Nonce read.");
        }

        // Replaces the secret placeholder set in doStartConnecting, so each lookup sends a
        // signature made for this nonce.
        headers.setField(new ByteArrayField(Constants.HEADER_ID_SECRET, baseSecurityFunctionsProvider.makeSignature(reconnectionConfig.getUserId(),
                connectionParameters.getPassword(),
                nonce)));
        headers.serialize(ser);

        if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
            // tmp is only non-null in HTTP mode, which is the same condition that guards this
            // block.
            Util.writeNextHttpChunkSize(tmp.size(), out);

            out.write(tmp.toByteArray());
            Util.writeHttpChunkClose(out);
        }

        out.flush();

        FieldList serverHeaders = new FieldList();
        if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
            Util.readNextHttpChunkSize(in);
        }
        serverHeaders.deserialize(ser);
        Field[] sh = serverHeaders.getFields();
        // Defaults to true, so a server that omits the authorization header is treated as
        // authorizing.
        boolean authorized = true;
        for (int i = 0; i < sh.length; i++) {
            switch (sh[i].getKey()) {
                case Constants.HEADER_ID_PING_PERIOD:
                    // The server sends whole seconds in a byte field; for example a value of 30
                    // becomes a ping period of 30000 ms. The other timing headers below are scaled
                    // the same way.
                    reconnectionConfig.setPingPeriodMillis(
                            ((ByteField) sh[i]).getValue() * 1000);
                    break;
                case Constants.HEADER_ID_RECONNECTION_TIMEOUT_MIN:
                    reconnectionConfig.setReconnectionTimeoutMinMillis(
                            ((ByteField) sh[i]).getValue() * 1000);
                    break;
                case Constants.HEADER_ID_TIME_OUT_PING_RESPONSE:
                    reconnectionConfig.setTimeToWaitForPingResponseMillis(
                            ((ByteField) sh[i]).getValue() * 1000);
                    break;
                case Constants.HEADER_ID_AUTHORIZATION:
                    authorized = ((BooleanField) sh[i]).getValue();
                    break;
                case Constants.HEADER_ID_RECONNECTION_TIMEOUT_MAX:
                    reconnectionConfig.setReconnectionTimeoutMaxMillis(
                            ((ByteField) sh[i]).getValue() * 1000);
                    break;
                case Constants.HEADER_ID_RECONNECTION_PROBLEMS_TO_REACH_MAX:
                    // Unlike the timing values, the problem count is stored as received, without
                    // scaling.
                    reconnectionConfig.setProblemsToReachMax(
                            ((ByteField) sh[i]).getValue());
                    break;
                default:
                    break;
            }
        }

        if (authorized) {
            if (protocolMode == Constants.PROTOCOL_MODE_INJECTED_HTTP) {
                Util.readNextHttpChunkSize(in);
            }
            // Built here, after the headers were processed, so it uses the ping-response wait just
            // received from the server.
            requestConductor = new RequestConductor(this, reconnectionConfig.getTimeToWaitForPingResponseMillis(), tc.getAlwaysNewThreadStarter());
            // The URL list comes before the token on the wire; the read order must match the
            // server's write order.
            String[] trackingURLs = Util.readByteLenByteLenStrings(in);

            reconnectionConfig.setSecurityToken(Util.readByteLenString(in));
            reconnectionConfig.setTrackingURLs(trackingURLs);
        }
        // Called on every completed exchange, with false when authorized, so tc can also clear an
        // earlier error.
        tc.authenticationError(!authorized);
        // Reached only if the whole exchange completed without an exception.
        if (ClientConstants.switchProtocolsInCaseOfProblem) {
            connectionHasProblemsObserver.notifyLookupSuccess();
        }
        } finally {
            con.close();
        }
    }

    /**
     * Every received PDU first counts as successful reception. The first byte is the type,
     * followed by an int id unless the type is the no-ack client request. The rest is read by a
     * Serialisor over the same stream. An IOException is logged and the PDU is dropped, while
     * other exceptions are not caught here.
     */
    @Override
    public void PDUReceived(byte[] pdu, final GenericOpenConnectionClient openClient) {
        try {
            if (ClientConstants.switchProtocolsInCaseOfProblem) {
                connectionHasProblemsObserver.notifyTrackingPDUSuccessfullyReceived();
            }
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(pdu));
            byte type = Util.readByte(din);
            int id = 0;
            //Messages of type 17 carry no id
            if (type != Constants.TYPE_API_CLIENT_REQUEST_NO_ACK) {
                id = Util.readInt(din);
            }
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINEST)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINEST, "[CommToServer] PDUReceived type = " + type + ", id = " + id + ", overallLength = " + pdu.length);
            }
            Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(din, null);

            switch (type) {
                case Constants.TYPE_POLLING: {
                    pollPosition(id);
                    break;
                }
                // A job added by the server is labelled with this object's handle and the decimal
                // text of the PDU id. The position monitor then reports back through update(),
                // which parses that text back into the id.
                case Constants.TYPE_ADD_JOB: {
                    AsynchronousRequest req = new PositionUpdateRequest("" + id, handle.getId(),
                            reconnectionConfig.getUserId(), ser.readPositionUpdateJob());
                    llpm.addObservation(req);
                    break;
                }
                case Constants.TYPE_REMOVE_JOB: {
                    llpm.removeObservation(handle.getId(), "" + id);
                    break;
                }
                // The id is mapped back to the (handleId, jobId) pair created in addObservation,
                // and the report is forwarded to that handle's app. Unknown ids, missing handles
                // and handles without an app are dropped.
                case Constants.TYPE_API_REPORT: {
                    AsynchronousResponse res = ser.readAsynchronousResponse();
                    BunchOfIds bunch = idmapper.reverseLookup(new Integer(id));
                    if (bunch != null) {
                        TraXHandle handle = hm.lookupHandle(bunch.ids[0]);
                        if (handle != null && handle.getApp() != null) {
                            handle.getApp().update(bunch.ids[1], res);
                        }
                    }
                    break;
                }
                // din is already past the type and id, so the waiting transaction receives only
                // the payload.
                case Constants.TYPE_API_RESPONSE:
                case Constants.TYPE_API_QUERY_ACCEPT:
                case Constants.TYPE_API_REQUEST_ERROR:
                case Constants.TYPE_API_QUERY_ERROR:
                    notifyTransactionResponse(type, id, din);
                    break;
                // The same Serialisor is redirected to a buffer to write the response, which goes
                // back as a client response PDU carrying the request's id.
                case Constants.TYPE_API_CLIENT_REQUEST: {
                    SingleTargetNotificationRequest tnr = new SingleTargetNotificationRequest();
                    tnr.deserialize(ser);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream dout = new DataOutputStream(bout);
                    ser.setOut(dout);
                    handleAckedNotification(tnr).serialize(ser);
                    sendPDU(Constants.TYPE_API_CLIENT_RESPONSE, id, bout.toByteArray());
                    break;
                }
                // No response is sent for this type; any result of the handler is not reported
                // back.
                case Constants.TYPE_API_CLIENT_REQUEST_NO_ACK: {
                    SingleTargetNotificationRequest tnr = new SingleTargetNotificationRequest();
                    tnr.deserialize(ser);
                    handleNoAckedNotification(tnr);
                    break;
                }
                default:
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] unrecognized message type: " + type);
                    }
                    break;
            }
        } catch (IOException io) {
            TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Exception happened while receiving pdu: " + io, io);
        }
    }

    /**
     * A fix no older than maxMillisAgeOfHotPolledPosition is answered at once. Otherwise a
     * one-shot reporter is registered that answers the same polling id when the next fix arrives
     * within maxMillisWaitForHotPolledPosition.
     */
    private void pollPosition(final int id) {
        //First, we try the more elegant polling interface
        PositionUpdate up = llpm.getCurrentFix(ClientConstants.maxMillisAgeOfHotPolledPosition);
        if (up != null) {
            sendPDU(Constants.TYPE_POLLING_RESPONSE, id,
                    Util.writeSerialisable(up, SerialisorFactoryFactory.getInstance()));
        } else {
            //Now we do the registration one and also mark the update should not be bypassed!
            llpm.registerForNextFix(ClientConstants.maxMillisWaitForHotPolledPosition, new PolledPositionReporter(id));
        }
    }

    /**
     * The handler is chosen per request into a local variable, so the content-delivery override
     * never changes the field. A missing handler gives NO_HANDLER, a null result gives REJECTED,
     * an exception gives ERROR and a byte array gives DELIVERED together with those bytes.
     */
    private SingleTargetNotificationResponse handleAckedNotification(final SingleTargetNotificationRequest tnr) {
        INotificationClient nots = this.nots;
        if (tnr.getNextHandler() == Constants.NOTIFICATION_HANDLER_CONTENT_DELIVERY_MODULE) {
            nots = cdNots;
        }
        SingleTargetNotificationResponse tresp;
        if (nots != null) {
            try {
                byte[] result = nots.handleNotificationDoAck(tnr.getMsg(),
                        tnr.getIntermediateHandlerMsg());
                if (result == null) {
                    tresp = new SingleTargetNotificationResponse(Constants.CLIENT_NOTIFICATION_MESSAGE_REJECTED_BY_TARGET);
                } else {
                    tresp = new SingleTargetNotificationResponse(Constants.CLIENT_NOTIFICATION_DELIVERED, result);
                }
            } catch (Throwable e) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Exception while delivering target notification: " + tnr, e);
                tresp = new SingleTargetNotificationResponse(Constants.CLIENT_NOTIFICATION_ERROR_AT_TARGET);
            }
        } else {
            tresp = new SingleTargetNotificationResponse(Constants.CLIENT_NOTIFICATION_NO_HANDLER_AT_TARGET);
        }
        return tresp;
    }

    /**
     * Uses the same handler routing as the acked case. Without a handler the notification is
     * dropped silently, and handler exceptions are logged and swallowed.
     */
    private void handleNoAckedNotification(SingleTargetNotificationRequest tnr) {
        INotificationClient nots = this.nots;
        if (tnr.getNextHandler() == Constants.NOTIFICATION_HANDLER_CONTENT_DELIVERY_MODULE) {
            nots = cdNots;
        }
        if (nots != null) {
            try {
                nots.handleNotificationNoAck(tnr.getMsg(), tnr.getIntermediateHandlerMsg());
            } catch (Throwable e) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Exception while delivering target notification: " + tnr, e);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * Query accept and query error go to queryTransactions; response and request error go to
     * requestTransactions. A matching transaction gets the payload stream, the id and the type
     * before notifyAllS wakes its waiter, and an id with no transaction is ignored.
     */
    private void notifyTransactionResponse(final byte type, final int id, final DataInputStream din) {
        Hashtable transactions = requestTransactions;
        if (type == Constants.TYPE_API_QUERY_ACCEPT ||
                type == Constants.TYPE_API_QUERY_ERROR) {
            transactions = queryTransactions;
        }
        Transaction trans = (Transaction) transactions.get(new Integer(id));
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[CommToServer] receiving transaction response type=" + type + " id=" + id + " din=" + din + " trans=" + trans);
        }
        if (trans != null) {
            trans.result = din;
            trans.returnId = id;
            trans.returnType = type;
            trans.notifyAllS();
        }
    }

    /**
     * Receives updates for jobs the server added. jobId is the decimal PDU id from TYPE_ADD_JOB,
     * and the response must be a PositionUpdateResponse or the cast throws. Nothing is sent while
     * disconnected.
     */
    @Override
    public void update(final String jobId, final AsynchronousResponse up) {
        int id = Integer.parseInt(jobId);
        sendPDU(Constants.TYPE_POSITION_UPDATE, id,
                Util.writeSerialisable(((PositionUpdateResponse) up).getPositionUpdate(),
                SerialisorFactoryFactory.getInstance()));
    }

    /**
     * The pair (handleId, request id) is turned into its wire int by idmapper. The request is
     * stored under that int so connected() can resend it, and it is sent now when connected.
     * Adding the same pair again replaces the stored request.
     */
    @Override
    public void addObservation(final AsynchronousRequest req) {
        BunchOfIds bunch = new BunchOfIds(new String[]{req.getHandleId(), req.getId()});
        Integer inte = idmapper.lookupInt(bunch);
        observationsById.put(inte, req);
        transmitQuery(req, inte);
    }

    /**
     * Sends nothing while disconnected, since connected() sends every stored observation anyway.
     * Otherwise the query is dispatched through requestConductor with this object as listener, so
     * the result ends in transactionFinished.
     */
    private void transmitQuery(final AsynchronousRequest req, final Integer inte) {
        if (client != null && client.isConnected()) {
            Transaction transaction = new Transaction(inte);
            requestConductor.dispatchBlockingRequest(new Request(
                    queryTransactions, transaction, Constants.TYPE_API_QUERY,
                    Util.writeSerialisable(req, SerialisorFactoryFactory.getInstance())), this);
        }
    }

    /**
     * Pairs the idmapper does not know are ignored. Otherwise the mapping and the stored request
     * are removed, and a remove-query PDU without payload is sent, which sendPDU skips while
     * disconnected.
     */
    @Override
    public void removeObservation(final String handleId, final String jobId) {
        BunchOfIds pair = new BunchOfIds(new String[]{handleId, jobId});
        if (idmapper.containsInt(pair)) {
            Integer inte = idmapper.removeInt(pair);
            observationsById.remove(inte);
            sendPDU(Constants.TYPE_API_REMOVE_QUERY, inte, null);
        }
    }

    /**
     * Returns false without sending when there is no connected client or no conductor. On true the
     * callback is called later from transactionFinished.
     */
    @Override
    public boolean addSynchRequest(final String handleId, final SynchronousRequest req,
            final NonBlockingSynchApp_SAP_TraXAPI callback) {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[CommToServer] add SynchRequest " + handleId
                    + " " + req + " " + callback);
        }
        boolean z = false;
        if (client != null && client.isConnected() && requestConductor != null) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINER)) {
                TraXLog.log(TraXLog.LOG_LEVEL_FINER, "[CommToServer] add SynchRequest 2");
            }
            Transaction transaction = new Transaction(
                    requestTransactions, req, callback);
            requestConductor.dispatchBlockingRequest(new Request(
                    requestTransactions, transaction,
                    Constants.TYPE_API_REQUEST,
                    Util.writeSerialisable(req, SerialisorFactoryFactory.getInstance())), this);
            z = true;
        }
        return z;
    }

    /**
     * Blocks until the conductor finishes the transaction. When no conductor exists nothing is
     * sent, the result stays null and extractResponse throws RejectedAPICallException with
     * ERROR_IO_EXCEPTION.
     */
    @Override
    public SynchronousResponse synchRequest(final String handleId, final SynchronousRequest req) {
        Transaction transaction = new Transaction(requestTransactions);
        if (requestConductor != null) {
            requestConductor.runBlockingRequest(new Request(
                    requestTransactions, transaction, Constants.TYPE_API_REQUEST,
                    Util.writeSerialisable(req, SerialisorFactoryFactory.getInstance())));
        }
        return extractResponse(transaction, true);
    }

    /**
     * Handles four cases: no result, a request error whose first byte is the error code, a
     * response to deserialize, and any other type. With exceptionInsteadOfNull each failure
     * throws; without it the failure is logged and null is returned.
     */
    private SynchronousResponse extractResponse(final Transaction transaction, final boolean exceptionInsteadOfNull) {
        SynchronousResponse response = null;
        if (transaction.result == null) {
            if (exceptionInsteadOfNull) {
                throw new RejectedAPICallException(Constants.ERROR_IO_EXCEPTION);
            } else {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] ERROR_IO_EXCEPTION");
                }
            }
        } else if (transaction.returnType == Constants.TYPE_API_REQUEST_ERROR) {
            try {
                byte errorCode = Util.readByte(transaction.result);
                if (exceptionInsteadOfNull) {
                    throw new RejectedAPICallException(errorCode);
                } else {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] TYPE_API_REQUEST_ERROR " + errorCode);
                    }
                }
            } catch (IOException iox) {
                if (exceptionInsteadOfNull) {
                    throw new RuntimeException("this shouldnt happen: " + iox);
                } else {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] TYPE_API_REQUEST_ERROR", iox);
                    }
                }
            }
        } else if (transaction.returnType == Constants.TYPE_API_RESPONSE) {
            Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(transaction.result, null);
            try {
                response = ser.readSynchronousResponse();
            } catch (IOException iox) {
                if (exceptionInsteadOfNull) {
                    throw new RuntimeException("this shouldnt happen: " + iox);
                } else {
                    if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                        TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] ", iox);
                    }
                }
            }
        } else {
            if (exceptionInsteadOfNull) {
                throw new RuntimeException("this shouldnt happen");
            } else {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] this shouldnt happen");
                }
            }
        }
        return response;
    }

    /**
     * A tracking problem is counted only while a client still exists, so a stop through
     * doStopConnecting, which nulls the client, is not counted. The jobs of this object's handle
     * are removed from the position monitor and isConnected() turns false.
     */
    @Override
    public void disconnected(GenericOpenConnectionClient openClient) {
        if (ClientConstants.switchProtocolsInCaseOfProblem) {
            if (client != null) {
                connectionHasProblemsObserver.notifyTrackingProblem();
            }
        }
        llpm.removeAll(handle.getId());
        jobsTransmitted = false;
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_INFO)) {
            TraXLog.log(TraXLog.LOG_LEVEL_INFO, "[CommToServer] Disconnected from the Norvale-server");
        }
        tc.disconnected();
    }

    /**
     * Every stored observation is sent again as a new query before isConnected() turns true, and
     * tc learns whether the initial delivery synchronization already went out with the token.
     */
    @Override
    public void connected(GenericOpenConnectionClient openClient) {
        for (Enumeration enume = observationsById.keys(); enume.hasMoreElements();) {
            Integer inte = (Integer) enume.nextElement();
            AsynchronousRequest req = (AsynchronousRequest) observationsById.get(inte);
            transmitQuery(req, inte);
        }
        jobsTransmitted = true;
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_INFO)) {
            TraXLog.log(TraXLog.LOG_LEVEL_INFO, "[CommToServer] Connected to the Norvale-server"
                        + ", initialContentDeliveryAlreadySent = " + initialContentDeliveryAlreadySent);
        }
        tc.connected(initialContentDeliveryAlreadySent);
    }

    /**
     * Reflects connected() and disconnected() callbacks, not the client's own state, so it stays
     * false until the stored observations have been resent.
     */
    public boolean isConnected() {
        return jobsTransmitted;
    }

    /**
     * Only queues a Starter on the single CPU thread; the actual start happens there.
     */
    @Override
    public void startConnecting(ConnectionParameters p) {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[CommToServer] start connecting!");
        }
        tc.getSingleCPUThread().execute(new Starter(p));
    }

    /**
     * Kills any previous client first. The new client's callbacks go through a notifier on the
     * single CPU thread, and this object is its hook, so beforeConnection runs before it connects.
     * client.start() comes last, because the connection path reads headers, connectionParameters
     * and keepAlive.
     */
    public void doStartConnecting(ConnectionParameters p) {
        if (client != null) {
            keepAlive.setActive(false);
            client.die();
        }
        ThreadedOpenConnectionNotifier not = new ThreadedOpenConnectionNotifier(this, tc.getSingleCPUThread());
        client = new GenericOpenConnectionClient(not, this, reconnectionConfig, tc.getAlwaysNewThreadStarter(), reconnectionConfig.getProtocolMode());
        client.setConnectionHook(this);
        client.setPiggyBackedPDUProvider(analyticsEventQueue);
        firstReconnectTry = true;
        if (keepAlive == null) {
            keepAlive = new KeepAlive(client, tc.getSingleCPUThread(), 10000);
        } else {
            keepAlive.updateClient(client);
            keepAlive.setActive(true);
        }
        connectionParameters = p;
        // Six fixed header fields plus one each when MCC or MNC info is available; for example
        // with both available the array holds eight fields. The array size and the optional writes
        // below use the same conditions, so every slot is filled.
        int l = 6;
        IPlatformHandler iph = tc.getPlatformHandler();
        if (iph != null) {
            if (iph.isMCCInfoAvailable()) {
                l++;
            }
            if (iph.isMNCInfoAvailable()) {
                l++;
            }
        }
        int pos = 0;
        Field[] myH = new Field[l];
        myH[pos++] = new StringField(Constants.HEADER_ID_APPID, reconnectionConfig.getAppId());
        // The secret and first-fix fields start as placeholders and are replaced later by lookup()
        // and beforeConnection.
        myH[pos++] = new ByteArrayField(Constants.HEADER_ID_SECRET, ReusableObjects.byteArrayDummy);
        myH[pos++] = new ByteArrayField(Constants.HEADER_ID_FIRST_FIX, ReusableObjects.byteArrayDummy);
        myH[pos++] = new StringField(Constants.HEADER_ID_USER, reconnectionConfig.getUserId());
        myH[pos++] = new IntField(Constants.HEADER_ID_MAJOR_PROT_ID, Constants.CURRENT_MAJOR_PROT_ID);
        myH[pos++] = new IntField(Constants.HEADER_ID_MINOR_PROT_ID, Constants.CURRENT_MINOR_PROT_ID);
        if (iph != null && iph.isMNCInfoAvailable()) {
            myH[pos++] = new IntField(Constants.HEADER_ID_NETWORK, tc.getPlatformHandler().getMNC());
        }
        if (iph != null && iph.isMCCInfoAvailable()) {
            myH[pos++] = new IntField(Constants.HEADER_ID_COUNTRY, tc.getPlatformHandler().getMCC());
        }
        headers = new FieldList(myH);
        client.start();
    }

    /**
     * Tries to send the queued piggy-backed data with one last ping; a failure is only logged. The
     * client is then killed and set to null, which disables all sending and stops disconnected()
     * from counting a problem.
     */
    private void doStopConnecting() {
        if (client != null) {
            try {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[CommToServer] Trying to send piggy backed data on shutdown");
                }
                client.sendPingUpdateWithPiggyBackedData();
            } catch (IOException e) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Error sending piggy backed data on shutdown", e);
                }
            }
            client.die();
            client = null;
            keepAlive.setActive(false);
        }
    }

    @Override
    public void stopConnection() {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[CommToServer] stop connection!");
        }
        tc.getSingleCPUThread().execute(new Stopper());
    }

    /**
     * Unlike stopConnection, the returned Runnable stops on whichever thread runs it instead of
     * being queued on the single CPU thread.
     */
    public Runnable getStopper() {
        return new Stopper();
    }

    private class Stopper implements Runnable {

        @Override
        public void run() {
            CommToServer.this.doStopConnecting();
        }
    }

    /**
     * Runs as the clean-up task registered in the constructor and persists the current connection
     * settings.
     */
    @Override
    public void run() {
        storeConnectionParameters();
    }

    /**
     * A stored configuration is adopted only if its app id and user id match the current ones and
     * it holds a token. The protocol mode and a request conductor are then restored, so the first
     * reconnect can skip the lookup. The stored entry is erased after reading, whether or not it
     * was adopted, and storage errors are logged and ignored.
     */
    private void readConnectionParameters() {
        IStorageHandler sh = tc.getStorageHandler();
        if (sh != null) {
            try {
                byte[] bytes = sh.read(trackingConnectionKey);
                if (bytes != null) {
                    TrackingConnection oldConfig = new TrackingConnection();
                    ClientUtil.readSerialisable(bytes, oldConfig);
                    if (oldConfig.getAppId().equals(reconnectionConfig.getAppId()) &&
                            oldConfig.getUserId().equals(reconnectionConfig.getUserId()) &&
                            oldConfig.getSecurityToken() != null) {
                        reconnectionConfig = oldConfig;
                        if (ClientConstants.switchProtocolsInCaseOfProblem) {
                            connectionHasProblemsObserver.setCurrentProtocol(reconnectionConfig.getProtocolMode());
                        }
                        requestConductor = new RequestConductor(this, reconnectionConfig.getTimeToWaitForPingResponseMillis(), tc.getAlwaysNewThreadStarter());
                    }
                    sh.store(trackingConnectionKey, null);
                }
            } catch (Exception e) {
                //If there is any exception during the storage access then we just continue like it had not worked.
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Couldnt read from store " + trackingConnectionKey + ". But will continue without error.", e);
            }
        }
    }

    /**
     * With a token the whole configuration is stored; without one the entry is erased, so a
     * tokenless configuration is never restored.
     */
    private void storeConnectionParameters() {
        IStorageHandler sh = tc.getStorageHandler();
        if (sh != null) {
            if (reconnectionConfig.getSecurityToken() != null) {
                if (!sh.store(trackingConnectionKey, ClientUtil.writeClientSerialisable(reconnectionConfig)) && TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Couldnt persistently store " + trackingConnectionKey + ". But will continue without error.");
                }
            } else {
                if (!sh.store(trackingConnectionKey, null) && TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Couldnt persistently set to null " + trackingConnectionKey + ". But will continue without error.");
                }
            }
        }
    }

    @Override
    public void setNotificationClient(final INotificationClient app) {
        nots = app;
    }

    public void setContentDeliveryNotificationClient(final INotificationClient tsa) {
        cdNots = tsa;
    }

    /**
     * Blocks until the position monitor supplies a fix. A new, non-null fix object replaces the
     * first-fix header sent by the next lookup, while the same object or a null leaves the header
     * as it was.
     */
    @Override
    public void beforeConnection() {
        if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_FINE)) {
            TraXLog.log(TraXLog.LOG_LEVEL_FINE, "[CommToServer] Waiting with connection for first position fix");
        }
        Coord firstFix = llpm.waitForFirstFix();
        //We could be requested to wait longer than we have in the first request (in which we normally don't wait)
        if (firstFix != null && firstFix != this.firstFix) {
            this.firstFix = firstFix;
            try {
                headers.setField(new ByteArrayField(Constants.HEADER_ID_FIRST_FIX,
                        Serialisor.serializableAsBytes(firstFix)));
            } catch (IOException e) {
                if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                    TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] Exception while serializing first fix: " + firstFix + ": " + e, e);
                }
            }
        }
    }

    @Override
    public String getOwnId() {
        return reconnectionConfig.getUserId();
    }

    public String[] getTrackingURLs() {
        return reconnectionConfig.getTrackingURLs();
    }

    /**
     * Without a result the callback gets ERROR_IO_EXCEPTION. For query or request errors the first
     * byte of the result is the error code passed on. A response is deserialized without throwing
     * and passed on with code 0. Transactions without a callback only produce log entries.
     */
    @Override
    public void transactionFinished(final Transaction transaction) {
        if (transaction.result == null) {
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] transaction finished with empty data: " + transaction);
            }
            if (transaction.callback != null) {
                transaction.callback.synchRequestFinished(transaction.request, null, Constants.ERROR_IO_EXCEPTION);
            }
        } else if (transaction.returnType == Constants.TYPE_API_QUERY_ERROR || transaction.returnType == Constants.TYPE_API_REQUEST_ERROR) {
            byte errorCode;
            try {
                errorCode = Util.readByte(transaction.result);
            } catch (IOException iox) {
                throw new RuntimeException("this shouldnt happen: " + iox);
            }
            if (TraXLog.isLoggable(TraXLog.LOG_LEVEL_WARNING)) {
                TraXLog.log(TraXLog.LOG_LEVEL_WARNING, "[CommToServer] transaction finished with error flag: " + errorCode + ", " + transaction);
            }
            if (transaction.callback != null) {
                transaction.callback.synchRequestFinished(transaction.request, null, errorCode);
            }
        } else if (transaction.returnType == Constants.TYPE_API_RESPONSE && transaction.callback != null) {
            transaction.callback.synchRequestFinished(transaction.request, extractResponse(transaction, false), (byte) 0);
        }
    }

    /**
     * Goes through transactionFinished; while the result is still null, the callback receives
     * ERROR_IO_EXCEPTION.
     */
    @Override
    public void transactionNotExecutedBecauseNotAbleToSend(Transaction transaction) {
        transactionFinished(transaction);
    }

    /**
     * Frames the PDU as type byte, int id and optional payload, and drops it silently when no
     * client is connected. Unlike some incoming PDUs, an outgoing PDU always carries an id.
     */
    @Override
    public void sendPDU(final byte type, final int id, final byte[] data) {
        if (client != null && client.isConnected()) {
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                Util.writeByte(dout, type);
                Util.writeInt(dout, id);
                if (data != null) {
                    dout.write(data);
                }
                client.sendPDU(bout.toByteArray());
            } catch (IOException iox) {
                throw new RuntimeException("this shouldnt happen: " + iox);
            }
        }
    }

    /**
     * Dropped silently while disconnected; the frame carries no id, only the type byte and the
     * serialized synchronization.
     */
    @Override
    public void sendDeliverySynchronization(final DeliverySynchronization syn) {
        if (client != null && client.isConnected()) {
            client.sendPDU(deliverySynchronizationToBytes(syn));
        }
    }

    /**
     * Also used by reOpenConnection, which wraps these bytes once more as a PDU sent together with
     * the token.
     */
    private byte[] deliverySynchronizationToBytes(final DeliverySynchronization syn) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            Util.writeByte(dout, Constants.TYPE_CONTENT_DELIVERY_SYNCHRONIZATION);
            Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(null, dout);
            syn.serialize(ser);
            return bout.toByteArray();
        } catch (IOException iox) {
            throw new RuntimeException("this shouldnt happen: " + iox);
        }
    }

    @Override
    public boolean isAbleToSend() {
        return client != null && client.isConnected();
    }

    /**
     * The next reOpenConnection will find no token and do a lookup.
     */
    @Override
    public void forgetLookupToken() {
        reconnectionConfig.setSecurityToken(null);
    }

    /**
     * Replaces the URL list but keeps the token; reOpenConnection only ever connects to the first
     * entry.
     */
    @Override
    public void relocate(String[] trackingURLs) {
        reconnectionConfig.setTrackingURLs(trackingURLs);
    }

    public void setAnalyticsEventQueue(ClientEventQueue analyticsEventQueue) {
        this.analyticsEventQueue = analyticsEventQueue;
    }

    /**
     * Without a platform handler this always returns false; otherwise it returns true only when
     * the handler reports no mobile network access.
     */
    @Override
    public boolean isImpossibleToConnect() {
        IPlatformHandler iph = tc.getPlatformHandler();
        return iph != null && !iph.isMobileNetworkAccessAvailable();
    }

    /**
     * Answers one polling request with the first fix it receives; alreadyReported keeps later
     * fixes from sending duplicate responses.
     */
    private class PolledPositionReporter implements PositionListener {

        private boolean alreadyReported = false;
        private final int nonBypassedId;

        public PolledPositionReporter(final int nonBypassedId) {
            super();
            this.nonBypassedId = nonBypassedId;
        }

        @Override
        public void newPositionFix(PositionUpdate pu) {
            if (!alreadyReported) {
                CommToServer.this.sendPDU(Constants.TYPE_POLLING_RESPONSE, nonBypassedId,
                        Util.writeSerialisable(pu, SerialisorFactoryFactory.getInstance()));
                alreadyReported = true;
            }
        }
    }

    /**
     * Reads the persisted settings on the single CPU thread, and only on the first start, before
     * doStartConnecting builds the client, so a restored configuration is the one handed to the
     * new client.
     */
    private class Starter implements Runnable {

        private final ConnectionParameters p;

        public Starter(ConnectionParameters p) {
            this.p = p;
        }

        @Override
        public void run() {
            if (!connectionParametersRead) {
                CommToServer.this.readConnectionParameters();
                connectionParametersRead = true;
            }
            doStartConnecting(p);
        }
    }

    /**
     * Carries the overload flag to tc on the single CPU thread, so tc sees the flags in the order
     * the reconnect attempts produced them.
     */
    private class OverloadedReporter implements Runnable {

        private boolean overloaded;

        public OverloadedReporter(boolean overloaded) {
            this.overloaded = overloaded;
        }

        @Override
        public void run() {
            tc.setServerIsOverloaded(overloaded);
        }
    }
}
