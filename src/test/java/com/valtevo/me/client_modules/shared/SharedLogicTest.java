/*
 * Tests the shared client logic against in-memory stubs. A Server stub answers nonce requests
 * itself and hands every other URL to a per-test function, and a map-backed Storage stands in for
 * persistence. The real PushPluginController is used, with its credentials and position
 * overridden. The scenarios cover nonce signing and reuse, channel annotation from server JSON and
 * event updates, shop and metadata requests retried after an invalid-nonce answer, check-in
 * parsing, contacts, versioned para-channel storage, slicing of reference text, promo hiding
 * across restarts and the shop filter. JUnit builds a new instance per test, so each test gets its
 * own controller.
 */
package com.valtevo.me.client_modules.shared;

import static org.junit.Assert.*;

import com.valtevo.me.client_modules.shared.content_aloqame.PushEvent;
import com.valtevo.me.client_modules.shared.content_aloqame.ReferenceTranslatorTextDominatedContentBlock;
import com.valtevo.me.client_modules.shared.content_aloqame.Service;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentController;
import com.valtevo.me.client_modules.shared.content_aloqame.ValtevoMeContentStorageAdapter;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaService;
import com.valtevo.me.client_modules.shared.content_aloqame.para_services.ParaServiceController;
import com.valtevo.me.client_modules.shared.content_core.CoreSerialisor;
import com.valtevo.me.client_modules.shared.gui.shop.IShopChannel;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJob;
import com.valtevo.me.client_modules.shared.gui.shop.IShopJobListener;
import com.valtevo.me.client_modules.shared.gui.shop.IShopList;
import com.valtevo.me.client_modules.shared.promo.PromoController;
import com.valtevo.me.client_modules.shared.promo.PromoInfo;
import com.valtevo.me.client_modules.shared.shop.ShopController;
import com.valtevo.me.client_modules.shared.shop.ShopList;
import com.valtevo.me.client_modules.shared.shop.ShopManInTheMiddle;
import com.valtevo.me.client_modules.shared.social.CheckinAttendInfo;
import com.valtevo.me.client_modules.shared.social.Contact;
import com.valtevo.me.client_modules.shared.social.SocialController;
import com.valtevo.me.client_modules.shared.social_connect.SocialLayer;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.ReferenceContentBlock;
import com.valtevo.me.shared.facebook.FacebookConstants;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.io.IHttpRequestor;
import com.valtevo.trax.shared.json.JSONArray;
import com.valtevo.trax.shared.json.JSONObject;
import com.valtevo.trax.shared.shape.Coord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.junit.Test;

/**
 * The app's logic against stubbed server answers. The plugin controller is the real one; only its
 * credentials and position, which the core would obtain while starting, are given.
 */
public class SharedLogicTest {

    /**
     * Overrides only what the core would supply while starting; the user "user" and password
     * "secret" are what signed() hashes to predict the expected nonce.
     */
    private final PushPluginController ppc = new PushPluginController("test", false) {
        @Override public String getUserName() { return "user"; }
        @Override public String getPassword() { return "secret"; }
        @Override public Coord getLatestPosition() { return new Coord(48.137, 11.575); }
    };

    /** The backend: answers nonce requests itself (c0ffee01, c0ffee02, ...), anything else with answer. */
    private static final class Server implements IHttpRequestor {
        /**
         * Every URL in request order. It is a concurrent list, as requests may come from a worker
         * thread while the test thread reads it.
         */
        final List<String> asked = new CopyOnWriteArrayList<>();
        private final Function<String, String> answer;
        /**
         * Counts nonce requests; the nth answer carries nonce c0ffee0 followed by n and session s
         * followed by n, so the first two nonces are c0ffee01 and c0ffee02.
         */
        private int nonces;

        Server(Function<String, String> answer) { this.answer = answer; }

        public String[] httpRequestGET(String url) {
            asked.add(url);
            if (url.contains("/client/json/nonce")) {
                nonces++;
                // The nonce answer is returned split over two lines, so the provider has to read
                // the whole array, not just its first element.
                return new String[] {"{\"nonce\":\"c0ffee0" + nonces + "\",", "\"sessionId\":\"s" + nonces + "\",\"validity\":60000}"};
            }
            return new String[] {answer.apply(url)};
        }
        /**
         * Each variant with headers, raw bytes or a POST body falls back to the plain GET, so all
         * requests are recorded and answered alike, with headers and bodies ignored.
         */
        public String[] httpRequestGET(String url, String[][] headers) { return httpRequestGET(url); }
        public byte[] httpRequestRaw(String url) { return httpRequestGET(url)[0].getBytes(StandardCharsets.UTF_8); }
        public byte[] httpRequestRawPOST(String url, byte[] body) { return httpRequestRaw(url); }
        public byte[] httpRequestRawPOST(String url, byte[] body, String[][] headers) { return httpRequestRaw(url); }
    }

    private static final class Storage implements IStorageHandler {
        private final Map<String, byte[]> data = new ConcurrentHashMap<>();

        /**
         * The importance argument is dropped; all data lands in the same map.
         */
        public boolean store(String key, byte[] value, byte importance) { return store(key, value); }
        public byte[] read(String key, byte importance) { return read(key); }
        public boolean store(String key, byte[] value) { data.put(key, value); return true; }
        public byte[] read(String key) { return data.get(key); }
        public void reset() { data.clear(); }
    }

    /** hex(sha1(user + password + nonce bytes)) */
    private static String signed(String nonceHex) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("user".getBytes(StandardCharsets.UTF_8));
        sha1.update("secret".getBytes(StandardCharsets.UTF_8));
        // For "c0ffee01" the digest covers the bytes of "user", then "secret", then the four bytes
        // parsed from the hex, and must match the provider's result exactly.
        return HexFormat.of().formatHex(sha1.digest(HexFormat.of().parseHex(nonceHex)));
    }

    @Test
    public void nonceIsSignedWithUserAndPasswordAndKeptWhileValid() throws Exception {
        // Any URL other than a nonce request fails the test, which proves the provider contacts
        // only the nonce endpoint.
        Server server = new Server(url -> { throw new AssertionError(url); });
        NonceProvider nonces = ppc.getNonceProvider();
        nonces.init(server);

        assertArrayEquals(new String[] {signed("c0ffee01"), "s1"}, nonces.fetchHashedNonceAndSessionID());
        // The second fetch must be served from the kept nonce (validity 60000), hence the single
        // request checked below.
        assertArrayEquals(new String[] {signed("c0ffee01"), "s1"}, nonces.fetchHashedNonceAndSessionID());
        assertEquals(1, server.asked.size());
        assertTrue(server.asked.get(0).contains("traxUsername=user"));
    }

    @Test
    public void channelDescriptionAnnotatesANewChannel() throws Exception {
        ClientUserEvent pinned = new ClientUserEvent();
        pinned.setId("pin-1");
        pinned.setPresentation(new EventPresentation("Welcome", "Tap for the menu"));
        String answer = "[{\"id\":77,\"type\":1,\"name\":\"Cafes\",\"icon\":\"http://img.example/cafe.png\","
                + "\"feed\":5,\"eventSorting\":\"2,1\",\"tags\":[\"food\"],\"scopes\":\"1:near;2:far\","
                + "\"notification\":\"New cafe\",\"removable\":false,\"persistentevent\":\""
                + HexFormat.of().formatHex(PBSerialisor.serializableAsBytes(pinned)) + "\"}]";
        // Splitting the answer at character 50 checks that the interpreter joins the lines before
        // parsing.
        JSONArray channels = new ChannelAnnotator(ppc).interpretServerResponseJSON( // answer in two lines
                new String[] {answer.substring(0, 50), answer.substring(50)});
        ValtevoMeContentController content = (ValtevoMeContentController) ppc.getContentController();

        // Not the last channel of a batch: the last one also recomputes required services on the TraX thread.
        Service cafes = (Service) content.annotate(new PersonalService(77, 3), channels.getJSONObject(0), 4, false);

        // Annotation registers the channel under its id 77 in the content controller.
        assertSame(cafes, content.getChannelToId(77));
        assertEquals("Cafes", cafes.getName());
        assertEquals(1, cafes.getServiceType());
        assertEquals("http://img.example/cafe.png", cafes.getIconUrl());
        assertEquals(5, cafes.getFeedID());
        // The string "2,1" becomes the byte array {2, 1}.
        assertArrayEquals(new byte[] {2, 1}, cafes.getSortingPriorities());
        assertArrayEquals(new String[] {"food"}, cafes.getTags());
        // "1:near;2:far" is split into scopes at ';' and into number and label at ':', so the
        // second label is "far".
        assertEquals("far", cafes.getScopes()[1].getScopeLabel());
        assertEquals("New cafe", cafes.getNotificationString());
        assertFalse(cafes.isRemovable());
        // The deck position comes from the annotate argument 4, not from the JSON.
        assertEquals(4, cafes.getDeckPosition());
        // The pinned event comes back from the hex of its serialized bytes in "persistentevent".
        assertEquals("Welcome", cafes.getPersistentEvent().getHeadline());

        ClientUserEvent offer = new ClientUserEvent();
        offer.setId("offer-1");
        offer.setPresentation(new EventPresentation("Espresso 1 EUR", "Until noon"));
        cafes.processIncomingEvent(offer);
        // The channel keeps one shown event per event id, looked up here by "offer-1".
        PushEvent shown = (PushEvent) cafes.getResult("offer-1");
        content.setEventRead(shown);
        cafes.processIncomingEvent(offer); // delivered again unchanged
        // Redelivering an unchanged event keeps its read flag.
        assertTrue(shown.getRead());
        offer.setPresentation(new EventPresentation("Espresso 80 ct", "Until noon"));
        cafes.processIncomingEvent(offer);
        // A changed presentation updates the same shown object in place and clears its read flag.
        assertEquals("Espresso 80 ct", shown.getHeadline());
        assertFalse(shown.getRead());
    }

    /** An invalid-nonce answer is retried, not taken as the list's content. */
    @Test
    public void shopListIsFilledFromTheAnswerAfterAnInvalidNonce() throws Exception {
        AtomicInteger listRequests = new AtomicInteger();
        // The first list request gets error code 1 and every later one gets the full list. The
        // first request's nonce is refused, so the retry needs a new nonce.
        Server server = new Server(url -> listRequests.getAndIncrement() == 0 ? "{\"resp-errcode\":1}"
                : "{\"resp-succ\":true,\"list-elmnt-count\":1,"
                + "\"categories\":[{\"list-id\":11,\"list-name\":\"Food\",\"list-elmnt-count\":4,\"list-icon-url\":\"http://img.example/food.png\"},"
                + "{\"list-id\":12,\"list-name\":\"Music\",\"list-elmnt-count\":2}],"
                + "\"channels-pop\":[{\"chan-id\":501,\"chan-name\":\"Cafes\",\"chan-icon-url\":\"http://img.example/cafe.png\",\"chan-rtng\":8,\"chan-rtng-cnt\":3}]}");
        ppc.getNonceProvider().init(server);
        ShopController shop = (ShopController) ppc.getShopController();
        // Only the requestor and storage are given; the remaining collaborators are null for this
        // test.
        shop.init(server, new Storage(), null, null);
        IShopList featured = shop.getFeaturedChannels(false);
        CountDownLatch loaded = new CountDownLatch(1);
        featured.addJobListener(new IShopJobListener() {
            public void handleContentChanged(IShopJob job) { }
            public void handleLoadingStatusChanged(IShopJob job, byte previousState, byte newState) {
                // Releases the latch when the list reports loading state 3, the state this test
                // treats as loaded.
                if (newState == 3) loaded.countDown();
            }
        });

        shop.requestUpdate(featured);
        try {
            assertTrue(loaded.await(3, TimeUnit.SECONDS));
        } finally {
            // Shut down in a finally block, so the shop's worker is stopped even when the wait
            // fails.
            shop.shutDown(null);
        }

        IShopList[] categories = featured.getCategories();
        assertEquals(2, categories.length);
        assertEquals(11, categories[0].getID());
        assertEquals("Food", categories[0].getName());
        assertEquals("http://img.example/food.png", categories[0].getIconUrl());
        assertEquals("Music", categories[1].getName());
        IShopChannel[] channels = featured.getChannels();
        assertEquals(1, channels.length);
        assertEquals(501, channels[0].getID());
        assertEquals("Cafes", channels[0].getName());
        assertEquals("http://img.example/cafe.png", channels[0].getIconUrl());
        assertEquals(8, channels[0].getRating());
        // The final request must carry the second nonce: c0ffee01 was used by the refused request,
        // so the retry fetched c0ffee02.
        assertTrue(server.asked.get(server.asked.size() - 1).contains("hashedNonce=" + signed("c0ffee02")));

        ByteArrayOutputStream stored = new ByteArrayOutputStream(); // as kept for the next start
        ((ShopList) featured).serialize(new CoreSerialisor(null, new DataOutputStream(stored)));
        // A fresh list with the same id and shop reads back the bytes written above, as at the
        // next start.
        ShopList restored = new ShopList(featured.getID(), shop);
        restored.deserialize(new CoreSerialisor(new DataInputStream(new ByteArrayInputStream(stored.toByteArray())), null));
        assertEquals("Music", restored.getCategories()[1].getName());
        assertEquals("Cafes", restored.getChannels()[0].getName());
    }

    /** After an invalid-nonce answer the metadata request carries a fresh nonce. */
    @Test
    public void metadataIsRequestedAgainWithAFreshNonce() throws Exception {
        List<String> sent = new ArrayList<>();
        Server server = new Server(url -> {
            // Sending any URL twice fails the test, which catches a retry that reuses the refused
            // nonce and session.
            if (sent.contains(url)) throw new AssertionError("stale nonce sent again: " + url);
            sent.add(url);
            return sent.size() == 1 ? "{\"resp-errcode\":1}" : "{\"transId\":7}";
        });
        ppc.getNonceProvider().init(server);
        Storage storage = new Storage();

        // The assertions follow init directly, so the test expects both requests and the stored
        // result to be done by the time it returns.
        ppc.getMetaDataController().init(ppc, server, null, storage);

        assertEquals(2, sent.size());
        // The retry must carry the second nonce together with the second session id, s2.
        assertTrue(sent.get(1).contains("hashedNonce=" + signed("c0ffee02") + "&sessionId=s2"));
        assertNotNull(storage.read(ClientMetadataController.STORAGE_KEY));
    }

    /** The user's check-in place and its time zone come from the place object. */
    @Test
    public void checkinPlaceIsReadFromThePlaceObject() throws Exception {
        // The event id is encoded through FacebookConstants, as the server sends it, and
        // eventHasCheckIn must match it against the plain "ev-1".
        String activities = "{\"resp-succ\":true,\"checkins\":[{\"eventIds\":[\"" + FacebookConstants.encodeEventId("ev-1")
                + "\"],\"utc\":1700000000,\"id\":\"checkin-9\",\"name\":\"Checked in\",\"place\":{\"id\":\"place-3\","
                + "\"name\":\"Cafe Luitpold\",\"tz\":2,\"location\":{\"latitude\":48.14,\"longitude\":11.57}}}]}";
        SocialLayer layer = new SocialLayer(ppc);
        layer.init(new Server(url -> activities));

        CheckinAttendInfo info = layer.loadCheckinAttendInfo("user", "token", "fb-1", "app-1");

        assertTrue(info.eventHasCheckIn("ev-1"));
        assertEquals("place-3", info.getUserCheckinPlaceId());
        assertEquals("Cafe Luitpold", info.getUserCheckinPlaceName());
        assertEquals(2, info.getTimeZoneIndex());
    }

    /** Contacts handed out for pulling leave the set of incomplete contacts. */
    @Test
    public void pulledIncompleteContactsAreNoLongerPending() {
        SocialController social = (SocialController) ppc.getSocialController();
        // A contact added this way counts as incomplete until its details are pulled.
        social.addOrUpdateContact(new Contact("fb-7", (byte) 2));

        // Fetching up to 100 incomplete contacts removes them from the pending set, so none remain
        // afterwards.
        assertEquals("fb-7", ((Contact) social.getAndRemoveIncompleteContacts(100).elementAt(0)).getID());
        assertFalse(social.hasIncompleteContacts());
    }

    /** A stored para channel is restored, but not from data of another storage version. */
    @Test
    public void paraChannelOfAnotherStorageVersionIsNotParsed() {
        Storage storage = new Storage();
        ValtevoMeContentController content = (ValtevoMeContentController) ppc.getContentController();
        ValtevoMeContentStorageAdapter adapter = new ValtevoMeContentStorageAdapter(content, storage);
        ParaServiceController paraServices = new ParaServiceController(content, ppc);
        short recentType = ParaServiceController.STORAGE_TYPE_RECENTLY;
        // A freshly built empty channel is enough to exercise storing and loading; only its deck
        // position 6 is checked.
        ParaService recent = (ParaService) paraServices.buildEmptyChannel(recentType);
        recent.setDeckPosition((short) 6);
        adapter.storeParaChannel(recentType, recent);

        // The stored channel is read back under the same type-specific key.
        assertEquals(6, adapter.loadParaChannel(paraServices, recentType).getDeckPosition());
        storage.read(ValtevoMeContentStorageAdapter.STORAGE_KEY_PARA_PREFIX + recentType)[7]--; // version 29 -> 28
        // Once the version byte in the stored data has changed, loading yields null rather than a
        // channel.
        assertNull(adapter.loadParaChannel(paraServices, recentType));
    }

    /** Each reference text block cuts its own slice of the whole description, which stays unchanged on the event. */
    @Test
    public void referenceTextBlocksSliceTheEventsWholeDescription() {
        ClientUserEvent gig = new ClientUserEvent();
        gig.setId("gig-1");
        gig.setPresentation(new EventPresentation("Gig", "Doors 7pm. Band 8pm."));
        PushEvent event = new PushEvent(gig, 77, (ValtevoMeContentController) ppc.getContentController());
        ReferenceTranslatorTextDominatedContentBlock doors = new ReferenceTranslatorTextDominatedContentBlock(
                event, new ReferenceContentBlock(new short[] {0}, new short[] {10}));
        ReferenceTranslatorTextDominatedContentBlock band = new ReferenceTranslatorTextDominatedContentBlock(
                event, new ReferenceContentBlock(new short[] {11}, new short[] {20}));

        assertEquals("Doors 7pm.", doors.getDescription());
        assertEquals("Band 8pm.", band.getDescription());
        // Slicing does not change the event's own description.
        assertEquals("Doors 7pm. Band 8pm.", event.getDescription());
    }

    /** A promo hidden before a restart is loaded back as hidden and not offered again. */
    @Test
    public void hiddenPromoIsNotOfferedAfterARestart() {
        Storage storage = new Storage();
        ClientUserEvent promo = new ClientUserEvent();
        promo.setId("promo-1");
        PromoController before = new PromoController(ppc);
        before.init(ppc, null, null, storage);
        before.hidePromoInfo(new PromoInfo(promo, 1, before));
        // Shut down before the second controller is built, since the restart expects the hidden
        // state to be in the shared storage.
        before.shutDown(ppc);

        // An anonymous subclass reaches the protected root channel, its id and chooseNewPromo: it
        // offers the promo as the only candidate and asks for a choice.
        var after = new PromoController(ppc) {
            PromoInfo offer(ClientUserEvent event) {
                rootChannel.addResult(new PromoInfo(event, ROOT_CHANNEL_ID, this));
                return chooseNewPromo();
            }
        };
        after.init(ppc, null, null, storage);
        // Null means nothing was chosen, since the only candidate was hidden before the restart.
        assertNull(after.offer(promo));
    }

    /** On a first start with empty storage the shop still marks a newly added service's channel as subscribed. */
    @Test
    public void shopMarksANewServiceSubscribedOnAFirstStart() throws Exception {
        ShopController shop = (ShopController) ppc.getShopController();
        // Any network request fails the test, so marking the channel as subscribed has to work
        // from empty storage alone.
        shop.init(new Server(url -> { throw new AssertionError(url); }), new Storage(), null, null);
        try {
            ((ValtevoMeContentController) ppc.getContentController()).annotate(new PersonalService(77, 3),
                    new JSONObject("{\"id\":77,\"type\":1,\"name\":\"Cafes\",\"feed\":501}"), 0, false);
        } finally {
            shop.shutDown(null);
        }

        // The shop channel is found by the feed id 501, not by the service id 77.
        IShopChannel cafes = shop.getShopChannelToID(501);
        assertNotNull(cafes);
        assertTrue(cafes.isCurrentlySubscribed());
    }

    /** The shop filter passes the visible services on in their order and drops events while no top layer is attached. */
    @Test
    public void shopFilterKeepsTheServicesOrderAndDropsEventsWithoutATopLayer() {
        ShopManInTheMiddle filter = new ShopManInTheMiddle(null);
        // With no top layer attached, posting and deleting events must be silently dropped.
        filter.postUserEvent(1, new ClientUserEvent());
        filter.deleteUserEvent(1, "ev-1");
        List<PersonalServices> passedOn = new ArrayList<>();
        // A dynamic proxy records each services list passed on and returns null for every call.
        filter.setElementAtop((IPluginController_SAP_Protocol) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPluginController_SAP_Protocol.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setServices")) passedOn.add((PersonalServices) args[0]);
                    return null;
                }));

        filter.hideChannel(2, false);
        filter.setServices(new PersonalServices(new PersonalService[] {
                new PersonalService(1, 0), new PersonalService(2, 0), new PersonalService(3, 0)}));

        // Only one list was passed on; service 2, hidden above, is missing, and services 1 and 3
        // keep their order.
        PersonalService[] shown = passedOn.get(0).getServices();
        assertEquals(2, shown.length);
        assertEquals(1, shown[0].getSubscriptionId());
        assertEquals(3, shown[1].getSubscriptionId());
    }
}
