/*
 * Runs a foreground Android service that, once shared preferences hold an API base, token and trip
 * id, keeps a fused location subscription and a one-minute timer on its own background thread.
 * Both the timer and each location callback call doDueWork, which checks elapsed times to decide
 * whether a state sync, a location push, or both are due. A state sync may update the trip id and
 * send flag, or stop everything when the server reports no live trip or answers 401. The fields
 * lastFix, lastSendAttempt and lastStateSync are shared by these paths, and the static running
 * flag gates the timer, the due checks and notification updates. saveConfig must run before the
 * service starts, or onStartCommand stops it at once.
 */
package com.obvotix.drivertrip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

// Native trip-tracking foreground service.
//
// Trip state: a "state sync" call to driver_app_state.php runs every
// STATE_EVERY_MS; while sending is enabled, the latest location fix is
// sent to driver_app_location.php every SEND_EVERY_MS.
// Fixes are taken whenever the OS gives one.

public class TrackingService extends Service {
    /**
     * Preference file shared by the static config helpers and the service; it also holds lastError
     * and lastSentAt for callers to read.
     */
    static final String PREFS = "mls_native_tracker";
    static final String CHANNEL_ID = "trip_tracking";
    /**
     * The same id is used by startForeground and updateNotification, so each update replaces the
     * foreground notification instead of adding a second one.
     */
    static final int NOTIFICATION_ID = 4711;
    /**
     * Due checks compare elapsed milliseconds, so work can run up to one tick late; a state sync
     * due 900000 ms after the last one runs on the first tick or fix at or after that point.
     */
    static final long TICK_MS = 60000L;            // timer resolution (not request cadence)
    static final long STATE_EVERY_MS = 900000L;       // state sync every 15 min
    static final long SEND_EVERY_MS = 600000L;        // location push every 10 min
    static final long RETRY_AFTER_MS = 300000L;       // back off 5 min after a failed push
    /**
     * Desired interval for the fused request; FIX_MIN_MS below is the fastest rate at which fixes
     * are delivered.
     */
    static final long FIX_EVERY_MS = 300000L;
    static final long FIX_MIN_MS = 120000L;

    /**
     * Static, so it is shared by every instance in the process; it keeps repeated start commands
     * from opening a second update stream and timer.
     */
    static volatile boolean running = false;

    private HandlerThread thread;
    private Handler handler;
    private FusedLocationProviderClient fused;
    private LocationCallback callback;
    /**
     * Written from the location callback and the last-location listener, and read by doDueWork and
     * sendLocation.
     */
    private volatile Location lastFix;
    /**
     * Wall-clock milliseconds; zero makes the first comparison due at once, since now minus zero
     * exceeds every interval.
     */
    private long lastSendAttempt = 0;
    private long lastStateSync = 0;
    private PowerManager.WakeLock wakeLock;

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * A null appVersion is stored as "Android"; the in-memory preferences change at once, so a
     * service started right after this call sees the new values.
     */
    static void saveConfig(Context context, String apiBase, String token, String tripId, boolean shouldSend, String appVersion) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("apiBase", apiBase)
            .putString("token", token)
            .putString("tripId", tripId)
            .putBoolean("shouldSend", shouldSend)
            .putString("appVersion", appVersion == null ? "Android" : appVersion)
            .apply();
    }

    /**
     * Keeps appVersion, lastError and lastSentAt, so the reason written by stopAll stays readable;
     * with the token gone, any later onStartCommand stops at once.
     */
    static void clearConfig(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("apiBase").remove("token").remove("tripId").remove("shouldSend")
            .apply();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        // All location callbacks, ticks and HTTP calls run on this one looper, so they never block
        // the main thread and never run at the same time.
        thread = new HandlerThread("mls-tracker");
        thread.start();
        handler = new Handler(thread.getLooper());
        fused = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = prefs(this);
        String token = sp.getString("token", "");
        String apiBase = sp.getString("apiBase", "");
        // Not configured or no permission: never foreground, never restart (START_NOT_STICKY).
        if (token.isEmpty() || apiBase.isEmpty() || !hasLocationPermission(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Must call startForeground promptly for START_STICKY restarts.
        int fgType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fgType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(null), fgType);
        } catch (Exception e) {
            // The failure reason is kept in preferences because the service stops right after and
            // has no other way to report it.
            sp.edit().putString("lastError", "startForeground: " + e.getMessage()).apply();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!running) {
            running = true;
            startLocationUpdates();
            // Zeroing lastStateSync makes the first tick run a state sync at once; running is set
            // before posting because tick returns immediately while it is false.
            lastStateSync = 0;
            handler.post(tick);
        }
        // START_STICKY: Android restarts a killed service (idempotent via the
        // `running` flag).
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so any tick or location callback still queued returns without doing work.
        running = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        try {
            if (fused != null && callback != null) fused.removeLocationUpdates(callback);
        } catch (Exception ignored) {}
        // quitSafely lets messages already due finish before the looper ends.
        if (thread != null) thread.quitSafely();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    /**
     * Either permission is enough; a coarse-only grant still lets tracking start.
     */
    static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        // Asks for high-accuracy fixes about every 5 minutes but never faster than every 2,
        // without waiting for an accurate first fix.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, FIX_EVERY_MS)
            .setMinUpdateIntervalMillis(FIX_MIN_MS)
            .setWaitForAccurateLocation(false)
            .build();
        callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location latest = result.getLastLocation();
                if (latest != null) lastFix = latest;
                // Each fix also runs the due checks, so work can happen between ticks when a fix
                // arrives.
                TrackingService.this.doDueWork();
            }
        };
        try {
            fused.requestLocationUpdates(request, callback, thread.getLooper());
            fused.getLastLocation().addOnSuccessListener(location -> {
                // Seeds lastFix with the cached position only if no fresh fix has arrived yet, so
                // a newer fix is never overwritten.
                if (location != null && lastFix == null) lastFix = location;
            });
        } catch (SecurityException e) {
            prefs(this).edit().putString("lastError", "Location permission missing").apply();
            stopSelf();
        }
    }

    private void acquireWakeLock() {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MLSDriverTrip:tracking");
                // Not reference-counted: repeated acquires do not stack, and one release frees the
                // lock.
                wakeLock.setReferenceCounted(false);
            }
            // The 60000 ms timeout lets the lock expire on its own even if the work is still
            // running.
            wakeLock.acquire(60000);
        } catch (Exception ignored) {}
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            doDueWork();
            // Reschedules only while running, so a stopAll inside doDueWork ends the loop.
            if (running) handler.postDelayed(this, TICK_MS);
        }
    };

    private void doDueWork() {
        if (!running) return;
        long now = System.currentTimeMillis();
        boolean stateDue = (now - lastStateSync) >= STATE_EVERY_MS;
        // A missing shouldSend key counts as true; a push also needs a fix, e.g. with
        // lastSendAttempt 0 and a fix present it is due on the first check.
        boolean sendDue = prefs(this).getBoolean("shouldSend", true)
            && lastFix != null && (now - lastSendAttempt) >= SEND_EVERY_MS;
        // When nothing is due, no wake lock is taken.
        if (!stateDue && !sendDue) return;

        acquireWakeLock();
        try {
            if (stateDue) syncState();
            // Both checks are repeated because syncState may just have called stopAll or set
            // shouldSend to false.
            if (running && sendDue && prefs(this).getBoolean("shouldSend", true)) sendLocation();
        } catch (Exception e) {
            prefs(this).edit().putString("lastError", String.valueOf(e.getMessage())).apply();
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    private void syncState() {
        // Stamped before the request, so a failed sync still waits the full 15 minutes unless
        // sendLocation resets it to 0.
        lastStateSync = System.currentTimeMillis();
        SharedPreferences sp = prefs(this);
        JSONObject payload = new JSONObject();
        try { payload.put("appVersion", sp.getString("appVersion", "Android")); } catch (Exception ignored) {}
        Response response = post("driver_app_state.php", payload);
        if (response.status == 401) {
            stopAll("Phone registration is no longer valid");
            return;
        }
        // On a non-2xx status or an unparsable body the stored state is kept and the next sync
        // comes at the normal interval.
        if (response.json == null || response.status < 200 || response.status >= 300) return;

        JSONObject data = response.json.optJSONObject("data");
        // Accepts the state either wrapped in a "data" object or at the top level of the response.
        JSONObject state = data == null ? response.json : data;
        JSONObject trip = state.optJSONObject("currentTrip");
        if (trip == null) {
            stopAll("No live trip");
            return;
        }
        // A missing tripId keeps the stored one; a missing shouldTrack becomes false, which pauses
        // pushes until a later sync turns them back on.
        sp.edit()
            .putString("tripId", trip.optString("tripId", sp.getString("tripId", "")))
            .putBoolean("shouldSend", trip.optBoolean("shouldTrack", false))
            .apply();
        updateNotification();
    }

    private void sendLocation() {
        // Stamped first, so even a failed or skipped attempt delays the next one.
        lastSendAttempt = System.currentTimeMillis();
        SharedPreferences sp = prefs(this);
        // Copied once because the callback may replace lastFix while the payload is being built.
        Location fix = lastFix;
        if (fix == null) return;

        JSONObject payload = new JSONObject();
        try {
            payload.put("tripId", sp.getString("tripId", ""));
            payload.put("latitude", fix.getLatitude());
            payload.put("longitude", fix.getLongitude());
            // Missing accuracy, speed or bearing are sent as 0.0.
            payload.put("accuracyM", fix.hasAccuracy() ? fix.getAccuracy() : 0.0);
            payload.put("speedMps", fix.hasSpeed() ? fix.getSpeed() : 0.0);
            payload.put("bearing", fix.hasBearing() ? fix.getBearing() : 0.0);
            // The time the fix was taken, not the send time, formatted as UTC.
            payload.put("recordedAtUtc", isoUtc(fix.getTime()));
            payload.put("source", "NATIVE");
        } catch (Exception ignored) {}

        Response response = post("driver_app_location.php", payload);
        if (response.status == 401) {
            stopAll("Phone registration is no longer valid");
            return;
        }
        if (response.status >= 200 && response.status < 300 && response.json != null
                && response.json.optBoolean("ok", true)) {
            JSONObject data = response.json.optJSONObject("data");
            // Only an explicit "tracking": false in the data pauses pushes; an absent field leaves
            // shouldSend unchanged.
            if (data != null && data.has("tracking") && !data.optBoolean("tracking", true)) {
                sp.edit().putBoolean("shouldSend", false).apply();
            }
            // Success clears lastError, and lastSentAt feeds the time shown in the notification.
            sp.edit().putLong("lastSentAt", System.currentTimeMillis()).putString("lastError", "").apply();
            updateNotification();
        } else {
            String error = response.json != null ? response.json.optString("error", "HTTP " + response.status) : ("HTTP " + response.status);
            // A network failure keeps the "Network: ..." text that post stored.
            if (response.status != 0) sp.edit().putString("lastError", error).apply();
            // Moves the due time forward to 5 minutes from now: at now 1000000 this stores 700000,
            // so the next push is due at 1300000, when 600000 ms have passed.
            lastSendAttempt = System.currentTimeMillis() - SEND_EVERY_MS + RETRY_AFTER_MS;
            // Force a state sync unless it was a network failure or rate limit.
            if (response.status != 0 && response.status != 429) lastStateSync = 0;
        }
    }

    /**
     * Records the reason, clears the config, and clears running so ticks and notification updates
     * stop; a later sticky restart then finds no token and stops.
     */
    private void stopAll(String reason) {
        prefs(this).edit().putString("lastError", reason).apply();
        clearConfig(this);
        running = false;
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    static class Response {
        /**
         * Stays 0 when no HTTP status was obtained; callers treat 0 as a network failure.
         */
        int status = 0;
        JSONObject json = null;
    }

    private Response post(String path, JSONObject payload) {
        Response response = new Response();
        SharedPreferences sp = prefs(this);
        HttpURLConnection conn = null;
        try {
            // The path is appended directly, so apiBase must end where the file name begins, e.g.
            // with a slash.
            URL url = new URL(sp.getString("apiBase", "") + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            String token = sp.getString("token", "");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            // The same token goes in both the Authorization and X-Driver-Token headers.
            conn.setRequestProperty("X-Driver-Token", token);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            response.status = conn.getResponseCode();
            // For 4xx and 5xx responses the body comes from the error stream, so server error JSON
            // can still be parsed.
            InputStream stream = response.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream != null) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                // A body that is not a JSON object leaves json null while keeping the status.
                try { response.json = new JSONObject(sb.toString()); } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Any exception, even one after the status code was read, resets the status to 0.
            response.status = 0;
            sp.edit().putString("lastError", "Network: " + e.getMessage()).apply();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return response;
    }

    private static String isoUtc(long time) {
        // Locale.US keeps ASCII digits; the literal Z holds because the zone is set to UTC, e.g. 0
        // formats as 1970-01-01T00:00:00Z.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(time));
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Trip tracking | تتبع الرحلة",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shown while a live trip is being tracked");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(channel);
        }
    }

    /**
     * Content is read from preferences at build time, so each call reflects the current send state
     * and last send time.
     */
    private Notification buildNotification(String text) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT reuses the single request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open, piFlags);

        SharedPreferences sp = prefs(this);
        boolean sending = sp.getBoolean("shouldSend", true);
        // The paused text appears whenever shouldSend is false, and no time is shown then.
        String line = sending ? "Sharing location | مشاركة الموقع" : "Paused between stages | متوقف مؤقتاً بين المراحل";
        long lastSent = sp.getLong("lastSentAt", 0);
        if (sending && lastSent > 0) {
            // The time is formatted in the device's default zone, e.g. "Sharing location | مشاركة
            // الموقع · 3:05 PM".
            line += " · " + new SimpleDateFormat("h:mm a", Locale.US).format(new Date(lastSent));
        }

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Trip in progress | رحلة جارية")
            .setContentText(line)
            .setSmallIcon(R.drawable.ic_stat_truck)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    private void updateNotification() {
        // Skipped after stopAll so the removed notification is not posted again.
        if (!running) return;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification(null));
    }
}
