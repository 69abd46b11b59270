/*
 * Runs as a started Android service that reports the phone's GPS fixes to a tracking server over
 * HTTP. On start it reads source and party ids and their tokens from the intent extras. It queues
 * a registration request with no position, then listens to the GPS provider and queues one request
 * per fix on the same single-thread executor. Because of that executor, registration's network
 * call runs before any fix that arrives after it, and those sends carry the ids the server
 * answered. The registration answer is handed back to the main thread, which saves it, may copy
 * the party link and broadcasts an update for the UI. A close intent removes the listener, clears
 * the static running flag, broadcasts and stops the service.
 */
package com.landazo.gpslink.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GPSTracker extends Service implements LocationListener {

    public static final String CLOSE_ACTION = "com.landazo.gpslink.app.CLOSE_ACTION";
    private static final String TAG = "GPSTracker";

    /**
     * Set to true on every normal start, before registration has finished, and set back to false
     * only in Stop; being static, it outlives the service instance, so tests reset it themselves.
     */
    public static boolean isRunning = false;

    /**
     * Written by onStartCommand on the main thread and by Register on the executor thread, and
     * read by Send on the executor thread; null means the parameter is left out of the request.
     */
    private String sid;
    private String sidT;
    private String pid;
    private String pidT;
    private String pname;

    private LocationManager locationManager;
    /**
     * One worker thread, so registration and position sends run one at a time in the order they
     * were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Intent createCloseIntent(Context context) {
        Intent intent = new Intent(context, GPSTracker.class);
        intent.setAction(CLOSE_ACTION);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The close action is checked first, so a stop request never overwrites the saved ids with
        // the missing extras of the close intent.
        if (CLOSE_ACTION.equals(intent.getAction())) {
            Stop();
            return START_NOT_STICKY;
        }

        sid = intent.getStringExtra("GPSTracker.SID_EXTRA");
        sidT = intent.getStringExtra("GPSTracker.SID_T_EXTRA");
        pid = intent.getStringExtra("GPSTracker.PID_EXTRA");
        pidT = intent.getStringExtra("GPSTracker.PID_T_EXTRA");
        pname = intent.getStringExtra("GPSTracker.PNAME_EXTRA");
        isRunning = true;

        // Network calls may not run on Android's main thread, so registration goes to the
        // executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Register();
            }
        });

        try {
            // A minimum time and distance of 0 asks for every fix. Without location permission
            // this throws, and the service then keeps running but receives no fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission", e);
        }
        return START_NOT_STICKY;
    }

    private void Register() {
        // Read before Send's answer overwrites pid: a start that had no party id counts as a new
        // party.
        final boolean isNewParty = pid == null;
        JSONObject answer;
        try {
            answer = Send(null);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Registration with the tracking server failed", e);
            return;
        }
        // optString with a null fallback turns a key missing from the answer into null, which Send
        // then leaves out of later requests.
        sid = answer.optString("sid", null);
        sidT = answer.optString("t", null);
        pid = answer.optString("pid", null);
        pidT = answer.optString("pidt", null);
        // Frozen copies for the main-thread task, so it saves exactly what this answer gave.
        final String savedSid = sid, savedSidT = sidT, savedPid = pid, savedPidT = pidT;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                SourceLinkActivity.SaveLastSidAndPid(GPSTracker.this, savedSid, savedSidT, savedPid, savedPidT);
                // The link is copied only when this start had no party and the server made one.
                if (isNewParty && savedPid != null)
                    MainActivity.CopyLastPartyUrlToClipboard(GPSTracker.this);
                SendUpdate();
            }
        });
    }

    private JSONObject Send(Location location) throws IOException, JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String server = prefs.getString("serverUrl", getString(R.string.pref_default_server_url));
        Uri.Builder builder = Uri.parse(server).buildUpon().appendEncodedPath("api/update");
        AppendParameter(builder, "sid", sid);
        AppendParameter(builder, "t", sidT);
        AppendParameter(builder, "pid", pid);
        AppendParameter(builder, "pidt", pidT);
        AppendParameter(builder, "pname", pname);
        if (location != null) {
            builder.appendQueryParameter("lat", String.valueOf(location.getLatitude()));
            builder.appendQueryParameter("lon", String.valueOf(location.getLongitude()));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("The tracking server answered " + code);
            InputStream in = connection.getInputStream();
            // The "\A" delimiter matches only at the start of input, so a single next() returns
            // the whole body.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            connection.disconnect();
        }
    }

    private static void AppendParameter(Uri.Builder builder, String name, String value) {
        if (value != null)
            builder.appendQueryParameter(name, value);
    }

    @Override
    public void onLocationChanged(final Location location) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Send(location);
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "Sending the location failed", e);
                }
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void Stop() {
        // Removing the listener first stops new fixes from being queued; sends already queued
        // still run, because the executor's shutdown in onDestroy lets pending tasks finish.
        locationManager.removeUpdates(this);
        isRunning = false;
        SendUpdate();
        stopSelf();
    }

    private void SendUpdate() {
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MainActivity.UPDATE_ACTION));
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService intents.
        return null;
    }
}
