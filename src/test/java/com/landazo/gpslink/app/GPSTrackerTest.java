/*
 * Runs GPSTracker under Robolectric against a TrackerServer started fresh for each test on a free
 * loopback port, with the serverUrl preference pointing at it. Each test taps the start button in
 * MainActivity, takes the service intent Robolectric recorded and drives the service through a
 * ServiceController. It then polls until registration has saved a party id. The tests check the
 * saved ids, the copied link and the buttons, that a simulated fix arrives as the source's
 * position, and that the close intent removes the listener and stops the service.
 */
package com.landazo.gpslink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import tracker.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private TrackerServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back.
        server = new TrackerServer(0);
        // The stub server creates a party only when a pname arrives, and startNewParty's wait for
        // lastPid depends on that party being created.
        prefs.edit().putString("serverUrl", "http://127.0.0.1:" + server.getPort() + "/")
                .putString("lastPartyName", "Ann").commit();
        // Without these grants, requestLocationUpdates would throw SecurityException and no fix
        // would be delivered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
        // The static flag would otherwise leak into the next test in the same JVM.
        GPSTracker.isRunning = false;
    }

    /**
     * Polls for up to 400 × 25 ms, about 10 s. Each round idles the main looper so that tasks
     * posted from the executor, such as Register's save, actually run. If the condition is still
     * false at the end, the assert fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private ServiceController<GPSTracker> startNewParty() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btStartNewAndShare).performClick();
        // Robolectric only records startService, so the recorded intent is fed to a controller;
        // create and startCommand run onCreate and onStartCommand.
        ServiceController<GPSTracker> controller =
                Robolectric.buildService(GPSTracker.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(GPSTracker.isRunning);
        // lastPid appears only after Register's main-thread task has run, so registration is
        // complete when this returns.
        waitFor(() -> !prefs.getString("lastPid", "").isEmpty());
        return controller;
    }

    @Test
    public void newPartyIsCreatedSavedAndCopied() throws Exception {
        startNewParty();
        String pid = prefs.getString("lastPid", "");
        String pidT = prefs.getString("lastPidT", "");
        assertFalse(prefs.getString("lastSidT", "").isEmpty());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://tracker.example/party.html#pid=" + pid + "&pidt=" + pidT + "&lang=en",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnReconnectLastParty).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btStop).getVisibility());
    }

    @Test
    public void locationsReachTheServerAsTheSourcesPosition() throws Exception {
        startNewParty();
        String sid = prefs.getString("lastSid", "");

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(59.5);
        location.setLongitude(24.75);
        // The fix reaches the service's onLocationChanged, which queues a send carrying lat=59.5
        // and lon=24.75; the server joins them as "59.5,24.75".
        shadowOf(locationManager).simulateLocation(location);
        waitFor(() -> "59.5,24.75".equals(server.getPosition(sid)));
    }

    @Test
    public void stopRemovesUpdatesAndStopsTheService() throws Exception {
        ServiceController<GPSTracker> controller = startNewParty();
        // Exactly one listener, the running service.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

        activity.findViewById(R.id.btStop).performClick();
        // The Stop button's close intent is delivered to the same service instance, with startId
        // 2.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());
        assertFalse(GPSTracker.isRunning);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // LocalBroadcastManager delivers through the main looper, so the UI changes only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btStop).getVisibility());
    }
}
