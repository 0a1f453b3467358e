/*
 * Runs TrackingService end to end under Robolectric against DriverApi on a loopback port, whose
 * replies each test steers by rewriting the trips file between steps. start launches MainActivity
 * so the config is saved as in use, then drives the service's own looper. minutesPass advances
 * only that looper, so the service's timers fire in simulated minutes. A filter logs every
 * request, and the tests check that log, the stored preferences and the notification.
 */
package com.obvotix.drivertrip;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.DriverApi;

// TrackingService started as MainActivity starts it, against DriverApi on 127.0.0.1.
@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    private static final String STATE = "/driver_app_state.php";
    private static final String LOCATION = "/driver_app_location.php";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written from the server's threads and read by the test thread, hence a concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * DriverApi rereads this file on each request, so writeTrips changes the replies that follow.
     */
    private Path trips;
    private HttpServer server;
    private ServiceController<TrackingService> controller;
    /**
     * The looper the service creates for itself; only idling it moves the service's timed work and
     * callbacks forward.
     */
    private Looper tracker;

    @Before
    public void setUp() throws IOException {
        // Fixes the wall clock; the fix in simulateFix is 900 ms later but inside the same second,
        // so the whole-second recordedAtUtc asserted later matches either time.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
        trips = Files.createTempFile("trips", ".txt");
        writeTrips("tok1 T1 true");
        // Port 0 lets the system pick a free port, which start reads back for apiBase.
        server = serve(0);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        server.stop(0);
    }

    private void writeTrips(String line) throws IOException {
        Files.writeString(trips, line + "\n");
    }

    // DriverApi behind a filter that records each request as "path body".
    private HttpServer serve(int port) throws IOException {
        HttpServer started = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        started.createContext("/", new DriverApi(trips)).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                byte[] body = exchange.getRequestBody().readAllBytes();
                requests.add(exchange.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
                // The body was consumed above, so a fresh stream over the same bytes lets
                // DriverApi read it again; null leaves the response stream as it is.
                exchange.setStreams(new ByteArrayInputStream(body), null);
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "records requests";
            }
        });
        started.start();
        return started;
    }

    // Launches MainActivity with the config, then runs the service it starts up to its first tick.
    private TrackingService start(String token) {
        // T0 differs from the server's T1 and shouldSend is left out, so the values asserted later
        // show that the state sync overwrote them.
        Intent launch = new Intent(app, MainActivity.class).putExtra("token", token).putExtra("tripId", "T0")
            .putExtra("apiBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/").putExtra("appVersion", "test-1");
        // With permission granted in setUp, the activity saves the config and asks to start the
        // service, which Robolectric only records.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Snapshots the loopers so the one the service creates in onCreate can be told apart; get
        // fails the test if none appears.
        Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
        controller = Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create();
        tracker = ShadowLooper.getAllLoopers().stream().filter(looper -> !before.contains(looper)).findFirst().get();
        controller.startCommand(0, 1);
        // Runs the first tick, which sends the state sync at once.
        shadowOf(tracker).idle();
        return controller.get();
    }

    private void minutesPass(int minutes) {
        shadowOf(tracker).idleFor(Duration.ofMinutes(minutes));
    }

    private long count(String path) {
        return requests.stream().filter(request -> request.startsWith(path + " ")).count();
    }

    private JSONObject lastPush() throws Exception {
        // Keeps the last push and fails if none was sent; the substring below drops the path and
        // its space, leaving the JSON body.
        String last = requests.stream().filter(request -> request.startsWith(LOCATION)).reduce((a, b) -> b).get();
        return new JSONObject(last.substring(LOCATION.length() + 1));
    }

    private void simulateFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(24.5);
        fix.setLongitude(46.25);
        fix.setAccuracy(8f);
        fix.setSpeed(12.5f);
        fix.setBearing(90f);
        fix.setTime(1_700_000_000_900L);
        // Delivers to listeners on the GPS provider, where the stubbed fused client registered;
        // idle then runs the callback on the service looper.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(tracker).idle();
    }

    private String notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TrackingService.NOTIFICATION_ID);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void unconfiguredOrUnpermittedServiceStopsWithoutForeground() {
        // First pass: permission granted but no config; second pass: config saved but permission
        // denied. Either way the service must stop itself without showing a foreground
        // notification.
        for (boolean configured : new boolean[] {false, true}) {
            if (configured) {
                TrackingService.saveConfig(app, "http://127.0.0.1:8080/", "tok1", "T1", true, null);
                shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
            }
            ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class).create();
            assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(new Intent(), 0, 1));
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertNull(shadowOf(service.get()).getLastForegroundNotification());
            service.destroy();
        }
    }

    @Test
    public void configuredServiceGoesForegroundWithOneLocationListener() {
        TrackingService service = start("tok1");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trip in progress | رحلة جارية", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_truck, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        LocationManager locations = app.getSystemService(LocationManager.class);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void stateSyncStoresLiveTripAtOnceAndEvery15Minutes() throws IOException {
        writeTrips("tok1 T1 false");
        TrackingService service = start("tok1");
        // Only the state sync carrying the app version has gone out: there is no fix yet, so there
        // is no push.
        assertEquals(List.of(STATE + " {\"appVersion\":\"test-1\"}"), requests);
        SharedPreferences sp = TrackingService.prefs(app);
        assertEquals("T1", sp.getString("tripId", null));
        assertFalse(sp.getBoolean("shouldSend", true));
        // shouldTrack false pauses sending but keeps the service running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The next sync is due 15 minutes after the first: none at 14 minutes, one at 15.
        minutesPass(14);
        assertEquals(1, count(STATE));
        minutesPass(1);
        assertEquals(2, count(STATE));
    }

    @Test
    public void stateSyncWithoutLiveTripOrWithUnknownTokenStopsTracking() throws IOException {
        // A dash trip id means no live trip; a file holding only tok2 makes tok1 unknown, which
        // DriverApi answers with 401. The lastError expected is the service's own text, not the
        // server's.
        String[][] cases = {{"tok1 - true", "No live trip"}, {"tok2 T1 true", "Phone registration is no longer valid"}};
        for (String[] c : cases) {
            writeTrips(c[0]);
            TrackingService service = start("tok1");
            assertTrue(shadowOf(service).isStoppedBySelf());
            SharedPreferences sp = TrackingService.prefs(app);
            for (String key : new String[] {"apiBase", "token", "tripId", "shouldSend"}) assertFalse(key, sp.contains(key));
            assertEquals(c[1], sp.getString("lastError", null));
            // start reassigns controller, so the destroy in tearDown covers only the last case.
            controller.destroy();
        }
    }

    @Test
    public void fixIsPushedEvery10MinutesUntilTrackingIsOff() throws Exception {
        start("tok1");
        simulateFix();
        JSONObject push = lastPush();
        assertEquals("T1", push.getString("tripId"));
        assertEquals(24.5, push.getDouble("latitude"), 0);
        assertEquals(46.25, push.getDouble("longitude"), 0);
        assertEquals(8.0, push.getDouble("accuracyM"), 0);
        assertEquals(12.5, push.getDouble("speedMps"), 0);
        assertEquals(90.0, push.getDouble("bearing"), 0);
        assertEquals("2023-11-14T22:13:20Z", push.getString("recordedAtUtc"));
        assertEquals("NATIVE", push.getString("source"));
        SharedPreferences sp = TrackingService.prefs(app);
        long sentAt = sp.getLong("lastSentAt", 0);
        // A successful push leaves lastError empty rather than absent.
        assertEquals("", sp.getString("lastError", null));
        assertEquals("Sharing location | مشاركة الموقع · " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(sentAt)),
            notificationText());

        // From here DriverApi answers tracking false; the push at 10 minutes goes out without a
        // new fix.
        writeTrips("tok1 T1 false");
        minutesPass(9);
        assertEquals(1, count(LOCATION));
        minutesPass(1);
        // The 15-minute state sync is still 5 minutes off, so the reply to this push is what turns
        // shouldSend off and the notification to paused.
        assertEquals(2, count(LOCATION));
        assertFalse(sp.getBoolean("shouldSend", true));
        assertEquals("Paused between stages | متوقف مؤقتاً بين المراحل", notificationText());
    }

    @Test
    public void errorReplyRetriesPushIn5MinutesAfterForcedStateSync() throws Exception {
        start("tok1");
        // The phone's live trip moves to T2 before the fix, so the push for T1 is refused with a
        // 400.
        writeTrips("tok1 T2 true");
        simulateFix();
        assertEquals("Not the phone's live trip", TrackingService.prefs(app).getString("lastError", null));

        // The error forces a state sync within a minute, which stores T2; the push is retried 5
        // minutes after the failure, now for T2.
        minutesPass(1);
        assertEquals(2, count(STATE));
        minutesPass(3);
        assertEquals(1, count(LOCATION));
        minutesPass(1);
        assertEquals(2, count(LOCATION));
        assertEquals("T2", lastPush().getString("tripId"));
    }

    @Test
    public void unreachableServerStoresNetworkErrorWithoutStateSync() throws IOException {
        start("tok1");
        int port = server.getAddress().getPort();
        server.stop(0);
        simulateFix();
        // A refused connection is stored as a network error.
        assertTrue(TrackingService.prefs(app).getString("lastError", "").startsWith("Network: "));

        server = serve(port);
        minutesPass(4);
        // Four minutes pass with no second state sync: unlike an error reply, a network failure
        // forces none.
        assertEquals(1, count(STATE));
    }
}
