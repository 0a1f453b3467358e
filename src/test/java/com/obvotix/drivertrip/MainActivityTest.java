/*
 * Robolectric tests of MainActivity's three outcomes. A launch with config and fine location
 * granted stores the config and starts TrackingService. A launch without the permission asks for
 * it and starts the service only after the result. A stop launch clears the config and stops the
 * service.
 */
package com.obvotix.drivertrip;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: MainActivity configures and starts TrackingService, or stops it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setClass aims the given extras at MainActivity; setup runs it through create, start and
     * resume, so onCreate has acted before this returns.
     */
    private Activity launch(Intent extras) {
        return Robolectric.buildActivity(MainActivity.class, extras.setClass(app, MainActivity.class)).setup().get();
    }

    private Intent config() {
        // Leaves out shouldSend and appVersion, so the stored shouldSend below must come from the
        // activity's default of true.
        return new Intent().putExtra("apiBase", "http://127.0.0.1:8080/").putExtra("token", "tok1").putExtra("tripId", "T1");
    }

    @Test
    public void launchWithPermissionStoresConfigAndStartsTracking() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        launch(config());
        SharedPreferences sp = TrackingService.prefs(app);
        assertEquals("http://127.0.0.1:8080/", sp.getString("apiBase", null));
        assertEquals("tok1", sp.getString("token", null));
        assertEquals("T1", sp.getString("tripId", null));
        assertTrue(sp.getBoolean("shouldSend", false));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchWithoutPermissionRequestsItAndStartsOnceGranted() {
        // No permission is granted here, so the activity asks for it and starts nothing yet.
        Activity activity = launch(config());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(ACCESS_FINE_LOCATION));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // A zeroed grantResults array reads as all granted, but the activity only rechecks the
        // permission granted just above.
        activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopClearsConfigAndStopsTracking() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        launch(config());
        // Forgets the start from the first launch, so the asserts below see only what the stop
        // launch did.
        shadowOf(app).clearStartedServices();
        launch(new Intent().putExtra("stop", true));
        assertFalse(TrackingService.prefs(app).contains("token"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
