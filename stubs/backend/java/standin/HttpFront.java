/*
 * Stand-in for the backend's web servers (middleware "mw": credentials, nonce, metadata, channel
 * descriptions, server strings, shop, registration; wall "gr": social calls; update server;
 * picture and page hosts), for the Facebook Graph sign-in service (graph.facebook.com:
 * OAuth authorize redirect, /me, /me/feed, profile pictures) and for Street View's panorama lookup
 * (maps.google.com/cbk, from the data's panoramas). http and https (own certificate,
 * stubs/backend/tls/), routed by Host header and path. Answers are built from the data and state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valtevo.me.shared.facebook.FacebookConstants;
import com.valtevo.trax.shared.security.BaseSecurityFunctions;
import com.valtevo.trax.shared.shape.Coord;
import com.valtevo.trax.shared.coordref.WGS84;
import standin.Store.Act;
import standin.Store.Comment;
import standin.Store.Ev;
import standin.Store.Rating;
import standin.Store.Social;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class HttpFront {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String[] SORT_KEYS = {"channels-pop", "channels-age", "channels-lex"};

    private final Store store;
    private final String bind;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        return t;
    });
    private HttpServer http;
    /** Forms posted so far; a form marked "once" in the data takes one post. */
    private final Set<String> formsPosted = new java.util.HashSet<>();
    private HttpsServer https;

    HttpFront(Store store, String bind) {
        this.store = store;
        this.bind = bind;
    }

    void start(int httpPort, int httpsPort, Path keystore, char[] password) throws IOException {
        InetAddress addr = InetAddress.getByName(bind);
        http = HttpServer.create(new InetSocketAddress(addr, httpPort), 50);
        http.createContext("/", x -> handle(x, false));
        http.setExecutor(pool);
        https = HttpsServer.create(new InetSocketAddress(addr, httpsPort), 50);
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (Exception e) {
            throw new IOException("TLS key store " + keystore + ": " + e, e);
        }
        https.createContext("/", x -> handle(x, true));
        https.setExecutor(pool);
        http.start();
        https.start();
    }

    int httpPort() {
        return http.getAddress().getPort();
    }

    int httpsPort() {
        return https.getAddress().getPort();
    }

    void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    // ------------------------------------------------------------------ plumbing

    private static final class Req {
        String method, host, path, rawQuery;
        final Map<String, String> p = new HashMap<>();

        String get(String key) {
            return p.get(key);
        }

        String get(String key, String def) {
            String v = p.get(key);
            return v == null || v.isEmpty() ? def : v;
        }

        long num(String key, long def) {
            try {
                return Long.parseLong(get(key, "").trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static final class Resp {
        int code = 200;
        String type = JSON, location;
        byte[] body = new byte[0];
    }

    private static void parseParams(String s, Map<String, String> into) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // the app sends some values unencoded; keep them as they are
            }
            into.put(k, v);
        }
    }

    private void handle(HttpExchange x, boolean secure) throws IOException {
        Req r = new Req();
        Resp res;
        try {
            r.method = x.getRequestMethod();
            String host = x.getRequestHeaders().getFirst("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            r.path = x.getRequestURI().getRawPath();
            r.rawQuery = x.getRequestURI().getRawQuery();
            parseParams(r.rawQuery, r.p);
            String form = "POST".equals(r.method) ? new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : null;
            parseParams(form, r.p);
            store.requests.add(r.method + " " + r.host + r.path + (r.rawQuery == null ? "" : "?" + r.rawQuery)
                    + (form == null ? "" : " " + form));
            synchronized (store) {
                res = route(r);
            }
        } catch (Exception e) {
            res = json(500, fail("stand-in error: " + e));
            BackendStandIn.log("error on " + r.path + ": " + e);
        }
        BackendStandIn.log((secure ? "https " : "http ") + r.method + " " + r.host + r.path + " -> " + res.code);
        x.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) {
            x.getResponseHeaders().set("Location", res.location);
        }
        x.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Resp json(int code, JsonElement o) {
        Resp r = new Resp();
        r.code = code;
        r.body = o.toString().getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static Resp json(JsonElement o) {
        return json(200, o);
    }

    private static Resp text(String type, String body) {
        Resp r = new Resp();
        r.type = type;
        r.body = body.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("resp-succ", true);
        return o;
    }

    private static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("resp-succ", false);
        o.addProperty("resp-err", message);
        return o;
    }

    private static JsonObject result(boolean success, String error) {
        return success ? ok() : fail(error);
    }

    // ------------------------------------------------------------------ routing

    private Resp route(Req r) throws IOException {
        if (r.path.endsWith(".png") || r.path.endsWith("/picture")) {
            return png(r.path);
        }
        if (r.host.equals("graph.facebook.com")) {
            return facebook(r);
        }
        if (r.host.equals("maps.google.com") && r.path.equals("/cbk")) {
            return panorama(r.get("ll", "0,0"));
        }
        String path = r.path;
        if (path.startsWith("/user/store2/channels/")) {
            return shop(r, path.substring("/user/store2/channels/".length()));
        }
        if (path.startsWith("/ug/")) {
            return wall(r, path.substring(4));
        }
        if (path.startsWith("/help/") || path.startsWith("/page/") || path.startsWith("/query/")
                || path.startsWith("/recommend/")) {
            return page(r);
        }
        if (path.startsWith("/form/")) {
            boolean once = false;
            for (Ev ev : store.events.values()) {
                JsonObject f = ev.def.getAsJsonObject("form");
                once |= f != null && Store.str(f, "url", "").endsWith(path) && f.has("once") && f.get("once").getAsBoolean();
            }
            if (once && !formsPosted.add(path)) {
                store.note("form post to " + path + " refused: posted before");
                return json(fail("You have posted this form before."));
            }
            store.note("form post to " + path + ": " + abbreviate(r.p.toString()));
            JsonObject o = ok();
            o.addProperty("succ-mes", Store.str(store.settings(), "formAnswer", "Thank you, your post was received."));
            return json(o);
        }
        switch (path) {
            case "/client/json/credentials": {
                JsonObject o = ok();
                o.addProperty("userName", store.userName);
                o.addProperty("password", store.password);
                return json(o);
            }
            case "/client/json/nonce": {
                String[] n = store.issueNonce();
                JsonObject o = ok();
                o.addProperty("nonce", n[0]);
                o.addProperty("sessionId", n[1]);
                o.addProperty("validity", Long.parseLong(n[2]));
                return json(o);
            }
            case "/client/generateNonce": {
                String[] n = store.issueNonce();
                return text("text/plain", "nonce=" + n[0] + "\nsessionId=" + n[1] + "\n");
            }
            case "/client/json/metadata": {
                if (!nonceOk(r)) {
                    return invalidNonce();
                }
                JsonObject o = store.data.getAsJsonObject("metadata").deepCopy();
                o.addProperty("resp-succ", true);
                return json(o);
            }
            case "/client/json/channels":
                return json(channelDescriptions(r.get("id", "")));
            case "/client/json/idString": {
                JsonObject strings = store.data.getAsJsonObject("strings");
                String s = Store.str(strings, r.get("id", ""), null);
                if (s == null) {
                    return json(fail("unknown string"));
                }
                JsonObject o = ok();
                o.addProperty("strng", s);
                return json(o);
            }
            case "/v/current": {
                JsonObject o = ok();
                o.addProperty("version", (int) Store.dbl(store.data, "updateVersion", 0));
                return json(o);
            }
            case "/user/json/account/register.json":
                return register(r);
            case "/user/previewcode/add.json": {
                if (!nonceOk(r)) {
                    return invalidNonce();
                }
                JsonArray ids = Store.arr(store.data.getAsJsonObject("shop").getAsJsonObject("previewCodes"), r.get("code", ""));
                for (JsonElement id : ids) {
                    store.unlockedPreviews.add(id.getAsLong());
                }
                store.note("preview code " + r.get("code") + (ids.size() > 0 ? " unlocked " + ids : " unknown"));
                return json(result(ids.size() > 0, "The preview code was not accepted."));
            }
            case "/":
                return text(HTML, html(Store.str(store.data, "brandName", "Home"), "<p>Stand-in of the brand's web site.</p>"));
            default:
                Resp res = text(HTML, html("Not found", "<p>The stand-in serves nothing at " + esc(path) + ".</p>"));
                res.code = 404;
                return res;
        }
    }

    /** Street View's panorama lookup (maps.google.com/cbk): the data's panorama within 50 m, if any. */
    private Resp panorama(String ll) {
        String[] p = ll.split(",");
        Coord at = new Coord(Double.parseDouble(p[0]), Double.parseDouble(p[1]), 0f);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
        for (JsonElement e : Store.arr(store.data, "panoramas")) {
            JsonObject o = e.getAsJsonObject();
            Coord pano = new Coord(o.get("lat").getAsDouble(), o.get("lon").getAsDouble(), 0f);
            if (WGS84.getInstance().getDistanceFast(at, pano) < 50) {
                return text("text/xml", xml + "<panorama>\n<data_properties lat=\"" + pano.getLat() + "\" lng=\"" + pano.getLon()
                        + "\"><text>" + esc(Store.str(o, "text", "")) + "</text></data_properties>\n</panorama>\n");
            }
        }
        return text("text/xml", xml + "<panorama/>\n");
    }

    private static String abbreviate(String s) {
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }

    private String user(Req r) {
        return r.get("traxUsername", r.get("traxUser", ""));
    }

    private boolean nonceOk(Req r) {
        return store.checkNonce(user(r), r.get("hashedNonce"), r.get("sessionId"));
    }

    private static Resp invalidNonce() {
        JsonObject o = fail("invalid or expired nonce");
        o.addProperty("resp-errcode", 1);
        return json(o);
    }

    /** Channel descriptions as the annotator reads them: the data's channel keys without the stand-in's own. */
    private JsonArray channelDescriptions(String ids) throws IOException {
        JsonArray a = new JsonArray();
        for (String id : ids.split("\\|")) {
            JsonObject ch;
            try {
                ch = store.channels.get(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                ch = null;
            }
            if (ch == null) {
                continue;
            }
            JsonObject o = ch.deepCopy();
            o.remove("events");
            o.remove("shop");
            o.remove("rev");
            o.remove("previewOnly");
            if (!o.has("feed")) {
                o.addProperty("feed", ch.get("id").getAsLong());
            }
            JsonObject pe = (JsonObject) o.remove("persistentEvent");
            if (pe != null) {
                Ev ev = store.events.get(ch.get("id").getAsLong() + "|" + Store.str(pe, "event", ""));
                if (ev != null) {
                    o.addProperty("persistentevent", BaseSecurityFunctions.getInstance().byteArrToHexStr(ev.bytes));
                }
            }
            a.add(o);
        }
        return a;
    }

    private Resp register(Req r) {
        if (!nonceOk(r)) {
            return invalidNonce();
        }
        String email = r.get("email", ""), pw = r.get("passwrd", "");
        if (r.p.containsKey("loginaction")) {
            boolean ok = !pw.isEmpty() && pw.equals(store.accounts.get(email));
            store.note("account login " + email + ": " + ok);
            return json(result(ok, "E-mail address or password is wrong."));
        }
        if (r.p.containsKey("prename")) {
            if (store.accounts.containsKey(email) || email.indexOf('@') < 0 || pw.isEmpty()) {
                return json(fail("This account cannot be created."));
            }
            store.accounts.put(email, pw);
            store.note("account created: " + email);
            return json(ok());
        }
        store.note("alien registration of " + email);
        return json(result(!email.isEmpty(), "An alien ID is needed."));
    }

    // ------------------------------------------------------------------ shop

    private List<Long> shopChannels() {
        List<Long> ids = new ArrayList<>();
        for (JsonObject ch : store.channels.values()) {
            long id = ch.get("id").getAsLong();
            boolean preview = ch.has("previewOnly") && ch.get("previewOnly").getAsBoolean();
            if (ch.has("shop") && (!preview || store.unlockedPreviews.contains(id))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private JsonObject shopData() {
        return store.data.getAsJsonObject("shop");
    }

    private List<Long> listMembers(long listId) {
        List<Long> visible = shopChannels();
        List<Long> out = new ArrayList<>();
        if (listId == -2) {
            for (JsonElement e : Store.arr(shopData(), "featured")) {
                if (visible.contains(e.getAsLong())) {
                    out.add(e.getAsLong());
                }
            }
            return out;
        }
        for (JsonElement c : Store.arr(shopData(), "categories")) {
            JsonObject cat = c.getAsJsonObject();
            if (cat.get("id").getAsLong() == listId) {
                if (cat.has("all") && cat.get("all").getAsBoolean()) {
                    return visible;
                }
                for (JsonElement e : Store.arr(cat, "channels")) {
                    if (visible.contains(e.getAsLong())) {
                        out.add(e.getAsLong());
                    }
                }
                for (long id : store.unlockedPreviews) {
                    if (!out.contains(id) && Store.arr(cat, "previews").contains(new com.google.gson.JsonPrimitive(id))) {
                        out.add(id);
                    }
                }
            }
        }
        return out;
    }

    private List<Rating> ratingsOf(long id) {
        List<Rating> list = new ArrayList<>();
        for (Rating r : store.ratings.getOrDefault(id, List.of())) {
            if (!r.spam) {
                list.add(r);
            }
        }
        list.sort(Comparator.comparingLong((Rating r) -> r.time).reversed());
        return list;
    }

    private static JsonObject ratingJson(Rating r) {
        JsonObject o = new JsonObject();
        o.addProperty("cmt-id", r.id);
        o.addProperty("cmt-athr", r.author);
        o.addProperty("cmt-rtng", r.rating);
        o.addProperty("cmt-tmpstmp", r.time);
        if (r.text != null) {
            o.addProperty("cmt-txt", r.text);
        }
        return o;
    }

    private JsonObject snippet(long id) {
        JsonObject ch = store.channels.get(id), shop = ch.getAsJsonObject("shop");
        JsonObject o = new JsonObject();
        o.addProperty("chan-id", id);
        o.addProperty("chan-name", Store.str(ch, "name", ""));
        o.addProperty("chan-icon-url", Store.str(ch, "icon", ""));
        List<Rating> rs = ratingsOf(id);
        int sum = 0, texts = 0;
        for (Rating r : rs) {
            sum += r.rating;
            texts += r.text == null ? 0 : 1;
        }
        o.addProperty("chan-rtng", rs.isEmpty() ? 0 : Math.round((float) sum / rs.size()));
        o.addProperty("chan-rtng-cnt", rs.size());
        o.addProperty("chan-cmt-cnt", texts);
        o.addProperty("chan-poplrty", Store.dbl(shop, "popularity", 0.5));
        o.addProperty("chan-chng-date", Store.START - (long) (Store.dbl(shop, "changedDaysAgo", 1) * 86_400_000L));
        o.addProperty("chan-pystt", (int) Store.dbl(shop, "pay", 0));
        o.addProperty("chan-prze", Store.str(shop, "price", ""));
        o.addProperty("chan-publisher", Store.str(shop, "publisher", ""));
        return o;
    }

    private JsonObject detail(long id) {
        JsonObject o = snippet(id);
        o.addProperty("chan-desc", Store.str(store.channels.get(id).getAsJsonObject("shop"), "desc", ""));
        JsonArray top = new JsonArray();
        for (Rating r : ratingsOf(id)) {
            if (r.text != null && top.size() < 3) {
                top.add(ratingJson(r));
            }
        }
        o.add("chan-top-cmnts", top);
        Rating mine = store.myRatings.get(id);
        if (mine != null && !mine.spam) {
            o.add("chan-my-cmt", ratingJson(mine));
        }
        JsonArray subs = new JsonArray();
        for (JsonObject ch : store.channels.values()) {
            if (ch.has("parent") && ch.get("parent").getAsLong() == id) {
                JsonObject s = new JsonObject();
                s.addProperty("chan-name", Store.str(ch, "name", ""));
                s.addProperty("chan-icon-url", Store.str(ch, "icon", ""));
                s.addProperty("chan-publisher", Store.str(ch.getAsJsonObject("shop"), "publisher", ""));
                subs.add(s);
            }
        }
        o.add("chan-subchans", subs);
        return o;
    }

    private void addSorted(JsonObject o, List<Long> ids, String sortings, int offset, int quantity) {
        for (String s : sortings.split(",")) {
            int sorting;
            try {
                sorting = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (sorting < 0 || sorting > 2) {
                continue;
            }
            List<JsonObject> list = new ArrayList<>();
            for (long id : ids) {
                list.add(snippet(id));
            }
            Comparator<JsonObject> byName = Comparator.comparing(j -> j.get("chan-name").getAsString().toLowerCase(Locale.ROOT));
            list.sort(sorting == 0 ? Comparator.comparingDouble((JsonObject j) -> -j.get("chan-poplrty").getAsDouble()).thenComparing(byName)
                    : sorting == 1 ? Comparator.comparingLong((JsonObject j) -> -j.get("chan-chng-date").getAsLong()).thenComparing(byName)
                    : byName);
            JsonArray a = new JsonArray();
            for (int i = Math.max(0, offset); i < list.size() && i < offset + quantity; i++) {
                a.add(list.get(i));
            }
            o.add(SORT_KEYS[sorting], a);
        }
    }

    private Resp shop(Req r, String call) {
        if (!nonceOk(r)) {
            return invalidNonce();
        }
        long id = r.num("id", Long.MIN_VALUE);
        int offset = (int) r.num("offset", 0), quantity = (int) r.num("quantity", 25);
        quantity = Math.min(quantity, (int) Store.dbl(store.settings(), "shopPageMax", quantity));
        switch (call) {
            case "list.json": {
                JsonObject o = ok();
                if (id == -1) {
                    o.addProperty("list-name", "Categories");
                    JsonArray cats = new JsonArray();
                    for (JsonElement c : Store.arr(shopData(), "categories")) {
                        JsonObject cat = c.getAsJsonObject(), j = new JsonObject();
                        List<Long> members = listMembers(cat.get("id").getAsLong());
                        StringBuilder names = new StringBuilder();
                        for (int i = 0; i < members.size() && i < 3; i++) {
                            names.append(i > 0 ? ", " : "").append(Store.str(store.channels.get(members.get(i)), "name", ""));
                        }
                        j.addProperty("list-id", cat.get("id").getAsLong());
                        j.addProperty("list-name", Store.str(cat, "name", ""));
                        j.addProperty("list-elmnt-count", members.size());
                        j.addProperty("list-icon-url", Store.str(cat, "icon", ""));
                        j.addProperty("list-elmnt-snpt", Store.str(cat, "snippet", names.toString()));
                        cats.add(j);
                    }
                    o.add("categories", cats);
                    o.addProperty("list-elmnt-count", 0);
                    return json(o);
                }
                List<Long> members = listMembers(id);
                o.addProperty("list-elmnt-count", members.size());
                addSorted(o, members, r.get("sortng", "0"), offset, quantity);
                return json(o);
            }
            case "search.json": {
                String q = r.get("query", "").toLowerCase(Locale.ROOT);
                List<Long> hits = new ArrayList<>();
                for (long cid : shopChannels()) {
                    JsonObject ch = store.channels.get(cid);
                    String hay = (Store.str(ch, "name", "") + " " + Store.str(ch.getAsJsonObject("shop"), "desc", "") + " "
                            + Store.arr(ch, "tags")).toLowerCase(Locale.ROOT);
                    if (!q.isEmpty() && hay.contains(q)) {
                        hits.add(cid);
                    }
                }
                JsonObject o = ok();
                o.addProperty("list-elmnt-count", hits.size());
                addSorted(o, hits, r.get("sortng", "0"), offset, quantity);
                return json(o);
            }
            case "detail.json": {
                if (!store.channels.containsKey(id) || !store.channels.get(id).has("shop")) {
                    return json(fail("unknown channel"));
                }
                JsonObject o = detail(id);
                o.addProperty("resp-succ", true);
                return json(o);
            }
            case "listmy.json": {
                JsonArray a = new JsonArray();
                for (long cid : store.subscriptions) {
                    if (store.channels.get(cid).has("shop")) {
                        a.add(snippet(cid));
                    }
                }
                JsonObject o = ok();
                o.add("channels", a);
                return json(o);
            }
            case "subscribe.json":
                return json(result(store.subscribe(id), "unknown channel"));
            case "unsubscribe.json":
                store.unsubscribe(id, r.get("unsubReason"));
                return json(ok());
            case "rate.json": {
                if (!store.channels.containsKey(id)) {
                    return json(fail("unknown channel"));
                }
                Rating old = store.myRatings.get(id);
                if (old != null) {
                    store.ratings.get(id).remove(old);
                }
                Rating mine = store.addRating(id, r.get("nick", store.userName),
                        Math.max(0, Math.min(10, (int) r.num("score", 0))), r.get("comment"), Store.now());
                store.myRatings.put(id, mine);
                store.note("rating of channel " + id + ": " + mine.rating + " " + (mine.text == null ? "" : mine.text));
                JsonObject o = ok();
                o.addProperty("cmt-id", mine.id);
                o.addProperty("cmt-tmpstmp", mine.time);
                return json(o);
            }
            case "ratings.json": {
                JsonArray a = new JsonArray();
                List<Rating> rs = new ArrayList<>();
                for (Rating x : ratingsOf(id)) {
                    if (x.text != null) {
                        rs.add(x);
                    }
                }
                for (int i = Math.max(0, offset); i < rs.size() && i < Math.max(0, offset) + quantity; i++) {
                    a.add(ratingJson(rs.get(i)));
                }
                JsonObject o = ok();
                o.add("mre-cmts", a);
                return json(o);
            }
            case "report_spam.json": {
                boolean found = false;
                for (List<Rating> rs : store.ratings.values()) {
                    for (Rating x : rs) {
                        if (x.id == id) {
                            x.spam = found = true;
                        }
                    }
                }
                store.note("rating " + id + " reported as spam");
                return json(result(found, "unknown rating"));
            }
            default:
                return json(404, fail("unknown shop call"));
        }
    }

    // ------------------------------------------------------------------ wall (social)

    /** The caller: the Facebook user of a valid access token, else the TraX user with type 1. */
    private String[] caller(Req r) {
        String fb = store.fbUserOfToken(r.get("at"));
        return fb != null ? new String[] {fb, "2"} : new String[] {r.get("truid", ""), "1"};
    }

    private static JsonObject oauthError() {
        JsonObject o = fail("Error validating access token.");
        o.addProperty("ERROR_ACTION", 2);
        return o;
    }

    private Set<String> friendsOf(String fbUser) {
        Set<String> f = new LinkedHashSet<>();
        if (store.fbId.equals(fbUser)) {
            for (JsonElement e : Store.arr(store.data, "friends")) {
                f.add(e.getAsString());
            }
        }
        return f;
    }

    private static String eventId(String encoded) throws IOException {
        return FacebookConstants.decodeEventId(encoded.trim());
    }

    private static String encode(String eventId) throws IOException {
        return FacebookConstants.encodeEventId(eventId);
    }

    private boolean isMe(String[] who) {
        return who[0].equals(who[1].equals("2") ? store.fbId : store.userName);
    }

    private JsonObject place(Ev ev) {
        JsonObject place = new JsonObject(), loc = new JsonObject();
        place.addProperty("id", "place-" + ev.item);
        place.addProperty("name", Store.str(ev.def, "headline", ev.id));
        loc.addProperty("latitude", ev.pos.getLat());
        loc.addProperty("longitude", ev.pos.getLon());
        place.add("location", loc);
        place.addProperty("tz", -1);
        return place;
    }

    private Resp wall(Req r, String call) throws IOException {
        if (call.startsWith("browsethewall")) {
            return page(r);
        }
        if (call.equals("fetchappid")) {
            return text("text/plain", Store.str(store.data, "facebookAppId", "0"));
        }
        String at = r.get("at", "");
        if (!at.isEmpty() && store.fbUserOfToken(at) == null) {
            return json(oauthError());
        }
        String[] who = caller(r);
        String aid = r.get("aid", "");
        switch (call) {
            case "fetchinfo": {
                JsonObject o = ok();
                int start = (int) r.num("csp", 0), count = (int) r.num("cc", 3);
                Set<String> friends = friendsOf(who[0]);
                for (String enc : aid.split(",")) {
                    if (enc.isEmpty()) {
                        continue;
                    }
                    String id = eventId(enc);
                    Social s = store.socialOf(id);
                    Ev ev = store.events.get(id);
                    JsonObject e = new JsonObject();
                    e.addProperty("likes", s.likes.size());
                    e.addProperty("melikey", s.likes.contains(who[0]));
                    e.addProperty("cnchk", ev != null);
                    e.addProperty("cnatt", ev != null && ev.def.has("startsInHours"));
                    JsonArray fc = new JsonArray(), fa = new JsonArray(), att = new JsonArray(), cs = new JsonArray();
                    for (Act a : s.checkins) {
                        if (friends.contains(a.user)) {
                            JsonObject j = new JsonObject();
                            j.addProperty("from", a.user);
                            if (a.message != null) {
                                j.addProperty("message", a.message);
                            }
                            j.addProperty("created_timestamp", a.time);
                            fc.add(j);
                        }
                    }
                    Map<Integer, Integer> counts = new HashMap<>();
                    for (Act a : s.attendances.values()) {
                        counts.merge(a.type, 1, Integer::sum);
                        if (friends.contains(a.user)) {
                            JsonObject j = new JsonObject();
                            j.addProperty("from", a.user);
                            j.addProperty("atttyp", a.type);
                            if (a.message != null) {
                                j.addProperty("message", a.message);
                            }
                            fa.add(j);
                        }
                    }
                    for (Map.Entry<Integer, Integer> c : counts.entrySet()) {
                        JsonObject j = new JsonObject();
                        j.addProperty("atttyp", c.getKey());
                        j.addProperty("ac", c.getValue());
                        att.add(j);
                    }
                    List<Comment> comments = new ArrayList<>();
                    for (Comment c : s.comments) {
                        if (!c.spam) {
                            comments.add(0, c); // newest first
                        }
                    }
                    for (int i = Math.max(0, start); i < comments.size() && i < start + count; i++) {
                        Comment c = comments.get(i);
                        JsonObject j = new JsonObject();
                        j.addProperty("id", c.id);
                        j.addProperty("idtype", c.idType);
                        j.addProperty("message", c.message);
                        j.addProperty("created_timestamp", c.time);
                        j.addProperty("from", c.from);
                        j.addProperty("picture", c.picture);
                        j.addProperty("name", c.name);
                        cs.add(j);
                    }
                    e.add("fcheckins", fc);
                    e.add("fattendances", fa);
                    e.add("attendances", att);
                    e.addProperty("checkins", s.checkins.size());
                    e.add("comments", cs);
                    e.addProperty("morcomm", comments.size() > start + count);
                    o.add(enc.trim(), e);
                }
                return json(o);
            }
            case "comment": {
                String id = eventId(aid), message = r.get("c", "");
                if ("2".equals(r.get("uidt")) && !who[1].equals("2")) {
                    return json(oauthError());
                }
                String name = who[1].equals("2") ? store.name(who[0]) : r.get("nin", who[0]);
                if (who[1].equals("1")) {
                    store.nicknames.put(who[0], name);
                }
                store.addComment(id, who[0], Integer.parseInt(who[1]), name, message, Store.now());
                store.note("comment by " + name + " on " + id + ": " + message);
                if ("true".equals(r.get("ow")) && who[1].equals("2")) {
                    store.note("wall post of " + who[0] + ": " + message);
                }
                JsonObject o = ok();
                o.addProperty("succ-mes", "Your comment was posted.");
                return json(o);
            }
            case "like": {
                String id = eventId(aid);
                boolean like = "true".equals(r.get("lik"));
                if (like) {
                    store.socialOf(id).likes.add(who[0]);
                } else {
                    store.socialOf(id).likes.remove(who[0]);
                }
                store.note((like ? "like" : "unlike") + " of " + id + " by " + who[0]);
                return json(ok());
            }
            case "checkin":
            case "attend": {
                String id = eventId(aid);
                Act a = Store.act(who[0], r.get("c"), Store.now(), (int) r.num("atttyp", 1));
                a.event = id;
                if (call.equals("checkin")) {
                    store.socialOf(id).checkins.add(a);
                } else {
                    store.socialOf(id).attendances.put(who[0], a);
                }
                store.note(call + " of " + who[0] + " at " + id);
                if (isMe(who)) {
                    if (call.equals("checkin")) {
                        a.type = -1;
                    } else {
                        store.ownCheckins.removeIf(x -> x.type != -1 && id.equals(x.event));
                    }
                    store.ownCheckins.add(a);
                    store.checkinsChanged();
                }
                return json(ok());
            }
            case "contacts": {
                JsonObject o = new JsonObject(); // no resp-succ: the app reads every key as a contact
                for (int type = 1; type <= 2; type++) {
                    for (String id : r.get(type + "_userids", "").split(",")) {
                        if (!id.isEmpty()) {
                            JsonObject c = new JsonObject();
                            c.addProperty("name", store.name(id));
                            c.addProperty("picture", type == 2 ? "https://graph.facebook.com/" + id + "/picture"
                                    : "http://img.brand.example/img/" + Integer.toHexString(id.hashCode() & 0xffffff) + ".png");
                            o.add(id, c);
                        }
                    }
                }
                return json(o);
            }
            case "reportComment": {
                boolean found = false;
                for (Comment c : store.socialOf(eventId(aid)).comments) {
                    if (c.id.equals(r.get("commentId"))) {
                        c.spam = found = true;
                    }
                }
                store.note("comment " + r.get("commentId") + " reported as spam");
                return json(result(found, "unknown comment"));
            }
            case "userActivities": {
                JsonObject o = ok();
                JsonArray checkins = new JsonArray(), attendances = new JsonArray();
                if (isMe(who)) {
                    for (int i = store.ownCheckins.size() - 1; i >= 0; i--) {
                        Act a = store.ownCheckins.get(i);
                        Ev ev = store.events.get(a.event);
                        JsonObject j = new JsonObject();
                        JsonArray ids = new JsonArray();
                        ids.add(encode(a.event));
                        j.add("eventIds", ids);
                        j.addProperty("utc", a.time);
                        if (a.type == -1) {
                            if (ev != null) {
                                j.addProperty("id", "place-" + ev.item);
                                j.addProperty("name", Store.str(ev.def, "headline", ""));
                                j.add("place", place(ev));
                            }
                            checkins.add(j);
                        } else if (a.type == 1) { // the app reads each event listed here as attended
                            attendances.add(j);
                        }
                    }
                }
                o.add("checkins", checkins);
                o.add("attendances", attendances);
                return json(o);
            }
            case "friendsCheckins": {
                JsonObject o = ok(), meta = store.data.has("friendsChannel")
                        ? store.data.getAsJsonObject("friendsChannel").deepCopy() : new JsonObject();
                meta.addProperty("id", Store.FRIENDS_CHANNEL_ID);
                JsonArray list = new JsonArray();
                Set<String> friends = friendsOf(who[0]);
                for (JsonElement e : Store.arr(store.data, "friendsCheckins")) {
                    JsonObject c = e.getAsJsonObject(), p = c.getAsJsonObject("place"), j = new JsonObject();
                    String u = Store.str(c, "user", "");
                    if (!friends.contains(u)) {
                        continue;
                    }
                    j.addProperty("id", Store.str(c, "id", ""));
                    j.addProperty("utc", Store.now() - (long) (Store.dbl(c, "hoursAgo", 1) * 3600_000L));
                    j.addProperty("userName", store.name(u));
                    j.addProperty("userId", u);
                    j.addProperty("picture", "https://graph.facebook.com/" + u + "/picture");
                    JsonObject place = new JsonObject(), loc = new JsonObject();
                    place.addProperty("name", Store.str(p, "name", ""));
                    place.addProperty("id", Store.str(p, "id", ""));
                    place.addProperty("tz", (int) Store.dbl(p, "tz", -1));
                    for (String k : new String[] {"latitude", "longitude", "city", "street", "zip"}) {
                        if (p.has(k)) {
                            loc.add(k, p.get(k));
                        }
                    }
                    place.add("location", loc);
                    j.add("place", place);
                    list.add(j);
                }
                o.add("meta", meta);
                o.add("data", list);
                return json(o);
            }
            default:
                return json(404, fail("unknown wall call"));
        }
    }

    // ------------------------------------------------------------------ Facebook Graph

    private Resp facebook(Req r) {
        // The authorize call redirects at once with a 302 to redirect_uri. The redirect carries a
        // token for the data's single Facebook user, and the stub ignores client_id and every
        // parameter except redirect_uri. The real Graph authorize endpoint instead first shows a
        // login and permission dialog, and it checks client_id and redirect_uri against the app's
        // settings.
        if (r.path.startsWith("/oauth/authorize")) {
            String q = r.rawQuery == null ? "" : r.rawQuery;
            int at = q.indexOf("redirect_uri=");
            String target = at < 0 ? "" : q.substring(at + "redirect_uri=".length());
            if (target.startsWith("http%3A") || target.startsWith("https%3A")) {
                target = URLDecoder.decode(target, StandardCharsets.UTF_8);
            }
            Resp res = text(HTML, html("Signed in", "<p>Signed in as " + esc(store.name(store.fbId)) + ".</p>"));
            res.code = 302;
            res.location = target + "#access_token=" + store.fbToken(store.fbId) + "&expires_in=0";
            store.note("facebook sign-in of " + store.fbId + ", redirect to " + target);
            return res;
        }
        String user = store.fbUserOfToken(r.get("access_token"));
        if (user == null) {
            // The error object holds only type and message. Graph's own OAuthException errors also
            // carry a numeric code (190 for an invalid access token), which this stub leaves out.
            JsonObject e = new JsonObject(), o = new JsonObject();
            e.addProperty("type", "OAuthException");
            e.addProperty("message", "Invalid OAuth access token.");
            o.add("error", e);
            return json(400, o);
        }
        if (r.path.equals("/me")) {
            JsonObject o = new JsonObject();
            o.addProperty("id", user);
            o.addProperty("name", store.name(user));
            o.addProperty("picture", "https://graph.facebook.com/" + user + "/picture");
            return json(o);
        }
        if (r.path.equals("/me/feed") && "POST".equals(r.method)) {
            store.note("wall post of " + user + ": " + r.get("message", "") + " " + r.get("link", ""));
            JsonObject o = new JsonObject();
            o.addProperty("id", user + "_" + store.newId());
            return json(o);
        }
        // Any other Graph path, including a GET of /me/feed, gets a 404 in the resp-succ/resp-err
        // shape. The real Graph answers a GET of /me/feed with the user's feed and reports
        // failures as an "error" object.
        return json(404, fail("unknown graph call"));
    }

    // ------------------------------------------------------------------ pages and pictures

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private Resp page(Req r) throws IOException {
        String path = r.path;
        if (path.startsWith("/page/")) {
            JsonObject p = store.data.has("pages") ? store.data.getAsJsonObject("pages").getAsJsonObject(path.substring(6)) : null;
            return text(HTML, html(Store.str(p, "title", "Page"), "<p>" + esc(Store.str(p, "body", "A page of the stand-in.")) + "</p>"));
        }
        if (path.startsWith("/help/")) {
            return text(HTML, html("Help", "<p>Help for " + esc(path.substring(path.lastIndexOf('/') + 1)) + ".</p>"));
        }
        if (path.startsWith("/recommend/")) {
            if (!nonceOk(r)) {
                return text(HTML, html("Not sent", "<p>The session has expired. Please try again.</p>"));
            }
            store.note("recommendation of \"" + r.get("hline") + "\" (" + r.get("link", "") + ")");
            return text(HTML, html("Send to a friend", "<p>Your recommendation of " + esc(r.get("hline")) + " was sent.</p>"));
        }
        if (path.startsWith("/query/")) {
            // a reactive query: the events of one channel (or of all, for any other name) by distance
            String which = path.substring(7);
            Coord at = new Coord(Store.dbl(parseCoord(r), "lat", 0), Store.dbl(parseCoord(r), "lon", 0), 0f);
            List<Ev> found = new ArrayList<>();
            for (Ev ev : store.events.values()) {
                boolean near = WGS84.getInstance().getDistance(at, ev.pos) <= Store.dbl(store.settings(), "eventRadiusMeters", 5000);
                if (near && (which.equals(Long.toString(ev.channel)) || !which.matches("-?\\d+"))) {
                    found.add(ev);
                }
            }
            found.sort(Comparator.comparingDouble(ev -> WGS84.getInstance().getDistance(at, ev.pos)));
            StringBuilder b = new StringBuilder("<ul>");
            for (Ev ev : found) {
                b.append("<li>").append(esc(Store.str(ev.def, "headline", ""))).append(" (")
                        .append(Math.round(WGS84.getInstance().getDistance(at, ev.pos))).append(" m)</li>");
            }
            return text(HTML, html("Near you", b.append("</ul>").toString()));
        }
        // the wall: an event's comments, or a user's profile with check-ins
        StringBuilder b = new StringBuilder("<ul>");
        String title;
        if (r.get("eventid") != null) {
            String id = eventId(r.get("eventid"));
            title = Store.str(store.events.containsKey(id) ? store.events.get(id).def : null, "headline", "Wall");
            for (Comment c : store.socialOf(id).comments) {
                if (!c.spam) {
                    b.append("<li><b>").append(esc(c.name)).append("</b>: ").append(esc(c.message)).append("</li>");
                }
            }
        } else {
            String uid = r.get("uid", r.get("1_uid", r.get("2_uid", "")));
            title = store.name(uid);
            for (Map.Entry<String, Social> e : store.social.entrySet()) {
                for (Act a : e.getValue().checkins) {
                    if (a.user.equals(uid) && store.events.containsKey(e.getKey())) {
                        b.append("<li>Checked in at ").append(esc(Store.str(store.events.get(e.getKey()).def, "headline", "")))
                                .append("</li>");
                    }
                }
            }
        }
        return text(HTML, html(title, b.append("</ul>").toString()));
    }

    private static JsonObject parseCoord(Req r) {
        JsonObject o = new JsonObject();
        try {
            o.addProperty("lat", Double.parseDouble(r.get("lat", "0")));
            o.addProperty("lon", Double.parseDouble(r.get("lon", "0")));
        } catch (NumberFormatException e) {
            // leave the origin
        }
        return o;
    }

    /** A solid-colour PNG: /img/RRGGBB.png or /img/RRGGBB_WxH.png; other paths get a colour from their name. */
    private static Resp png(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
        int w = 32, h = 32, rgb = path.hashCode() & 0xffffff;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9a-fA-F]{6})(?:_(\\d{1,3})x(\\d{1,3}))?").matcher(name);
        if (m.matches()) {
            rgb = Integer.parseInt(m.group(1), 16);
            if (m.group(2) != null) {
                w = Math.max(1, Integer.parseInt(m.group(2)));
                h = Math.max(1, Integer.parseInt(m.group(3)));
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        Resp r = new Resp();
        r.type = "image/png";
        r.body = out.toByteArray();
        return r;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        int len = data.length;
        out.write(len >>> 24);
        out.write(len >>> 16);
        out.write(len >>> 8);
        out.write(len);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }
}
