/*
 * Checks SourceLinkActivity under Robolectric, opened from VIEW links to source.html. Every test
 * starts with location permission granted and the GPS provider on, and changes only what it
 * checks. The tests cover: a sid/t link that starts GPSTracker and saves the token; a link without
 * a complete id pair that closes; GPS being off, which leads to the location settings; and a
 * pid/pidt link that asks for a name first, then either joins or closes when cancelled.
 */
package com.landazo.gpslink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SourceLinkActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setGps(true);
    }

    /**
     * Sets whether the shadow LocationManager reports the GPS provider as enabled.
     */
    private void setGps(boolean enabled) {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    private void saveName(String name) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastPartyName", name).commit();
    }

    /**
     * setup runs the activity through resume, so its handling of the link has finished when this
     * returns.
     */
    private static SourceLinkActivity open(String url) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return Robolectric.buildActivity(SourceLinkActivity.class, link).setup().get();
    }

    @Test
    public void sourceLinkStartsTrackerAndSavesIds() {
        saveName("Ann");
        SourceLinkActivity activity = open("https://tracker.example/source.html?sid=s1&t=t1");

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), service.getComponent().getClassName());
        assertEquals("s1", service.getStringExtra("GPSTracker.SID_EXTRA"));
        assertEquals("t1", service.getStringExtra("GPSTracker.SID_T_EXTRA"));
        // Only the token is checked here, but it shows the link's ids are saved before the
        // activity finishes.
        assertEquals("t1", PreferenceManager.getDefaultSharedPreferences(app).getString("lastSidT", ""));
        assertEquals(activity.getString(R.string.gps_link_service_started), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkWithoutIdPairsCloses() {
        // sid comes without t and pidt without pid, so neither pair is complete; the activity
        // closes with a toast and starts no service.
        SourceLinkActivity activity = open("https://tracker.example/source.html?sid=s1&pidt=pt1");
        assertEquals(activity.getString(R.string.closing_activity_no_url_params), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gpsOffAsksForSettingsAndStartsOnReturn() {
        saveName("Ann");
        setGps(false);
        SourceLinkActivity activity = open("https://tracker.example/source.html?sid=s1&t=t1");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // With GPS off, a dialog is shown and the tracker is not started yet.
        assertNull(shadowOf(app).getNextStartedService());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted, so the settings intent is recorded only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        setGps(true);
        // Even a cancelled result starts the tracker, once GPS is on again when the activity
        // returns.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("s1", shadowOf(app).getNextStartedService().getStringExtra("GPSTracker.SID_EXTRA"));
    }

    @Test
    public void nameDialogSavesTheNameAndJoinsTheParty() {
        // Denied permissions make the activity ask for them after the name dialog, instead of
        // starting the service at once.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SourceLinkActivity activity = open("https://tracker.example/source.html?pid=p1&pidt=pt1");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The EditText is the first child of appcompat's custom-view container in the dialog.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        // OK stays disabled for empty text and for text that is only spaces, and is enabled once
        // the name has a visible character.
        assertFalse(ok.isEnabled());
        input.setText("  ");
        assertFalse(ok.isEnabled());
        input.setText("Ann");
        assertTrue(ok.isEnabled());

        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(app).getString("lastPartyName", ""));
        // The name is saved on OK, but the service waits for the permission result.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 0 is PackageManager.PERMISSION_GRANTED, so both permissions are granted and the tracker
        // starts with the party id and the typed name.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("p1", service.getStringExtra("GPSTracker.PID_EXTRA"));
        assertEquals("Ann", service.getStringExtra("GPSTracker.PNAME_EXTRA"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledNameDialogClosesWithoutJoining() {
        SourceLinkActivity activity = open("https://tracker.example/source.html?pid=p1&pidt=pt1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling shows a toast that a name is needed, finishes the activity and starts
        // nothing.
        assertEquals(activity.getString(R.string.name_is_required_to_join_party), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
