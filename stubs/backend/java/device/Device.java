/*
 * Stand-in for the Android device that runs the app, on Robolectric (its host here): it starts
 * the backend stand-in, gives positions (with the GPS status of the app's Android) through Android's
 * location services and a heading through its compass, starts the app the
 * way Android does (the manifest's Application, then the launcher activity), runs the services the
 * app asks for, lets time pass on the main looper with the wall clock, and opens the screens the
 * app starts. It adds nothing the app should hold.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import standin.BackendStandIn;

public final class Device {

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** Screens already closed; what they started may still be opened. */
    private final List<Activity> finished = new ArrayList<>();

    private double lat;

    private double lon;

    private long lastFix;

    /** Where the device points, in degrees from north, as its compass (orientation sensor) reads it. */
    private float heading;

    private long lastHeading;

    private long lastFrame;

    private Bitmap screen;

    private Device(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    /** The backend stand-in the device talks to. */
    public static BackendStandIn backend() {
        return BackendStandIn.running();
    }

    /**
     * Starts the backend stand-in with fresh data and the app on a device at the data's default
     * spot (a fresh installation).
     */
    public static Device boot() throws Exception {
        System.clearProperty("device.exit");
        Properties settings = BackendStandIn.loadSettings(Paths.get(BackendStandIn.DEFAULT_SETTINGS));
        settings.setProperty("log", System.getProperty("standin.log", "false"));
        double[] spot = BackendStandIn.restart(settings).store().defaultSpot();
        Device device = new Device(spot[0], spot[1]);
        device.start();
        return device;
    }

    /** Starts the app from its launcher entry, as a tap on its icon does. */
    public Activity start() {
        // Frames come as the clock passes, so an animation takes its time, not an instant
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty()) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        }
        ShadowAlarmManager.setAutoSchedule(true); // alarms fire as time passes on the main looper
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // sounds play, a second each
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Opens an activity for the intent on top of the others, as Android does when it is started:
     * the screen below is paused and stopped.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = top();
            if (below != null) {
                below.pause().stop();
            }
            ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
            activities.add(controller);
            run(100);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Finished screens are destroyed; the one that comes to the top again is resumed. */
    private void finishScreens() {
        boolean topGone = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                if (wasTop && !topGone) {
                    c.pause().stop();
                }
                c.destroy();
                activities.remove(i);
                finished.add(c.get());
                topGone |= wasTop;
            }
        }
        if (topGone && top() != null) {
            top().restart().resume();
        }
    }

    /** Quits the app the user's way (Alt+X on the main deck) and waits until its service stops. */
    public void quit() {
        if (exitStatus() != null) {
            return;
        }
        Activity deck = activities.get(0).get();
        deck.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X, 0, KeyEvent.META_ALT_ON));
        deck.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X, 0, KeyEvent.META_ALT_ON));
        waitFor("the app to quit", 30000, () -> activities.isEmpty() && services.isEmpty());
    }

    /** Opens the activity that the app started last, from any of its contexts. */
    public <T extends Activity> T openStarted() {
        Intent next = null;
        for (int i = activities.size() - 1; i >= 0 && next == null; i--) {
            next = shadowOf(activities.get(i).get()).getNextStartedActivity();
        }
        for (int i = 0; i < finished.size() && next == null; i++) {
            next = shadowOf(finished.get(i)).getNextStartedActivity();
        }
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the app started no activity");
        }
        return open(next);
    }

    /** Moves the device; the position reaches the app through Android's location services. */
    public void moveTo(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        fix();
    }

    private void fix() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(LocationManager.GPS_PROVIDER.equals(provider) ? 10 : 300);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(location);
        }
        lastFix = System.currentTimeMillis();
        // The GPS status, which Android reported to GPS listeners up to API 28: at a requested
        // interval of 10 s or more the GPS engine rests between fixes, else it keeps a fix.
        boolean rests = true;
        for (LocationRequest request : locations.getLocationRequests(LocationManager.GPS_PROVIDER)) {
            rests &= request.getIntervalMillis() >= 10000;
        }
        for (LocationListener listener : locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER)) {
            listener.onStatusChanged(LocationManager.GPS_PROVIDER,
                    rests ? LocationProvider.TEMPORARILY_UNAVAILABLE : LocationProvider.AVAILABLE, null);
        }
    }

    /** Turns the device to the heading (degrees from north). */
    public void turnTo(float heading) {
        this.heading = heading;
        run(300);
    }

    /** The compass reports the heading to its listeners, as at SENSOR_DELAY_NORMAL. */
    private void compass() {
        lastHeading = System.currentTimeMillis();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = sensors.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
        shadowOf(sensors).sendSensorEventToListeners(new SensorEvent(compass, SensorManager.SENSOR_STATUS_ACCURACY_HIGH,
                SystemClock.elapsedRealtimeNanos(), new float[] { heading, 0, 0 }), compass);
    }

    /** Lets the given time pass: the main looper runs, services start and stop, GPS fixes come. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets time pass until the condition holds, or fails after the timeout. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (exitStatus() != null) {
            return;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent started;
        while ((started = app.getNextStartedService()) != null) {
            startService(started);
        }
        Intent stopped;
        while ((stopped = app.getNextStoppedService()) != null) {
            stopService(stopped.getComponent().getClassName());
        }
        for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
            if (shadowOf(s.get()).isStoppedBySelf()) {
                stopService(s.get().getClass().getName());
            }
        }
        if (System.currentTimeMillis() - lastFix > 5000) {
            fix();
        }
        if (System.currentTimeMillis() - lastHeading > 200) {
            compass();
        }
        shadowOf(Looper.getMainLooper()).idle();
        finishScreens();
        focus();
        if (System.currentTimeMillis() - lastFrame > 100) {
            frame();
        }
    }

    /** Draws the screen in front, as the display does at its frame rate; animations go on. */
    public Bitmap frame() {
        lastFrame = System.currentTimeMillis();
        Activity front = current();
        if (front == null) {
            return null;
        }
        View decor = front.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return null;
        }
        if (screen == null || screen.getWidth() != decor.getWidth() || screen.getHeight() != decor.getHeight()) {
            screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        screen.eraseColor(Color.BLACK);
        decor.draw(new Canvas(screen));
        return screen;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    private void stopService(String className) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (e.getKey().getName().equals(className)) {
                services.remove(e.getKey());
                e.getValue().destroy();
            }
        }
    }

    /** The screen in front. */
    public Activity current() {
        return top() == null ? null : top().get();
    }

    /** Whether a service of that class runs. */
    public boolean runs(Class<? extends Service> type) {
        return services.containsKey(type);
    }

    /** Installs the Motorola ILS app's favourites provider, as a Motorola device has it. */
    public static void installIls() {
        Robolectric.buildContentProvider(com.motorola.contextual.location.ils.IlsFavoritesProvider.class)
                .create(com.motorola.contextual.location.ils.IlsAPI.FavoritesProviderAPI.CONTENT_URI.getAuthority());
    }

    /**
     * What the device's web engine does for a WebView of the app, since Robolectric's loads
     * nothing: it loads the URL the view was last told to load from the stand-in, follows
     * redirects, tells the view's clients each page started and finished, and the page's title.
     */
    public void browse(WebView view) throws IOException {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        while (url != null) {
            client.onPageStarted(view, url, null);
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            String next = null;
            try {
                next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
                Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL)
                        .matcher(next != null ? "" : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                if (title.find() && shadowOf(view).getWebChromeClient() != null) {
                    shadowOf(view).getWebChromeClient().onReceivedTitle(view, title.group(1));
                }
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, e.toString(), url);
            }
            c.disconnect();
            client.onPageFinished(view, url);
            url = next;
        }
        run(100);
    }

    /** A tap on a link in a page: the app's client may take it, else the page is loaded. */
    public void tapLink(WebView view, String url) throws IOException {
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
            browse(view);
        }
        run(100);
    }

    /** Switches the device's location services (GPS and network) on or off. */
    public void switchLocation(boolean on) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        run(100);
    }

    /** The window that has the input focus. */
    private Window focused;

    /**
     * Gives the input focus to the window in front, as the window manager does when windows come
     * and go: the last dialog the screen in front shows, else the screen itself.
     */
    private void focus() {
        Activity front = current();
        Window window = front == null ? null : front.getWindow();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context c = dialog.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (dialog.isShowing() && c == front) {
                window = dialog.getWindow();
            }
        }
        if (window != focused) {
            if (focused != null) {
                focused.getDecorView().dispatchWindowFocusChanged(false);
            }
            focused = window;
            if (window != null) {
                window.getDecorView().dispatchWindowFocusChanged(true);
            }
        }
    }

    /** Switches the device's geocoding service (see DeviceGeocoder) on, or off as without a connection. */
    public void geocoding(boolean works) {
        DeviceGeocoder.works = works;
    }

    /** The web view of the last shown dialog that has one loads its page (see browse(WebView)). */
    public void browse() throws Exception {
        WebView view = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            WebView v = d.isShowing() ? find(d.getWindow().getDecorView(), WebView.class) : null;
            view = v != null ? v : view;
        }
        browse(view);
    }

    /** The first view of the type in the tree, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Sends the app to the background (Home) or brings it to the front again. */
    public void front(boolean front) {
        if (front) {
            top().restart().resume();
        } else {
            top().pause().stop();
        }
        run(100);
    }

    /** Turns the screen off: the screen in front stops, and the broadcast goes out. */
    public void screenOff() {
        front(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
    }

    /** The status the app's process ended with (System.exit), or null while it runs. */
    public Integer exitStatus() {
        String status = System.getProperty("device.exit");
        if (status == null) {
            return null;
        }
        activities.clear(); // the process is gone, with its screens and services
        services.clear();
        return Integer.valueOf(status);
    }

    /**
     * Places the app's home-screen widget as a launcher does: a new widget id for the provider of
     * the manifest, then the provider's configuration screen for that id, in front. Returns the id.
     */
    public int placeWidget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        android.content.pm.PackageManager pm = app.getPackageManager();
        android.content.pm.ActivityInfo provider = pm.queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), android.content.pm.PackageManager.GET_META_DATA).get(0).activityInfo;
        android.content.res.XmlResourceParser info = provider.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != android.content.res.XmlResourceParser.START_TAG) {
            // up to <appwidget-provider>
        }
        String ns = "http://schemas.android.com/apk/res/android";
        @SuppressWarnings("unchecked")
        Class<? extends android.appwidget.AppWidgetProvider> type = (Class<? extends android.appwidget.AppWidgetProvider>) Class.forName(provider.name);
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(type, info.getAttributeResourceValue(ns, "initialLayout", 0));
        String configure = info.getAttributeValue(ns, "configure");
        if (configure != null) {
            open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        return id;
    }

    /** What the home screen shows of the widget. */
    public View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }
}
