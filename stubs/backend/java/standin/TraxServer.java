/*
 * Stand-in for the backend's TraX servers: the lookup service (nonce, signed client headers,
 * server headers, tracking URL and token) and the tracking service (token, auth byte, frames,
 * pings, deliveries as acked notifications, position jobs and polls, analytics). Protocol mode 0
 * (plain) on the lookup port, mode 1 (injected HTTP, chunked) on the HTTP lookup port; the
 * tracking port takes both. Frames are written with the project's GenericOpenConnectionClient.
 */
package standin;

import com.google.gson.JsonObject;
import com.valtevo.me.client_modules.shared.content_aloqame.AFieldStreamListener;
import com.valtevo.trax.shared.analytics.ClientEvent;
import com.valtevo.trax.shared.analytics.ClientEventQueue;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.DeliverySynchronization;
import com.valtevo.trax.shared.content.GeneralContentDeliverySynchronization;
import com.valtevo.trax.shared.content.personal.PersonalServiceSynchronization;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServicesDeliverySynchronization;
import com.valtevo.trax.shared.fields.BooleanField;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.ByteField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.StringField;
import com.valtevo.trax.shared.io.FieldStreamReader;
import com.valtevo.trax.shared.io.Serialisable;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.io.openConnection.GenericOpenConnectionClient;
import com.valtevo.trax.shared.positiontrack.DistanceJob;
import com.valtevo.trax.shared.positiontrack.PeriodicJob;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationRequest;
import com.valtevo.trax.shared.saps.synch.SingleTargetNotificationResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

final class TraxServer {

    private final Store store;
    private final String bind;
    private final int pingSeconds;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-trax");
        t.setDaemon(true);
        return t;
    });
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private ServerSocket lookup, httpLookup, tracking;

    TraxServer(Store store, String bind, int pingSeconds) {
        this.store = store;
        this.bind = bind;
        this.pingSeconds = pingSeconds;
    }

    void start(int lookupPort, int httpLookupPort, int trackingPort) throws IOException {
        lookup = listen(lookupPort, s -> lookup(s, false));
        httpLookup = listen(httpLookupPort, s -> lookup(s, true));
        tracking = listen(trackingPort, this::tracking);
    }

    int lookupPort() {
        return lookup.getLocalPort();
    }

    int httpLookupPort() {
        return httpLookup.getLocalPort();
    }

    int trackingPort() {
        return tracking.getLocalPort();
    }

    void stop() {
        for (ServerSocket s : listeners) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        for (Session s : sessions) {
            s.close();
        }
        pool.shutdownNow();
        try {
            // A closed listener's port is free only once its thread has left accept().
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private ServerSocket listen(int port, Handler h) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(bind), port));
        listeners.add(ss);
        pool.execute(() -> {
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    pool.execute(() -> {
                        try {
                            h.handle(s);
                        } catch (IOException e) {
                            BackendStandIn.log("trax connection ended: " + e);
                        } finally {
                            try {
                                s.close();
                            } catch (IOException e) {
                                // gone
                            }
                        }
                    });
                } catch (IOException e) {
                    // listener closed
                }
            }
        });
        return ss;
    }

    /** Pushes a new general delivery to every connected session of the user (off the caller's thread). */
    void dashboardChanged(String user) {
        for (Session s : sessions) {
            if (s.user.equals(user)) {
                pool.execute(s::sendGeneral);
            }
        }
    }

    /** Sends the events that changed to every connected session of the user (off the caller's thread). */
    void eventsChanged(String user) {
        for (Session s : sessions) {
            if (s.user.equals(user)) {
                pool.execute(() -> {
                    try {
                        s.sendChanges();
                    } catch (IOException e) {
                        s.close();
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------ wire helpers

    private static Serialisor serialisor(DataInputStream in, DataOutputStream out) {
        return SerialisorFactoryFactory.getInstance().createInstance(in, out);
    }

    private static byte[] bytes(Serialisable s) throws IOException {
        return Serialisor.serializableAsBytes(s);
    }

    /** One unit of the lookup exchange: raw in mode 0, one HTTP chunk in mode 1. */
    private static void unit(DataOutputStream out, boolean http, byte[] b) throws IOException {
        if (http) {
            Util.writeNextHttpChunkSize(b.length, out);
        }
        out.write(b);
        if (http) {
            Util.writeHttpChunkClose(out);
        }
        out.flush();
    }

    private static void httpResponseHeader(DataOutputStream out) throws IOException {
        out.write(Util.getBytesFromString("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n"
                + "Transfer-Encoding: chunked\r\n\r\n"));
        out.flush();
    }

    private static Field field(FieldList fl, int key) {
        return fl.findField((short) key);
    }

    // ------------------------------------------------------------------ lookup

    private void lookup(Socket s, boolean http) throws IOException {
        s.setSoTimeout(60_000);
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        if (http) {
            Util.readSingleHttpHeaderPerConnection(in);
            httpResponseHeader(out);
        }
        byte[] nonce = new byte[20];
        new java.security.SecureRandom().nextBytes(nonce);
        unit(out, http, bytes(new FieldList(new Field[] {new ByteArrayField(Constants.HEADER_ID_NONCE, nonce)})));
        if (http) {
            Util.readNextHttpChunkSize(in);
        }
        FieldList client = new FieldList();
        client.deserialize(serialisor(in, null));
        String user = field(client, Constants.HEADER_ID_USER) instanceof StringField
                ? ((StringField) field(client, Constants.HEADER_ID_USER)).getValue() : null;
        byte[] signature = field(client, Constants.HEADER_ID_SECRET) instanceof ByteArrayField
                ? ((ByteArrayField) field(client, Constants.HEADER_ID_SECRET)).getValue() : null;
        String pw = store.passwordOf(user);
        boolean authorized = pw != null && signature != null
                && BaseSecurityFunctions.getInstance().test4Authenticity(user, pw, nonce, signature);
        store.note("lookup (mode " + (http ? 1 : 0) + ") by " + user + ": " + (authorized ? "authorized" : "refused"));
        unit(out, http, bytes(new FieldList(new Field[] {
            new ByteField(Constants.HEADER_ID_PING_PERIOD, (byte) pingSeconds),
            new ByteField(Constants.HEADER_ID_RECONNECTION_TIMEOUT_MIN, (byte) 5),
            new ByteField(Constants.HEADER_ID_RECONNECTION_TIMEOUT_MAX, (byte) 120),
            new ByteField(Constants.HEADER_ID_TIME_OUT_PING_RESPONSE, (byte) 25),
            new ByteField(Constants.HEADER_ID_RECONNECTION_PROBLEMS_TO_REACH_MAX, (byte) 5),
            new BooleanField(Constants.HEADER_ID_AUTHORIZATION, authorized)})));
        if (authorized) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            Util.writeByteLenByteLenStrings(d, new String[] {"socket://" + bind + ":" + trackingPort()});
            Util.writeByteLenString(d, store.issueTraxToken(user));
            unit(out, http, b.toByteArray());
        }
    }

    // ------------------------------------------------------------------ tracking

    private static final class TokenReader extends AFieldStreamListener {
        String token;
        double lat, lon;

        @Override
        public void handleStringField(short key, String value) {
            if (key == 1) {
                token = value;
            }
        }

        @Override
        public void handleDoubleField(short key, double value) {
            if (key == 2) {
                lat = value;
            } else if (key == 3) {
                lon = value;
            }
        }
    }

    private void tracking(Socket s) throws IOException {
        s.setSoTimeout(Math.max(pingSeconds, 30) * 20_000);
        BufferedInputStream raw = new BufferedInputStream(s.getInputStream());
        raw.mark(1);
        boolean http = raw.read() == 'P';
        raw.reset();
        DataInputStream in = new DataInputStream(raw);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        if (http) {
            Util.readSingleHttpHeaderPerConnection(in);
            httpResponseHeader(out);
            Util.readNextHttpChunkSize(in);
        }
        in.readByte(); // frame type 0
        TokenReader tr = new TokenReader();
        new FieldStreamReader(new DataInputStream(new ByteArrayInputStream(Util.readBytes(in))), tr).read();
        String user = store.userOfTraxToken(tr.token);
        unit(out, http, new byte[] {(byte) (user == null ? 0 : 1)});
        if (user == null) {
            store.note("tracking connection with unknown token refused");
            return;
        }
        Session session = new Session(s, out, http, user, new Coord(tr.lat, tr.lon, 0f));
        sessions.add(session);
        store.note("tracking connection of " + user + " (mode " + (http ? 1 : 0) + ") at " + tr.lat + "," + tr.lon);
        try {
            session.addPositionJobs();
            while (true) {
                if (http) {
                    Util.readNextHttpChunkSize(in);
                }
                byte frame = in.readByte();
                if (frame == Constants.NO_PING) {
                    session.received(Util.readBytes(in));
                } else if (frame == Constants.PING_ACK_REQUEST) {
                    session.frame(null, Constants.PING_ACK_RESPONSE);
                } else if (frame != Constants.PING_NO_ACK && frame != Constants.PING_ACK_RESPONSE
                        && frame != Constants.PING_ENABLE_COMPRESSION) {
                    BackendStandIn.log("unknown frame type " + frame);
                }
            }
        } finally {
            sessions.remove(session);
            store.note("tracking connection of " + user + " closed");
        }
    }

    /** One tracking connection. */
    final class Session {
        final String user;
        private final Socket socket;
        private final DataOutputStream out;
        private final boolean http;
        private Coord position;
        private int nextId = 100;
        /** Required personal services and the source-of-synch id they were last answered under. */
        private final Map<Long, int[]> required = new HashMap<>();

        Session(Socket socket, DataOutputStream out, boolean http, String user, Coord position) {
            this.socket = socket;
            this.out = out;
            this.http = http;
            this.user = user;
            this.position = position;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // gone
            }
        }

        /** Writes one frame; PDUs above a few hundred bytes go zlib-compressed (NO_PING_ZIPPED). */
        void frame(byte[] pdu, byte type) {
            try {
                synchronized (out) {
                    if (type == Constants.NO_PING && pdu.length > 256) {
                        ByteArrayOutputStream z = new ByteArrayOutputStream();
                        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                            d.write(pdu);
                        }
                        byte[] zb = z.toByteArray();
                        if (http) {
                            Util.writeNextHttpChunkSize(1 + 4 + zb.length, out);
                        }
                        Util.writeByte(out, Constants.NO_PING_ZIPPED);
                        Util.writeInt(out, zb.length);
                        out.write(zb);
                        if (http) {
                            Util.writeHttpChunkClose(out);
                        }
                    } else {
                        GenericOpenConnectionClient.writePDU(pdu, type, out,
                                http ? Constants.PROTOCOL_MODE_INJECTED_HTTP : Constants.PROTOCOL_MODE_DIRECTLY_OVER_TCP);
                    }
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        private synchronized int id() {
            return nextId++;
        }

        void pdu(int type, int id, byte[] body) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(type);
            b.write(id >>> 24);
            b.write(id >>> 16);
            b.write(id >>> 8);
            b.write(id);
            if (body != null) {
                b.writeBytes(body);
            }
            frame(b.toByteArray(), Constants.NO_PING);
        }

        /** Content travels as an acked notification for the content delivery manager. */
        void notifyContent(byte[] msg) throws IOException {
            pdu(Constants.TYPE_API_CLIENT_REQUEST, id(),
                    bytes(new SingleTargetNotificationRequest(msg, Constants.NOTIFICATION_HANDLER_CONTENT_DELIVERY_MODULE)));
        }

        void sendGeneral() {
            try {
                notifyContent(store.generalDeliveryMessage(user));
                store.note("general delivery to " + user + ": dashboard " + store.dashboardTx + ", subscriptions "
                        + store.subscriptionsCopy());
            } catch (IOException e) {
                close();
            }
        }

        void addPositionJobs() throws IOException {
            JsonObject st = store.settings();
            pdu(Constants.TYPE_ADD_JOB, 1, bytes(new PeriodicJob((int) Store.dbl(st, "positionPeriodSeconds", 120) * 1000)));
            pdu(Constants.TYPE_ADD_JOB, 2, bytes(new DistanceJob((int) Store.dbl(st, "positionDistanceMeters", 250))));
            pdu(Constants.TYPE_POLLING, id(), null); // poll once
        }

        void received(byte[] pdu) throws IOException {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(pdu));
            Serialisor ser = serialisor(din, null);
            byte type = din.readByte();
            switch (type) {
                case Constants.TYPE_CONTENT_DELIVERY_SYNCHRONIZATION: {
                    DeliverySynchronization ds = ser.readDeliverySynchronization();
                    if (ds instanceof GeneralContentDeliverySynchronization) {
                        store.note("general sync by " + user + ": meta channel "
                                + ((GeneralContentDeliverySynchronization) ds).getMetaChannelTransactionId());
                        sendGeneral();
                    } else if (ds instanceof PersonalServicesDeliverySynchronization) {
                        personalSync((PersonalServicesDeliverySynchronization) ds);
                    }
                    break;
                }
                case Constants.TYPE_PING_ACK_REQUEST_WITH_PERIOD_UPDATE: {
                    int period = din.readInt();
                    if (din.available() > 0 && din.readByte() == Constants.TYPE_ANALYTICS_QUEUE_DELIVERY) {
                        ClientEventQueue q = new ClientEventQueue();
                        q.deserialize(ser);
                        for (int i = 0; i < q.size(); i++) {
                            ClientEvent e = q.get(i);
                            JsonObject o = new JsonObject();
                            o.addProperty("type", e.getEventType());
                            o.addProperty("time", e.getTime());
                            o.addProperty("event", e.toString());
                            store.analyticsReceived(user, o);
                        }
                    }
                    BackendStandIn.log("keep-alive from " + user + ", ping period " + period + " ms");
                    frame(null, Constants.PING_ACK_RESPONSE); // the update is a ping, answered as frame 2 is
                    break;
                }
                case Constants.TYPE_POSITION_UPDATE:
                case Constants.TYPE_POLLING_RESPONSE: {
                    din.readInt();
                    PositionUpdate pu = new PositionUpdate();
                    pu.deserialize(ser);
                    if (pu.isValid()) {
                        moved(pu.getPosition());
                    }
                    break;
                }
                case Constants.TYPE_API_QUERY:
                    pdu(Constants.TYPE_API_QUERY_ACCEPT, din.readInt(), null); // queries are accepted, nothing is observed
                    break;
                case Constants.TYPE_API_REQUEST:
                    pdu(Constants.TYPE_API_REQUEST_ERROR, din.readInt(), new byte[] {1}); // synchronous requests are not served
                    break;
                case Constants.TYPE_API_CLIENT_RESPONSE: {
                    int id = din.readInt();
                    SingleTargetNotificationResponse r = new SingleTargetNotificationResponse();
                    r.deserialize(ser);
                    BackendStandIn.log("notification " + id + " acked by " + user + " with status " + r.getDeliveryStatus());
                    break;
                }
                default:
                    BackendStandIn.log("PDU type " + type + " from " + user + " ignored");
            }
        }

        private void personalSync(PersonalServicesDeliverySynchronization ds) throws IOException {
            if (ds.getCurrentPosition() != null) {
                position = ds.getCurrentPosition();
            }
            List<PersonalServiceTransaction> list = new ArrayList<>();
            synchronized (required) {
                required.clear();
                for (PersonalServiceSynchronization p : ds.getServices()) {
                    PersonalServiceTransaction t = store.personalTransaction(p.getServiceId(), p.getSourceOfSynch(),
                            p.getTransactionId(), position, true);
                    required.put(p.getServiceId(), new int[] {t.getSourceOfSynch(), t.getTransactionId()});
                    list.add(t);
                }
            }
            sendPersonal(list);
        }

        /** A new position: services whose nearby events changed get a delta. */
        private void moved(Coord c) throws IOException {
            position = c;
            store.note("position of " + user + ": " + c.getLat() + "," + c.getLon());
            sendChanges();
        }

        /** Services whose nearby events changed get a delta. */
        void sendChanges() throws IOException {
            List<PersonalServiceTransaction> list = new ArrayList<>();
            synchronized (required) {
                for (Map.Entry<Long, int[]> e : required.entrySet()) {
                    PersonalServiceTransaction t = store.personalTransaction(e.getKey(), e.getValue()[0],
                            e.getValue()[1], position, false);
                    if (t != null) {
                        e.setValue(new int[] {t.getSourceOfSynch(), t.getTransactionId()});
                        list.add(t);
                    }
                }
            }
            if (!list.isEmpty()) {
                sendPersonal(list);
            }
        }

        private void sendPersonal(List<PersonalServiceTransaction> list) throws IOException {
            notifyContent(Store.personalDeliveryMessage(list));
            StringBuilder sb = new StringBuilder();
            for (PersonalServiceTransaction t : list) {
                sb.append(' ').append(t.getServiceId()).append(':').append(t.getDelta().length);
            }
            store.note("personal delivery to " + user + " (service:items)" + sb);
        }
    }
}
