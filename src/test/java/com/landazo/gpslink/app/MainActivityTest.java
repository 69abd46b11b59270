/*
 * Checks MainActivity under Robolectric without any server, by inspecting the activities,
 * services, toasts and clipboard Robolectric records. The tests cover which buttons the saved ids
 * and update broadcasts show, the location permission request and its toasts, and the links the
 * reconnect and new-party buttons open. They also cover starting GPSTracker with every saved value
 * and the settings menu. Preferences are written before launch so the activity reads them while it
 * is created.
 */
package com.landazo.gpslink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // GPSTracker's static flag is set by one test and would leak into the next.
        GPSTracker.isRunning = false;
    }

    /**
     * Takes alternating keys and values, for example ("lastPid", "p1"). An odd count throws at
     * keysAndValues[i + 1]. commit writes synchronously, so an activity launched next sees the
     * values.
     */
    private void save(String... keysAndValues) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keysAndValues.length; i += 2)
            editor.putString(keysAndValues[i], keysAndValues[i + 1]);
        editor.commit();
    }

    /**
     * First checks that the manifest's launcher intent resolves to MainActivity, then builds the
     * activity with that intent. setup runs it through create, start and resume. Without the
     * grant, buttons that need location ask for permission first.
     */
    private MainActivity launch(boolean withPermission) {
        if (withPermission)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Registers a fake activity that handles https VIEW intents. Without it, nothing can open a
     * web link and MainActivity shows its no-application toast instead, as the reconnect test
     * shows.
     */
    private static void addBrowser() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void buttonsFollowSavedIdsAndUpdates() {
        // A pid is saved without its token, so only the source button shows. The party buttons
        // show later, once lastPidT is saved too, which means they need both values.
        save("lastSid", "s1", "lastSidT", "t1", "lastPid", "p1");
        MainActivity activity = launch(false);
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnReconnectClient));
        assertEquals(View.GONE, visibility(activity, R.id.btnReconnectLastParty));
        assertEquals(View.GONE, visibility(activity, R.id.btJoinLastAndShare));
        assertEquals(View.GONE, visibility(activity, R.id.btStop));

        // A second activity is created and then destroyed before the broadcast. Its Stop button
        // stays hidden, so a destroyed activity no longer reacts to updates.
        ActivityController<MainActivity> destroyed = Robolectric.buildActivity(MainActivity.class).setup().destroy();
        save("lastPidT", "pt1");
        GPSTracker.isRunning = true;
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MainActivity.UPDATE_ACTION));
        // Local broadcasts are delivered through the main looper, so nothing changes until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.btnReconnectLastParty));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btJoinLastAndShare));
        assertEquals(View.VISIBLE, visibility(activity, R.id.btStop));
        assertEquals(View.GONE, visibility(destroyed.get(), R.id.btStop));
    }

    @Test
    public void buttonAsksForLocationPermissionAndShowsTheAnswer() {
        MainActivity activity = launch(false);
        // Without permission, the new-party button asks for both location permissions. Robolectric
        // records that request as a started activity, and no party page is opened.
        activity.findViewById(R.id.btnNewParty).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestedPermissions.length);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());

        int granted = PackageManager.PERMISSION_GRANTED;
        // Both granted gives the success toast; in the second call one denial out of two gives the
        // failure toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, granted});
        assertEquals(activity.getString(R.string.gpsPermissonOk), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.gpsPermissonFail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconnectAsSourceOpensTheAppsOwnSourceLink() {
        // A space and an ampersand check encoding: "s 1" becomes "s%201" and "t&1" becomes "t%261"
        // in the query.
        save("lastSid", "s 1", "lastSidT", "t&1");
        MainActivity activity = launch(true);
        activity.findViewById(R.id.btnReconnectClient).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://tracker.example/source.html?sid=s%201&t=t%261", opened.getDataString());
        assertEquals(SourceLinkActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void reconnectLastPartyOpensThePartyPageOrSaysNothingCan() {
        save("lastPid", "p1", "lastPidT", "pt1");
        MainActivity activity = launch(true);
        activity.findViewById(R.id.btnReconnectLastParty).performClick();
        // With no browser registered, no activity starts and a toast says so.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.no_application_to_handle_intent), ShadowToast.getTextOfLatestToast());

        addBrowser();
        activity.findViewById(R.id.btnReconnectLastParty).performClick();
        // pid, pidt and lang are put after '#', in the fragment, not in the query.
        assertEquals("https://tracker.example/party.html#pid=p1&pidt=pt1&lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newPartyOpensThePartyPage() {
        addBrowser();
        MainActivity activity = launch(true);
        activity.findViewById(R.id.btnNewParty).performClick();
        // With permission already granted, the party page opens directly, with android_join=1 in
        // the fragment.
        assertEquals("https://tracker.example/party.html#android_join=1&lang=en",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void joinLastPartyStartsTrackerAndCopiesThePartyAddress() {
        save("lastSid", "s1", "lastSidT", "t1", "lastPid", "p1", "lastPidT", "pt1", "lastPartyName", "Ann");
        MainActivity activity = launch(true);
        activity.findViewById(R.id.btJoinLastAndShare).performClick();

        // Every saved value is passed as a GPSTracker extra under the key that onStartCommand
        // reads, and lastPartyName becomes the pname.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GPSTracker.class.getName(), service.getComponent().getClassName());
        assertEquals("s1", service.getStringExtra("GPSTracker.SID_EXTRA"));
        assertEquals("t1", service.getStringExtra("GPSTracker.SID_T_EXTRA"));
        assertEquals("p1", service.getStringExtra("GPSTracker.PID_EXTRA"));
        assertEquals("pt1", service.getStringExtra("GPSTracker.PID_T_EXTRA"));
        assertEquals("Ann", service.getStringExtra("GPSTracker.PNAME_EXTRA"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://tracker.example/party.html#pid=p1&pidt=pt1&lang=en",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.gps_service_is_started_and_url_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsMenuOpensTheServerAddressSetting() {
        MainActivity activity = launch(false);
        // RoboMenu lets the test inflate the options menu and select the settings item without a
        // real toolbar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        EditTextPreference server = (EditTextPreference) settingsActivity.findPreference("serverUrl");
        // With nothing saved, the server setting shows this default address.
        assertEquals("https://tracker.example/", server.getText());
    }
}
