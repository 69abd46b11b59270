/*
 * Main screen that lets the user reconnect to a saved tracking session or party, start a new
 * party, share the last party link, or stop the location-sharing service. Each action first checks
 * location permissions. It then either opens a web page built from the URL templates in
 * SourceLinkActivity through an ACTION_VIEW intent, or starts GPSTracker directly with identifiers
 * read from default SharedPreferences. The keys lastSid, lastSidT, lastPid, lastPidT and
 * lastPartyName are the shared state, and SourceLinkActivity writes them. Button visibility is
 * recomputed from those keys and GPSTracker.isRunning on resume and whenever a local broadcast
 * with UPDATE_ACTION arrives.
 */
package com.landazo.gpslink.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Action of the local broadcast that makes this screen refresh its buttons. The receiver is
     * registered through LocalBroadcastManager, so only broadcasts sent through that manager in
     * this app reach it.
     */
    public static final String UPDATE_ACTION = "com.landazo.gpslink.app.UPDATE_ACTION";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views must be looked up here, before onResume runs UpdateButtonsVisibility, which
        // dereferences btnReconnectClient, btnReconnectParty, btnJoinLastAndShare and btnStop.
        btnReconnectClient = findViewById(R.id.btnReconnectClient);
        btnReconnectParty = findViewById(R.id.btnReconnectLastParty);
        btnNewParty = findViewById(R.id.btnNewParty);
        btnJoinLastAndShare = findViewById(R.id.btJoinLastAndShare);
        btnStartNewAndShare = findViewById(R.id.btStartNewAndShare);
        btnStop = findViewById(R.id.btStop);

        btnReconnectClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HasGpsPermisson also fires the permission request when it fails, so this click
                // is dropped and the user must tap again after granting.
                if (!HasGpsPermisson())
                    return;

                // Both the session id and its token must be saved. Each placeholder is filled with
                // a Uri-encoded value; for example, a saved sid of "a b" becomes "a%20b" in the
                // query.
                if (HasLastSid()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(v.getContext());
                    String url = SourceLinkActivity.ActivateUrlTemplate;
                    url = url.replace("{sid}", Uri.encode(prefs.getString("lastSid", "")))
                         .replace("{t}", Uri.encode(prefs.getString("lastSidT", "")));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no installed app can handle the link, a toast is shown instead of
                    // starting the activity.
                    StartActivitySafe(intent);
                } else {
                    ShowMessage(getString(R.string.lastPartyConnectionInfoIsNotFound));
                }
            }
        });

        btnReconnectParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HasGpsPermisson())
                    return;

                // The link is built by the same helper the clipboard copy uses, so the opened link
                // and the shared link match.
                if (HasLastPid()) {
                    String url = GetLastPartyUrl(MainActivity.this);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    StartActivitySafe(intent);
                } else {
                    ShowMessage(getString(R.string.lastPartyConnectionInfoIsNotFound));
                }
            }
        });

        btnJoinLastAndShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HasGpsPermisson())
                    return;

                if (HasLastPid()) {
                    // CopyLastPartyUrlToClipboard runs right after StartParty returns, whether
                    // StartParty started the service or only opened the name dialog.
                    StartParty(false);
                    CopyLastPartyUrlToClipboard();
                } else {
                    ShowMessage(getString(R.string.lastPartyConnectionInfoIsNotFound));
                }
            }
        });

        btnStartNewAndShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HasGpsPermisson())
                    return;

                // A new party starts without any saved ids. Unlike the join button, nothing is
                // copied to the clipboard.
                StartParty(true);
            }
        });

        btnNewParty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!HasGpsPermisson())
                    return;

                // Only {lang} is replaced; this template has no id placeholders.
                String url = SourceLinkActivity.StartPartyUrl;
                url = url.replace("{lang}", Uri.encode(getString(R.string.urllang)));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                StartActivitySafe(intent);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent from GPSTracker.createCloseIntent is delivered through startService.
                // The button is hidden at once, and later refreshes show it again only while
                // GPSTracker.isRunning is true.
                Intent intent = GPSTracker.createCloseIntent(v.getContext());
                startService(intent);
                v.setVisibility(View.GONE);
            }
        });

        // Registered once per activity instance here and unregistered in onDestroy, so the two
        // calls stay paired when the activity is recreated.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UPDATE_ACTION);
        bManager.registerReceiver(bReceiver, intentFilter);
    }

    /**
     * Fills the pid, pidt and lang placeholders from preferences and resources. A missing key
     * becomes an empty string, so callers check HasLastPid first to avoid a link with empty ids.
     */
    private static String GetLastPartyUrl(Context context) {
        String url = SourceLinkActivity.ActivateUrlTemplateParty;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        url = url.replace("{pid}", Uri.encode(prefs.getString("lastPid", "")))
             .replace("{pidt}", Uri.encode(prefs.getString("lastPidT", "")))
             .replace("{lang}", Uri.encode(context.getString(R.string.urllang)));
        return url;
    }

    private void CopyLastPartyUrlToClipboard() {
        CopyLastPartyUrlToClipboard(this);
    }

    /**
     * Static so it works with any Context. On API 11 and above it places a labelled ClipData on
     * android.content.ClipboardManager; below that it uses the older text clipboard. Either way it
     * ends with the combined started-and-copied toast.
     */
    public static void CopyLastPartyUrlToClipboard(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(context.getString(R.string.gps_link_party_url), GetLastPartyUrl(context));
            clipboard.setPrimaryClip(clip);
        } else {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(GetLastPartyUrl(context));
        }
        ShowMessage(context, context.getString(R.string.gps_service_is_started_and_url_copied));
    }

    /**
     * Starts GPSTracker. Saved ids are passed only when joining the last party (isNew false), and
     * a pair is passed only when both id and token are non-empty. If no party name is saved, the
     * name dialog opens instead; OK stores the name and calls this method again, and that second
     * call proceeds. Cancel only triggers the dialog's own toast.
     */
    private void StartParty(final boolean isNew) {
        if (!HasGpsPermisson())
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final String partyName =  prefs.getString("lastPartyName", "");
        if (partyName.equals("")) {
            SourceLinkActivity.GetNameForParty(this,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            StartParty(isNew);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return;
        }

        Intent serviceIntent = new Intent(this, GPSTracker.class);
        if (!isNew) {
            String sid = prefs.getString("lastSid", "");
            String sidt = prefs.getString("lastSidT", "");
            String pid = prefs.getString("lastPid", "");
            String pidt = prefs.getString("lastPidT", "");
            // A half-saved pair, such as a sid without its token, is left out entirely.
            if (!sid.equals("") && !sidt.equals("") ) {
                serviceIntent.putExtra("GPSTracker.SID_EXTRA", sid);
                serviceIntent.putExtra("GPSTracker.SID_T_EXTRA", sidt);
            }
            if (!pid.equals("") && !pidt.equals("")) {
                serviceIntent.putExtra("GPSTracker.PID_EXTRA", pid);
                serviceIntent.putExtra("GPSTracker.PID_T_EXTRA", pidt);
            }
        }
        if (!partyName.equals("")) {
            serviceIntent.putExtra("GPSTracker.PNAME_EXTRA", partyName);
        }
        startService(serviceIntent);
    }

    /**
     * Request code that links requestPermissions to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION = 100;
    /**
     * Returns true only if both fine and coarse location are granted. Otherwise it requests both
     * and returns false, and the caller stops. The answer arrives later in
     * onRequestPermissionsResult.
     */
    private Boolean HasGpsPermisson() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION:
                // Results follow the request order, coarse then fine, and both must be granted.
                // Only a toast is shown; the action that triggered the request is not resumed.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ShowMessage(getString(R.string.gpsPermissonOk));
                } else {
                    ShowMessage(getString(R.string.gpsPermissonFail));
                }
                return;
        }
    }


    /**
     * queryIntentActivities with flags 0 lists the activities able to handle the intent. An empty
     * list means startActivity would throw ActivityNotFoundException, so a toast is shown instead.
     */
    private void StartActivitySafe(Intent intent) {
        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        boolean isIntentSafe = activities.size() > 0;
        if( isIntentSafe ){
            startActivity(intent);
        } else {
            ShowMessage(getString(R.string.no_application_to_handle_intent));
        }
    }

    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only UPDATE_ACTION, but the action is still checked before
            // refreshing.
            if (intent.getAction().equals(UPDATE_ACTION)) {
                UpdateButtonsVisibility();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up changes made while the screen was hidden, such as
        // SourceLinkActivity saving new ids.
        UpdateButtonsVisibility();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bReceiver);
        super.onDestroy();
    }

    /**
     * Shows each button only when its data exists. Reconnect-client needs a complete sid pair, the
     * two party buttons need a complete pid pair, and stop needs the tracker running. The two
     * new-party buttons are not touched here.
     */
    private void UpdateButtonsVisibility() {
        if (HasLastSid()) {
            btnReconnectClient.setVisibility(View.VISIBLE);
        } else {
            btnReconnectClient.setVisibility(View.GONE);
        }
        if (HasLastPid()) {
            btnReconnectParty.setVisibility(View.VISIBLE);
            btnJoinLastAndShare.setVisibility(View.VISIBLE);
        } else {
            btnReconnectParty.setVisibility(View.GONE);
            btnJoinLastAndShare.setVisibility(View.GONE);
        }
        if (GPSTracker.isRunning) {
            btnStop.setVisibility(View.VISIBLE);
        } else {
            btnStop.setVisibility(View.GONE);
        }
    }

    /**
     * True only if both lastSid and lastSidT are non-empty; a missing key counts as empty.
     */
    public boolean HasLastSid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return !prefs.getString("lastSid","").equals("")
                && !prefs.getString("lastSidT","").equals("");
    }

    public boolean HasLastPid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return !prefs.getString("lastPid","").equals("")
                && !prefs.getString("lastPidT","").equals("");
    }

    private void ShowMessage(String msg) {
        ShowMessage(this, msg);
    }

    /**
     * Static so the static clipboard helper can show toasts from any Context.
     */
    private static void ShowMessage(Context context, String msg) {
        Toast.makeText(context, msg ,
                Toast.LENGTH_LONG).show();
    }




    Button btnDonate;
    Button btnReconnectClient;
    Button btnReconnectParty;
    Button btnNewParty;
    Button btnJoinLastAndShare;
    Button btnStartNewAndShare;
    Button btnStop;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens SettingsActivity; any other menu item falls through to the superclass.
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
