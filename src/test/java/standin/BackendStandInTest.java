package standin;

import static org.junit.Assert.*;

import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.client_modules.shared.IPluginController_SAP_Protocol;
import com.valtevo.me.client_modules.shared.Protocol;
import com.valtevo.me.client_modules.shared.StringProvider;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.InputFormWebActionProperties;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.trax.client.TraXClient;
import com.valtevo.trax.client.android.io.AndroidConnectionFactory;
import com.valtevo.trax.client.constants.ClientConstants;
import com.valtevo.trax.client.android.io.AndroidHttpRequestor2;
import com.valtevo.trax.client.positiontrack.PositionProviderFactoryFactory;
import com.valtevo.trax.client.saps.ConnectionParameters;
import com.valtevo.trax.shared.analytics.PageViewClientEvent;
import com.valtevo.trax.shared.constants.Constants;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.saps.TraXHandle;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.security.IBaseSecurityFunctionsProvider;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the app's own client code (TraX core with the app's Protocol, and its HTTP requestor)
 * against the backend stand-in on loopback, resolved through stubs/backend/hosts.
 */
public class BackendStandInTest {

    private static BackendStandIn standIn;
    private static final IBaseSecurityFunctionsProvider SEC = BaseSecurityFunctions.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        Properties p = BackendStandIn.loadSettings(Paths.get(BackendStandIn.DEFAULT_SETTINGS));
        for (String port : new String[] {"trax.lookupPort", "trax.httpLookupPort", "trax.trackingPort", "http.port", "https.port"}) {
            p.setProperty(port, "0"); // free ports, so parallel builds do not collide
        }
        p.setProperty("log", "false");
        standIn = BackendStandIn.start(p);
        Constants.setLookupHost(StringProvider.instance().getURL((byte) 16));
        Constants.setLookupPort(standIn.lookupPort());
        Constants.setHttpLookupPort(standIn.httpLookupPort());
    }

    @AfterClass
    public static void stop() {
        standIn.stop();
    }

    private static String url(int key) {
        String u = StringProvider.instance().getURL((byte) key);
        int port = u.startsWith("https") ? standIn.httpsPort() : standIn.httpPort();
        return u.replaceFirst("^(https?://[^/]+)", "$1:" + port);
    }

    /**
     * The app's requestor (AndroidHttpRequestor2 over the AndroidHttpClient stand-in), loaded with
     * android-all last on the class path: android-all's old org.apache.http.conn.ssl classes
     * otherwise shadow httpclient 4.5's and HttpClientBuilder.build() fails (NoSuchFieldError INSTANCE).
     */
    private static Object requestor;

    private static synchronized String[] httpGet(String url) throws Exception {
        if (requestor == null) {
            List<URL> first = new ArrayList<>(), last = new ArrayList<>();
            for (String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
                (e.contains("android-all") ? last : first).add(Paths.get(e).toUri().toURL());
            }
            first.addAll(last);
            ClassLoader loader = new URLClassLoader(first.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            requestor = loader.loadClass(AndroidHttpRequestor2.class.getName()).getConstructor().newInstance();
        }
        return (String[]) requestor.getClass().getMethod("httpRequestGET", String.class).invoke(requestor, url);
    }

    private static JSONObject get(String url) throws Exception {
        return new JSONObject(String.join("", httpGet(url)));
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what + "; stand-in log: " + standIn.store().log, System.currentTimeMillis() < end);
        }
    }

    /** The layer above the app's Protocol: records what it is told. */
    private static final class Controller implements IPluginController_SAP_Protocol {
        volatile List<Long> services = new ArrayList<>();
        final Map<Long, ClientUserEvent[]> events = new ConcurrentHashMap<>();

        public void setServices(PersonalServices ps) {
            List<Long> ids = new ArrayList<>();
            for (PersonalService s : ps.getServices()) {
                ids.add(s.getSubscriptionId());
            }
            services = ids;
        }

        public void setSynchingContent(boolean synching) {
        }

        public void setSynchingContent(long id, boolean synching) {
        }

        public void postUserEvent(long id, ClientUserEvent e) {
        }

        public void replaceEvents(long id, ClientUserEvent[] e) {
            events.put(id, e);
        }

        public void deleteUserEvent(long channel, String eventId) {
        }

        List<String> ids(long service) {
            List<String> ids = new ArrayList<>();
            for (ClientUserEvent e : events.getOrDefault(service, new ClientUserEvent[0])) {
                ids.add(e.getId());
            }
            return ids;
        }
    }

    private static TraXClient client(String password, Controller ctl, Protocol[] protocol) {
        TraXClient tc = new TraXClient(new AndroidConnectionFactory(), new PositionProviderFactoryFactory(),
                SerialisorFactoryFactory.getInstance(), SEC, "");
        tc.setUser("valtevo-me", standIn.store().userName);
        if (ctl != null) {
            TraXHandle h = tc.getHandleManager().createHandle();
            protocol[0] = new Protocol(tc.getNonBlockingOrBlockingTraXAPI_SAP_App(), h.getId(), ctl, null, tc.getSingleCPUThread());
            h.setApp(protocol[0]);
            tc.getConnectionControl().setNotificationClient(protocol[0]);
            tc.setContentDeliveryClient(protocol[0]);
        }
        tc.getPositioningControl().setPriorities(new byte[] {3});
        tc.getPositioningControl().startPositioning();
        moveTo(tc, 48.1374, 11.5755);
        tc.getConnectionControl().startConnecting(new ConnectionParameters(password));
        return tc;
    }

    private static void moveTo(TraXClient tc, double lat, double lon) {
        tc.getSingleCPUThread().execute(() -> tc.getPositioningControl().setManualWGS84Position(lat, lon, 0f));
    }

    private static void require(TraXClient tc, Protocol protocol, long... ids) {
        tc.getSingleCPUThread().execute(() -> protocol.setRequiredServices(ids, new byte[ids.length], false));
    }

    @Test
    public void credentialsNonceAndMetadataOverHttpsWithTheAppsRequestor() throws Exception {
        JSONObject cred = get(url(10) + "?clientVersion=300&branding=sol2&language=en&lat=48.1374&lon=11.5755");
        assertTrue(url(10).startsWith("https://pr6aqmw.brand.example:"));
        String user = cred.getString("userName"), pw = cred.getString("password");
        assertEquals(standIn.store().userName, user);

        JSONObject nonce = get(url(12) + "?t=1&id=0&traxUsername=" + user);
        String hashed = SEC.byteArrToHexStr(SEC.makeSignature(user, pw, nonce.getString("nonce")));
        String meta = url(36) + "?traxUsername=" + user + "&hashedNonce=%s&sessionId=" + nonce.getString("sessionId") + "&branding=sol2";
        JSONObject metadata = get(String.format(meta, hashed));
        assertTrue(metadata.getBoolean("resp-succ"));
        assertEquals(3, metadata.getInt("transId"));
        assertEquals("Example Partner", metadata.getJSONArray("partners").getJSONObject(0).getString("name"));
        assertEquals(1, get(String.format(meta, "00" + hashed.substring(2))).optInt("resp-errcode", 0));
    }

    @Test
    public void wrongPasswordGetsHeader12FalseAndAnAuthenticationError() throws Exception {
        TraXClient tc = client("wrong", null, null);
        try {
            await("authentication error", () -> tc.getStatus().isAuthenticationError());
            assertFalse(tc.getStatus().isConnected());
        } finally {
            tc.shutdown(false);
        }
    }

    @Test
    public void injectedHttpModeGetsTheDashboardToo() throws Exception {
        Controller ctl = new Controller();
        ClientConstants.initialProtocolMode = 1;
        TraXClient tc = client(standIn.store().password, ctl, new Protocol[1]);
        try {
            await("dashboard in protocol mode 1", () -> ctl.services.size() == standIn.store().subscriptionsCopy().size());
        } finally {
            ClientConstants.initialProtocolMode = 0;
            tc.shutdown(false);
        }
    }

    @Test
    public void traxClientGetsDashboardEventsAndUpdates() throws Exception {
        Controller ctl = new Controller();
        Protocol[] protocol = new Protocol[1];
        TraXClient tc = client(standIn.store().password, ctl, protocol);
        try {
            // lookup, signature, tracking connect, general delivery: the dashboard carries the subscriptions
            await("dashboard", () -> ctl.services.size() == 6);
            assertEquals(List.of(1L, 2L, 10L, 11L, 12L, 20L), ctl.services);
            assertFalse(tc.getStatus().isAuthenticationError());

            // personal delivery: events near the position, decoded by the app's PBSerialisor
            require(tc, protocol[0], 1, 2, 11, 12);
            await("events", () -> ctl.ids(1).size() == 2 && ctl.ids(12).size() == 1);
            assertTrue(ctl.ids(1).containsAll(List.of("1|concert", "1|market"))); // not the far airport event
            ClientUserEvent concert = ctl.events.get(1L)[ctl.ids(1).indexOf("1|concert")];
            assertEquals("Open-air concert", concert.getPresentation().getHeadline());
            assertEquals(300, concert.getTriggerDistanceMeters());
            assertTrue(concert.getContentBlockList().getContentBlocks()[0] instanceof TextDominatedContentBlock);
            ClientUserEvent market = ctl.events.get(1L)[ctl.ids(1).indexOf("1|market")];
            Action[] actions = ((ActionList) market.getOnExecute()).getActions();
            WebAction form = (WebAction) actions[actions.length - 1];
            assertEquals(3, form.getWebActionType());
            assertTrue(((InputFormWebActionProperties) form.getWebActionProperties()).getJsonFormDefinition().contains("flds"));

            // the poll brings a position update
            await("position update", () -> standIn.store().log.stream().anyMatch(l -> l.startsWith("position of")));

            // subscribing over http changes the dashboard pushed to the connected client
            JSONObject nonce = get(url(12) + "?t=2&id=1&traxUsername=demo-user");
            String hashed = SEC.byteArrToHexStr(SEC.makeSignature("demo-user", standIn.store().password, nonce.getString("nonce")));
            assertTrue(get(url(28) + "?id=40&sequenceID=1&hashedNonce=" + hashed + "&sessionId=" + nonce.getString("sessionId")
                    + "&language=en&traxUsername=demo-user").getBoolean("resp-succ"));
            await("new dashboard", () -> ctl.services.contains(40L));
            require(tc, protocol[0], 1, 2, 11, 12, 40);
            await("events of the new channel", () -> ctl.ids(40).contains("40|club"));

            // moving far away: a distance job update, the city events go and the airport event comes
            moveTo(tc, 48.3540, 11.7860);
            await("events near the new position", () -> ctl.ids(1).equals(List.of("1|airport")) && ctl.ids(40).isEmpty());

            // analytics ride on a keep-alive (46/47), here the one sent when the connection stops
            PageViewClientEvent pageView = new PageViewClientEvent(1);
            pageView.setEventId("1|concert");
            pageView.setTime(System.currentTimeMillis());
            tc.getAnalyticsEventQueue().logEvent(pageView);
            tc.getConnectionControl().stopConnection();
            await("analytics", () -> !standIn.store().analyticsCopy().isEmpty());
            assertEquals(8, standIn.store().analyticsCopy().get(0).get("type").getAsInt());
        } finally {
            tc.shutdown(false);
        }
    }
}
