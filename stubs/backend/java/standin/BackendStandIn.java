/*
 * Stand-in for the app's backend (the TraX lookup and tracking servers, the middleware, wall,
 * update and picture web servers) and for the Facebook Graph sign-in service. Not the real
 * backend: one small program on loopback that serves what the app's jobs use, built from the
 * editable data file (stubs/backend/data.json) and the state it keeps while it runs.
 *
 * Start: standin.BackendStandIn [settings file], default stubs/backend/standin.properties
 * (paths in it are relative to the project root). See that file for addresses and ports.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public final class BackendStandIn {

    public static final String DEFAULT_SETTINGS = "stubs/backend/standin.properties";

    private static volatile boolean quiet;

    /** The stand-in that runs in this JVM, if started through restart. */
    private static BackendStandIn running;

    private final Properties settings;
    private final Store store;
    private TraxServer trax;
    private HttpFront http;

    private BackendStandIn(Properties settings) throws IOException {
        this.settings = settings;
        this.store = new Store(Paths.get(setting("data", "stubs/backend/data.json")));
    }

    /** Reads a settings file (java.util.Properties format). */
    public static Properties loadSettings(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file.toFile())) {
            p.load(in);
        }
        return p;
    }

    /** Starts all listeners; a port of 0 in the settings picks a free one (see the getters). */
    public static BackendStandIn start(Properties settings) throws IOException {
        BackendStandIn s = new BackendStandIn(settings);
        quiet = !Boolean.parseBoolean(s.setting("log", "true"));
        s.trax = new TraxServer(s.store, s.setting("trax.bind", "127.0.0.2"), s.intSetting("trax.pingSeconds", 30));
        s.store.setDashboardListener(s.trax::dashboardChanged);
        s.store.setEventsListener(s.trax::eventsChanged);
        s.trax.start(s.intSetting("trax.lookupPort", 443), s.intSetting("trax.httpLookupPort", 80),
                s.intSetting("trax.trackingPort", 31011));
        s.http = new HttpFront(s.store, s.setting("http.bind", "127.0.0.1"));
        s.http.start(s.intSetting("http.port", 80), s.intSetting("https.port", 443),
                Paths.get(s.setting("tls.keystore", "stubs/backend/tls/server.p12")),
                s.setting("tls.password", "changeit").toCharArray());
        log("ready: TraX lookup " + s.trax.lookupPort() + "/" + s.trax.httpLookupPort() + ", tracking "
                + s.trax.trackingPort() + ", http " + s.http.httpPort() + ", https " + s.http.httpsPort());
        return s;
    }

    /** Stops the stand-in that runs in this JVM, if any, and starts a new one with fresh data. */
    public static synchronized BackendStandIn restart(Properties settings) throws IOException {
        if (running != null) {
            running.stop();
        }
        running = start(settings);
        return running;
    }

    public static synchronized BackendStandIn running() {
        return running;
    }

    public void stop() {
        if (trax != null) {
            trax.stop();
        }
        if (http != null) {
            http.stop();
        }
    }

    public Store store() {
        return store;
    }

    public int lookupPort() {
        return trax.lookupPort();
    }

    public int httpLookupPort() {
        return trax.httpLookupPort();
    }

    public int trackingPort() {
        return trax.trackingPort();
    }

    public int httpPort() {
        return http.httpPort();
    }

    public int httpsPort() {
        return http.httpsPort();
    }

    private String setting(String key, String def) {
        return System.getProperty("standin." + key, settings.getProperty(key, def)).trim();
    }

    private int intSetting(String key, int def) {
        return Integer.parseInt(setting(key, Integer.toString(def)));
    }

    static void log(String line) {
        if (!quiet) {
            System.out.println("[standin] " + line);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendStandIn s = start(loadSettings(Paths.get(args.length > 0 ? args[0] : DEFAULT_SETTINGS)));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
