/*
 * Stand-in for the backend's database: reads the editable data file (users, channels, events,
 * shop, social data) and keeps the state that changes while the stand-in runs (subscriptions,
 * nonces, tokens, comments, likes, check-ins, attendances, ratings, posts, analytics). Binary
 * answers are encoded with the project's own classes (FieldList, PersonalServices, PBSerialisor).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valtevo.me.client_modules.shared.ClientUserEvent;
import com.valtevo.me.shared.events.Action;
import com.valtevo.me.shared.events.ActionList;
import com.valtevo.me.shared.events.CallAction;
import com.valtevo.me.shared.events.ContentBlock;
import com.valtevo.me.shared.events.ContentBlockList;
import com.valtevo.me.shared.events.EMailAction;
import com.valtevo.me.shared.events.EventPresentation;
import com.valtevo.me.shared.events.InputFormWebActionProperties;
import com.valtevo.me.shared.events.PictureDominatedContentBlock;
import com.valtevo.me.shared.events.ReviewContentBlock;
import com.valtevo.me.shared.events.PointAnchor;
import com.valtevo.me.shared.events.ShowOnMapAction;
import com.valtevo.me.shared.events.SignalAction;
import com.valtevo.me.shared.events.TextDominatedContentBlock;
import com.valtevo.me.shared.events.WebAction;
import com.valtevo.me.shared.constants.ExtensionFields;
import com.valtevo.me.shared.constants.FieldConstantsValtevoMe;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.io.PBSerialisor;
import com.valtevo.trax.shared.content.ChannelItem;
import com.valtevo.trax.shared.content.ChannelTransaction;
import com.valtevo.trax.shared.content.DashboardTransaction;
import com.valtevo.trax.shared.content.GeneralContentDelivery;
import com.valtevo.trax.shared.content.personal.PersonalService;
import com.valtevo.trax.shared.content.personal.PersonalServiceTransaction;
import com.valtevo.trax.shared.content.personal.PersonalServices;
import com.valtevo.trax.shared.content.personal.PersonalServicesDelivery;
import com.valtevo.trax.shared.coordref.WGS84;
import com.valtevo.trax.shared.fields.BooleanField;
import com.valtevo.trax.shared.fields.ByteArrayField;
import com.valtevo.trax.shared.fields.DoubleField;
import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldList;
import com.valtevo.trax.shared.fields.IntField;
import com.valtevo.trax.shared.io.FieldStreamWriter;
import com.valtevo.trax.shared.io.Serialisor;
import com.valtevo.trax.shared.io.SerialisorFactoryFactory;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.shape.Coord;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class Store {

    static final long FRIENDS_CHANNEL_ID = -1234L;
    private static final long HOUR = 3600_000L;
    /** Start of this run; relative times of the data ("daysAgo", "startsInHours") count from here. */
    static final long START = System.currentTimeMillis();

    /** One event of a channel, with its wire form (a ClientUserEvent written by PBSerialisor). */
    static final class Ev {
        long channel;
        String id;
        int item;
        Coord pos;
        int trigger;
        byte[] bytes;
        JsonObject def;
    }

    static final class Comment {
        String id, from, name, picture, message;
        int idType;
        long time;
        boolean spam;
    }

    /** A check-in or attendance; type is the attend type for attendances. */
    static final class Act {
        String user, message, event;
        long time;
        int type;
    }

    static final class Social {
        final List<Comment> comments = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
        final List<Act> checkins = new ArrayList<>();
        final Map<String, Act> attendances = new LinkedHashMap<>();
    }

    static final class Rating {
        long id, time;
        String author, text;
        int rating;
        boolean spam;
    }

    /** What one client holds of one personal service, as last sent under a source-of-synch id. */
    private static final class PState {
        long service;
        int tx;
        Set<Integer> items = new HashSet<>();
    }

    private final SecureRandom random = new SecureRandom();
    final JsonObject data;
    final String userName, fbId;

    volatile String password;
    final Map<Long, JsonObject> channels = new LinkedHashMap<>();
    final Map<String, Ev> events = new LinkedHashMap<>();
    final Map<String, JsonObject> people = new LinkedHashMap<>();
    final Map<String, Social> social = new HashMap<>();
    final Map<Long, List<Rating>> ratings = new HashMap<>();
    final Map<String, String> accounts = new LinkedHashMap<>();
    final Map<String, String> nicknames = new HashMap<>();
    final Set<Long> subscriptions = new LinkedHashSet<>();
    final Set<Long> unlockedPreviews = new HashSet<>();
    final Map<Long, Rating> myRatings = new HashMap<>();
    final List<Act> ownCheckins = new ArrayList<>();
    final List<String> log = new java.util.concurrent.CopyOnWriteArrayList<>();
    final List<JsonObject> analytics = new ArrayList<>();
    private final Map<String, String[]> nonces = new HashMap<>();
    private final Map<String, String> traxTokens = new HashMap<>();
    private final Map<Integer, PState> personal = new HashMap<>();
    private int nextSource = (int) ((System.currentTimeMillis() / 1000) & 0x3fffffff);
    private long nextId = 1000;
    int dashboardTx = 1, checkinTx = 1;
    private Consumer<String> dashboardListener = u -> { };
    private Consumer<String> eventsListener = u -> { };

    Store(Path dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject u = data.getAsJsonObject("user");
        userName = u.get("name").getAsString();
        password = u.get("password").getAsString();
        fbId = u.get("fbId").getAsString();
        people.put(fbId, person(u.get("fbName").getAsString(), fbId));
        for (JsonElement p : arr(data, "people")) {
            JsonObject o = p.getAsJsonObject();
            people.put(str(o, "fbId", ""), person(str(o, "name", "?"), str(o, "fbId", "")));
        }
        for (JsonElement a : arr(data, "accounts")) {
            accounts.put(str(a.getAsJsonObject(), "email", ""), str(a.getAsJsonObject(), "password", ""));
        }
        int item = 1;
        for (JsonElement c : arr(data, "channels")) {
            JsonObject ch = c.getAsJsonObject();
            long id = ch.get("id").getAsLong();
            channels.put(id, ch);
            for (JsonElement e : arr(ch, "events")) {
                JsonObject def = e.getAsJsonObject();
                Ev ev = new Ev();
                ev.channel = id;
                ev.id = id + "|" + str(def, "key", "e" + item);
                ev.item = item++;
                ev.def = def;
                ev.pos = new Coord(def.get("lat").getAsDouble(), def.get("lon").getAsDouble(), 0f);
                ev.trigger = def.has("trigger") ? def.get("trigger").getAsInt() : 0;
                ev.bytes = PBSerialisor.serializableAsBytes(userEvent(ev.id, def));
                events.put(ev.id, ev);
                seedSocial(ev.id, def);
            }
            JsonObject shop = ch.getAsJsonObject("shop");
            for (JsonElement r : shop == null ? new JsonArray() : arr(shop, "ratings")) {
                JsonObject o = r.getAsJsonObject();
                addRating(id, str(o, "author", "?"), o.get("rating").getAsInt(), str(o, "text", null),
                        now() - (long) (24 * HOUR * dbl(o, "daysAgo", 1)));
            }
        }
        for (JsonElement s : arr(data, "subscriptions")) {
            subscriptions.add(s.getAsLong());
        }
        BackendStandIn.log("data: " + channels.size() + " channels, " + events.size() + " events, "
                + subscriptions.size() + " subscriptions of user " + userName);
    }

    void setDashboardListener(Consumer<String> l) {
        dashboardListener = l;
    }

    void setEventsListener(Consumer<String> l) {
        eventsListener = l;
    }

    // ------------------------------------------------------------------ small helpers

    static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    static double dbl(JsonObject o, String key, double def) {
        return o != null && o.has(key) ? o.get(key).getAsDouble() : def;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    JsonObject settings() {
        return data.has("settings") ? data.getAsJsonObject("settings") : new JsonObject();
    }

    private JsonObject person(String name, String id) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("picture", "https://graph.facebook.com/" + id + "/picture");
        return p;
    }

    synchronized long newId() {
        return nextId++;
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return BaseSecurityFunctions.getInstance().byteArrToHexStr(b);
    }

    /** The web requests received, as an access log: method, host, path, query and form. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** What happened, a line each. */
    public List<String> log() {
        return log;
    }

    /** Where the data's events are: latitude and longitude. */
    public double[] defaultSpot() {
        JsonObject spot = settings().getAsJsonObject("defaultSpot");
        return new double[] { spot.get("lat").getAsDouble(), spot.get("lon").getAsDouble() };
    }

    /** The data's named places (the default spot, the events' addresses), "lat,lon,name" each. */
    public synchronized List<String> places() {
        JsonObject spot = settings().getAsJsonObject("defaultSpot");
        List<String> places = new ArrayList<>();
        places.add(spot.get("lat") + "," + spot.get("lon") + "," + str(spot, "name", ""));
        for (Ev e : events.values()) {
            if (e.def.has("address")) {
                places.add(e.pos.getLat() + "," + e.pos.getLon() + "," + str(e.def, "address", ""));
            }
        }
        return places;
    }

    /**
     * A new event of a channel (JSON as an event of the data file), as when a publisher posts it
     * while the stand-in runs; connected clients near it receive it.
     */
    public void addEvent(long channel, String json) throws IOException {
        synchronized (this) {
            JsonObject def = JsonParser.parseString(json).getAsJsonObject();
            Ev ev = new Ev();
            ev.channel = channel;
            ev.id = channel + "|" + str(def, "key", "e" + (events.size() + 1));
            ev.item = events.size() + 1;
            ev.def = def;
            ev.pos = new Coord(def.get("lat").getAsDouble(), def.get("lon").getAsDouble(), 0f);
            ev.trigger = def.has("trigger") ? def.get("trigger").getAsInt() : 0;
            ev.bytes = PBSerialisor.serializableAsBytes(userEvent(ev.id, def));
            events.put(ev.id, ev);
            note("event " + ev.id + " added");
        }
        eventsListener.accept(userName);
    }

    /** The user's password changes, as when it is reset on the backend; issued tokens lapse. */
    public synchronized void changePassword(String nu) {
        password = nu;
        traxTokens.clear();
        note("password of " + userName + " changed");
    }

    synchronized void note(String line) {
        log.add(line);
        BackendStandIn.log(line);
    }

    // ------------------------------------------------------------------ events

    /** Builds the app's event object from an event of the data file. */
    private static ClientUserEvent userEvent(String id, JsonObject d) throws IOException {
        ClientUserEvent ue = new ClientUserEvent();
        ue.setId(id);
        EventPresentation p = new EventPresentation(str(d, "headline", id), str(d, "desc", ""));
        p.setIconUrl(str(d, "icon", null));
        p.setLayout((byte) dbl(d, "layout", 0));
        ue.setPresentation(p);
        ue.setAnchor(new PointAnchor(new Coord(d.get("lat").getAsDouble(), d.get("lon").getAsDouble(), 0f)));
        List<ContentBlock> blocks = new ArrayList<>();
        if (d.has("text")) {
            blocks.add(new TextDominatedContentBlock(str(d, "text", "")));
        }
        if (d.has("picture")) {
            JsonObject pic = d.getAsJsonObject("picture");
            blocks.add(new PictureDominatedContentBlock(str(pic, "text", ""), str(pic, "url", "")));
        }
        if (d.has("review")) {
            JsonObject r = d.getAsJsonObject("review");
            ReviewContentBlock review = new ReviewContentBlock(str(r, "logo", null), str(r, "stars", null), str(r, "text", ""));
            review.setValue((byte) dbl(r, "value", 0));
            review.setMaxValue((byte) dbl(r, "max", 5));
            blocks.add(review);
        }
        if (!blocks.isEmpty()) {
            ue.setContentBlockList(new ContentBlockList(blocks.toArray(new ContentBlock[0])));
        }
        List<Action> actions = new ArrayList<>();
        if (d.has("address")) {
            ShowOnMapAction a = new ShowOnMapAction();
            a.setCustomLabel(str(d, "address", ""));
            actions.add(a);
        }
        if (d.has("call")) {
            CallAction a = new CallAction(str(d, "call", ""), null);
            a.setCustomLabel(str(d, "callLabel", null));
            actions.add(a);
        }
        int webIndex = -1;
        if (d.has("web")) {
            JsonObject w = d.getAsJsonObject("web");
            webIndex = actions.size();
            actions.add(new WebAction(str(w, "url", ""), str(w, "label", null)));
        }
        if (d.has("form")) {
            JsonObject f = d.getAsJsonObject("form");
            WebAction a = new WebAction(str(f, "url", ""), str(f, "label", null));
            InputFormWebActionProperties props = new InputFormWebActionProperties();
            props.setJsonFormDefinition(f.getAsJsonObject("definition").toString());
            a.setWebActionType(PBConstants.WEB_ACTION_FORMULAR);
            a.setWebActionProperties(props);
            actions.add(a);
        }
        if (d.has("share") && d.get("share").getAsBoolean()) {
            EMailAction a = new EMailAction((byte) webIndex);
            a.setCustomLabel("Send to a friend");
            actions.add(a);
        }
        if (!actions.isEmpty()) {
            ue.setOnExecute(new ActionList(actions.toArray(new Action[0])));
        }
        if (d.has("notify")) {
            ue.setOnReceive(new SignalAction((byte) d.get("notify").getAsInt()));
        }
        if (d.has("startsInHours")) {
            // event dates travel as a field stream in the extension data, read by PushEventMetaData
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            FieldStreamWriter w = new FieldStreamWriter(new DataOutputStream(b));
            w.handleLongField(ExtensionFields.USER_EVENT_START_DATES_ENTRY, now() + (long) (dbl(d, "startsInHours", 0) * HOUR));
            w.handleLeave();
            ue.setExtensionData(b.toByteArray());
        }
        return ue;
    }

    private void seedSocial(String eventId, JsonObject d) {
        Social s = socialOf(eventId);
        for (JsonElement l : arr(d, "likes")) {
            s.likes.add(l.getAsString());
        }
        for (JsonElement c : arr(d, "comments")) {
            JsonObject o = c.getAsJsonObject();
            String from = str(o, "from", "");
            addComment(eventId, from, 2, name(from), str(o, "message", ""), now() - (long) (dbl(o, "hoursAgo", 1) * HOUR));
        }
        for (JsonElement c : arr(d, "checkins")) {
            JsonObject o = c.getAsJsonObject();
            s.checkins.add(act(str(o, "user", ""), str(o, "message", null), now() - (long) (dbl(o, "hoursAgo", 1) * HOUR), 0));
        }
        for (JsonElement c : arr(d, "attendances")) {
            JsonObject o = c.getAsJsonObject();
            s.attendances.put(str(o, "user", ""), act(str(o, "user", ""), str(o, "message", null), now(), (int) dbl(o, "type", 1)));
        }
    }

    static Act act(String user, String message, long time, int type) {
        Act a = new Act();
        a.user = user;
        a.message = message;
        a.time = time;
        a.type = type;
        return a;
    }

    Social socialOf(String eventId) {
        return social.computeIfAbsent(eventId, k -> new Social());
    }

    Comment addComment(String eventId, String from, int idType, String name, String message, long time) {
        Comment c = new Comment();
        c.id = "c" + newId();
        c.from = from;
        c.idType = idType;
        c.name = name;
        c.picture = idType == 2 ? "https://graph.facebook.com/" + from + "/picture"
                : "http://img.brand.example/img/" + Integer.toHexString(from.hashCode() & 0xffffff) + ".png";
        c.message = message;
        c.time = time;
        socialOf(eventId).comments.add(c);
        return c;
    }

    String name(String fbOrTraxId) {
        JsonObject p = people.get(fbOrTraxId);
        return p != null ? p.get("name").getAsString() : nicknames.getOrDefault(fbOrTraxId, fbOrTraxId);
    }

    Rating addRating(long channel, String author, int rating, String text, long time) {
        Rating r = new Rating();
        r.id = newId();
        r.author = author;
        r.rating = rating;
        r.text = text;
        r.time = time;
        ratings.computeIfAbsent(channel, k -> new ArrayList<>()).add(r);
        return r;
    }

    // ------------------------------------------------------------------ credentials, nonces, tokens

    String passwordOf(String user) {
        return userName.equals(user) ? password : null;
    }

    /** Issues a hex nonce under a fresh session id: {nonce, sessionId, validity}. */
    synchronized String[] issueNonce() {
        long validity = (long) dbl(settings(), "nonceValidityMs", 600_000);
        String nonce = hex(16), session = hex(8);
        nonces.values().removeIf(n -> Long.parseLong(n[1]) < now());
        nonces.put(session, new String[] {nonce, Long.toString(now() + validity)});
        return new String[] {nonce, session, Long.toString(validity)};
    }

    /** The nonces issued so far lapse, as when the backend's sessions expire; signed calls then are refused. */
    public synchronized void expireNonces() {
        nonces.clear();
        note("nonces expired");
    }

    /** True if hashed is sha1(user+password+nonce) in hex for an issued, unexpired nonce. */
    synchronized boolean checkNonce(String user, String hashed, String session) {
        String pw = passwordOf(user);
        if (pw == null || hashed == null) {
            return false;
        }
        for (Map.Entry<String, String[]> e : nonces.entrySet()) {
            if ((session == null || session.equals(e.getKey())) && Long.parseLong(e.getValue()[1]) >= now()
                    && BaseSecurityFunctions.getInstance().test4Authenticity(user, pw, e.getValue()[0], hashed)) {
                return true;
            }
        }
        return false;
    }

    synchronized String issueTraxToken(String user) {
        String t = hex(12);
        traxTokens.put(t, user);
        return t;
    }

    synchronized String userOfTraxToken(String token) {
        return token == null ? null : traxTokens.get(token);
    }

    /** Facebook access tokens are derived from the Facebook id, so they stay valid across restarts. */
    String fbToken(String id) {
        String secret = str(settings(), "tokenSecret", "standin");
        return "FB" + id + "x" + BaseSecurityFunctions.getInstance().byteArrToHexStr(
                BaseSecurityFunctions.getInstance().sha1Hash((id + secret).getBytes(StandardCharsets.UTF_8))).substring(0, 16);
    }

    /**
     * Checks a token by recomputing fbToken for the id inside it, so a well-formed token for any
     * person in the data is accepted whether or not it was ever handed out; Facebook's own access
     * tokens are opaque and are checked by Facebook, not rebuilt from the user id.
     */
    String fbUserOfToken(String token) {
        if (token == null || !token.startsWith("FB") || token.indexOf('x') < 0) {
            return null;
        }
        String id = token.substring(2, token.indexOf('x'));
        return people.containsKey(id) && fbToken(id).equals(token) ? id : null;
    }

    // ------------------------------------------------------------------ subscriptions and dashboard

    /** Subscribes the user to the channel (and its children), as the shop does. */
    public synchronized boolean subscribe(long id) {
        if (!channels.containsKey(id)) {
            return false;
        }
        subscriptions.add(id);
        for (JsonObject ch : channels.values()) {
            if (ch.has("parent") && ch.get("parent").getAsLong() == id) {
                subscriptions.add(ch.get("id").getAsLong());
            }
        }
        dashboardChanged();
        return true;
    }

    synchronized boolean unsubscribe(long id, String reason) {
        boolean had = subscriptions.remove(id);
        note("unsubscribed " + id + (reason == null ? "" : ", reason " + reason));
        if (had) {
            dashboardChanged();
        }
        return had;
    }

    synchronized void checkinsChanged() {
        checkinTx++;
        dashboardChanged();
    }

    private void dashboardChanged() {
        dashboardTx++;
        dashboardListener.accept(userName);
    }

    private static byte[] personalServices(List<PersonalService> list) {
        return Util.writeSerialisable(new PersonalServices(list.toArray(new PersonalService[0])),
                SerialisorFactoryFactory.getInstance());
    }

    /** The notification body of a general delivery: dashboard (fields 2, 10, 11, 12), empty meta channel. */
    synchronized byte[] generalDeliveryMessage(String user) throws IOException {
        List<PersonalService> subs = new ArrayList<>();
        for (long id : subscriptions) {
            subs.add(new PersonalService(id, (int) dbl(channels.get(id), "rev", 1)));
        }
        List<PersonalService> pull = new ArrayList<>();
        pull.add(new PersonalService(FRIENDS_CHANNEL_ID, (int) dbl(settings(), "friendsVersion", 1)));
        FieldList dash = new FieldList(new Field[] {
            new ByteArrayField(FieldConstants.DAHSBOARD_FIELD_KEY_PERSONAL_SERVICES, personalServices(subs)),
            new IntField(FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CLIENT_METADATA_TRANSACTION_ID,
                (int) dbl(data.getAsJsonObject("metadata"), "transId", 1)),
            new ByteArrayField(FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_PULL_SERVICES, personalServices(pull)),
            new IntField(FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CHECKINATTENDS_SERVICES, checkinTx)});
        GeneralContentDelivery gd = new GeneralContentDelivery(new ChannelTransaction(0, new ChannelItem[0], 1),
                new DashboardTransaction(dash, dashboardTx));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        Util.writeBoolean(out, false); // not personal
        Util.writeBoolean(out, true); // general
        Util.writeBoolean(out, true); // with a delivery
        gd.serialize(SerialisorFactoryFactory.getInstance().createInstance(null, out));
        Util.writeBoolean(out, false); // no channel delivery
        return b.toByteArray();
    }

    static byte[] personalDeliveryMessage(List<PersonalServiceTransaction> list) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        Util.writeBoolean(out, true);
        Serialisor ser = SerialisorFactoryFactory.getInstance().createInstance(null, out);
        new PersonalServicesDelivery(list.toArray(new PersonalServiceTransaction[0])).serialize(ser);
        return b.toByteArray();
    }

    /** Item ids of the channel's events within the radius of pos (none if not subscribed). */
    private Set<Integer> visible(long service, Coord pos) {
        Set<Integer> set = new LinkedHashSet<>();
        if (subscriptions.contains(service)) {
            double radius = dbl(settings(), "eventRadiusMeters", 5000);
            for (Ev ev : events.values()) {
                if (ev.channel == service && (pos == null || WGS84.getInstance().getDistance(pos, ev.pos) <= radius)) {
                    set.add(ev.item);
                }
            }
        }
        return set;
    }

    /**
     * The delta for one personal service. A client that names a source and transaction this store
     * handed out gets only what changed; any other gets a fresh source and the whole set. Returns
     * null when nothing changed and always is false.
     */
    synchronized PersonalServiceTransaction personalTransaction(long service, int source, int tx, Coord pos, boolean always) {
        PState st = personal.get(source);
        if (st == null || st.service != service || st.tx != tx) {
            st = new PState();
            st.service = service;
            source = nextSource++;
            personal.put(source, st);
            always = true;
        }
        Set<Integer> now = visible(service, pos);
        List<ChannelItem> delta = new ArrayList<>();
        for (Ev ev : events.values()) {
            if (now.contains(ev.item) && !st.items.contains(ev.item)) {
                delta.add(new ChannelItem(ev.item, new FieldList(new Field[] {
                    new DoubleField(FieldConstants.FIELD_KEY_LATITUDE, ev.pos.getLat()),
                    new DoubleField(FieldConstants.FIELD_KEY_LONGITUDE, ev.pos.getLon()),
                    new IntField(FieldConstants.FIELD_KEY_PROXIMITY_DISTANCE_THAT_TRIGGERED_ITEM, ev.trigger),
                    new ByteArrayField(FieldConstants.FIELD_KEY_ORIGINAL_ITEM_WITH_CONTENT_CONTENT, ev.bytes)})));
            }
        }
        for (Iterator<Integer> it = st.items.iterator(); it.hasNext();) {
            int item = it.next();
            if (!now.contains(item)) {
                delta.add(new ChannelItem(item,
                        new FieldList(new Field[] {new BooleanField(FieldConstants.FIELD_KEY_DELETED, true)})));
            }
        }
        if (delta.isEmpty() && !always) {
            return null;
        }
        if (!delta.isEmpty()) {
            st.tx++;
        }
        st.items = now;
        return new PersonalServiceTransaction(source, service, delta.toArray(new ChannelItem[0]), st.tx, true);
    }

    synchronized void analyticsReceived(String user, JsonObject summary) {
        analytics.add(summary);
        if (analytics.size() > 500) {
            analytics.remove(0);
        }
        note("analytics from " + user + ": " + summary);
    }

    synchronized List<JsonObject> analyticsCopy() {
        return new ArrayList<>(analytics);
    }

    synchronized Set<Long> subscriptionsCopy() {
        return new LinkedHashSet<>(subscriptions);
    }
}
