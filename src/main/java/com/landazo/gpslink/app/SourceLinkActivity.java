/*
 * Handles an incoming view link carrying session and/or party ids, starts GPSTracker with them,
 * and closes. onCreate reads sid, t, pid and pidt from the link's query and stops unless at least
 * one id-and-token pair is present. It then makes sure GPS is on, a party name is stored and
 * location permission is granted. Each of these may detour through a dialog, the settings screen
 * or the permission prompt before StartGpsTracker runs. StartGpsTracker saves the ids under the
 * preference keys MainActivity reads, and the URL templates and name dialog here are also used by
 * MainActivity.
 */
package com.landazo.gpslink.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

public class SourceLinkActivity extends Activity {
    /**
     * Callers replace the {...} placeholders with Uri-encoded values. The session link carries sid
     * and t as query parameters, the same names onCreate reads back.
     */
    public static final String ActivateUrlTemplate = "https://tracker.example/source.html?sid={sid}&t={t}";
    public static final String ActivateUrlTemplateParty = "https://tracker.example/party.html#pid={pid}&pidt={pidt}&lang={lang}";
    public static final String StartPartyUrl = "https://tracker.example/party.html#android_join=1&lang={lang}";

    /**
     * Set only from an ACTION_VIEW intent; each field stays null if its parameter is absent.
     */
    private String sid;
    private String sidT;
    private String pid;
    private String pidT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_source_link);

        //Get the Intent that started this activity and extract the link parameters
        Intent intent = getIntent();

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            // getQueryParameter returns null for a missing parameter, and the check below relies
            // on that.
            sid = intent.getData().getQueryParameter("sid");
            sidT = intent.getData().getQueryParameter("t");
            pid = intent.getData().getQueryParameter("pid");
            pidT = intent.getData().getQueryParameter("pidt");
        }

        // Continues if either the sid pair or the pid pair is complete. On booleans, & evaluates
        // both sides, gives the same truth value as &&, and binds tighter than ||. For example, a
        // link with sid and t but no pid passes; a link with pid but no pidt and no sid fails, and
        // the activity finishes.
        if ((sid != null) & (sidT != null) || (pid != null) & (pidT != null) ) {
            //pass
        } else {
            ShowMessage(this, getString(R.string.closing_activity_no_url_params));
            finish();
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // With GPS off, the settings dialog takes over and onActivityResult resumes the flow.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            showSettingsAlert();
        } else {
            // With a stored name the tracker can start now. If permission is missing, the request
            // is made and onRequestPermissionsResult starts the tracker once it is granted.
            if (!getPName().equals("")) {
                if (!HasGpsPermisson())
                    return;
                StartGpsTracker();
            } else {
                // Without a name, the dialog stores one before the tracker starts; cancelling
                // closes this activity.
                GetNameForParty(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (HasGpsPermisson())
                                    StartGpsTracker();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
        }
    }


    private static final int MY_PERMISSIONS_REQUEST_READ_FINE_LOCATION = 100;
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
                // Unlike MainActivity, a grant here resumes the flow by starting the tracker.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    StartGpsTracker();
                } else {
                    ShowMessage(this, getString(R.string.gpsPermissonFail));
                }
                return;
        }
    }

    /**
     * Returns an empty string when no name has been stored.
     */
    private String getPName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("lastPartyName", "");
    }


    /**
     * sid and sidT are put in the intent even when null, as for a party-only link. Party extras
     * are added only with a complete pid pair and a stored name; with no name, the activity just
     * closes. After the service starts, the ids are saved and the activity finishes.
     */
    private void StartGpsTracker() {
        Intent serviceIntent = new Intent(this, GPSTracker.class);
        serviceIntent.putExtra("GPSTracker.SID_EXTRA", sid);
        serviceIntent.putExtra("GPSTracker.SID_T_EXTRA", sidT);
        if (pid != null && pidT != null) {
            String pname = getPName();
            if (pname.equals("")) {
                ShowMessage(this, getString(R.string.name_is_required_to_join_party));
                finish();
                return;
            } else {
                serviceIntent.putExtra("GPSTracker.PID_EXTRA", pid);
                serviceIntent.putExtra("GPSTracker.PID_T_EXTRA", pidT);
                serviceIntent.putExtra("GPSTracker.PNAME_EXTRA", pname);
            }
        }

        startService(serviceIntent);
        // Saved after startService so MainActivity's reconnect buttons can rebuild these links
        // later.
        SaveLastSidAndPid();
        ShowMessage(this, getString(R.string.gps_link_service_started));
        finish();
    }

    /**
     * Builds and shows a name prompt. OK stores the entered text as lastPartyName with a
     * synchronous commit before calling okListener, so the listener can read the name back at
     * once. Cancel shows the name-required toast and then calls cancelListener. Both listeners are
     * called without a null check.
     */
    public static void GetNameForParty(final Context context, final DialogInterface.OnClickListener okListener, final DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.enter_name));

        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString();

                // Whitespace-only input is ignored here as well as by the text watcher, so
                // okListener never sees a blank name; the untrimmed text is what gets stored.
                if (!name.trim().equals("")) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("lastPartyName", name);
                    editor.commit();

                    okListener.onClick(dialog, which);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                ShowMessage(context, context.getString(R.string.name_is_required_to_join_party));
                cancelListener.onClick(dialog, which);
            }
        });

        final AlertDialog alert = builder.create();
        alert.show();

        // The dialog's buttons exist only once it is shown, so this lookup follows show(). OK
        // starts disabled because the field starts empty.
        final android.widget.Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables OK only when the text has a non-blank character; for example, "  " keeps
                // it disabled and " x" enables it.
                if(s.length() <= 0 || s.toString().trim().length() <= 0) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * sid and sidT are always written, and putString with null removes the key. pid and pidT are
     * written only when non-null, so a session-only link keeps the previously saved party ids.
     * commit writes synchronously.
     */
    public static void SaveLastSidAndPid(Context context, String sid, String sidT, String pid, String pidT) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastSid", sid);
        editor.putString("lastSidT", sidT);
        if (pid != null)
            editor.putString("lastPid", pid);
        if (pidT != null)
            editor.putString("lastPidT", pidT);
        editor.commit();
    }

    private void SaveLastSidAndPid() {
        SaveLastSidAndPid(this, sid, sidT, pid, pidT);
    }

    private static void ShowMessage(Context context, final String msg) {
        Toast.makeText(context, msg ,
                Toast.LENGTH_LONG).show();
    }


    /**
     * Offers the location settings screen, whose result returns to onActivityResult under
     * SETTINGS_RESULT. Cancel closes the activity.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(getString(R.string.gps_settings));
        alertDialog.setMessage(getString(R.string.gps_disabled_go_to_settings));

        alertDialog.setPositiveButton(getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, SETTINGS_RESULT);
                    }
                });

        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });

        alertDialog.show();
    }

    static final int SETTINGS_RESULT = 123;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // GPS is checked again on return because the settings screen's result code does not report
        // it; if GPS is still off, the activity closes. Unlike onCreate, this path goes straight
        // to the permission check and StartGpsTracker, which closes the activity itself when a
        // party link has no stored name.
        if (requestCode == SETTINGS_RESULT) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (HasGpsPermisson())
                    StartGpsTracker();
            } else {
                finish();
            }
        }
    }
}
