/*
 * Acts once per launch on its extras: stop clears the saved config and stops TrackingService;
 * otherwise any config sent with a token is saved, and the service is started in the foreground
 * once location permission is held.
 */
package com.obvotix.drivertrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

// The start, and the screen that the trip notification opens. The extras apiBase, token, tripId,
// shouldSend and appVersion configure tracking; the extra stop ends it.
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Stop wins over any other extras and returns early, so the config is cleared before the
        // service stops and nothing here starts it again.
        if (intent.getBooleanExtra("stop", false)) {
            TrackingService.clearConfig(this);
            stopService(new Intent(this, TrackingService.class));
            return;
        }
        // Without a token the config saved earlier stays; a missing shouldSend is stored as true.
        if (intent.hasExtra("token")) {
            TrackingService.saveConfig(this, intent.getStringExtra("apiBase"), intent.getStringExtra("token"),
                intent.getStringExtra("tripId"), intent.getBooleanExtra("shouldSend", true),
                intent.getStringExtra("appVersion"));
        }
        if (TrackingService.hasLocationPermission(this)) {
            startTracking();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
            requestPermissions(new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant results are ignored and the permission is checked again; if
        // it is still denied, nothing starts until the next launch.
        if (TrackingService.hasLocationPermission(this)) startTracking();
    }

    private void startTracking() {
        ContextCompat.startForegroundService(this, new Intent(this, TrackingService.class));
    }
}
