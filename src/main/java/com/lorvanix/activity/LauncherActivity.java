/*
 * Gates app start behind a chain of checks, each step starting the next only on success. Resume
 * checks connectivity and fetches the server version. If the installed version is current, it
 * checks location providers and connects a Play Services location client. The first fix, either
 * the last known location or one delivered by a local broadcast, triggers device registration.
 * Then come the city lookup, an optional school fetch, and MainActivity. A failed step shows a
 * dialog and ends the chain. Pausing dismisses the dialog, cancels the tasks, unregisters the
 * receiver and stops location updates, so each resume runs the whole chain again.
 */
package com.lorvanix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.App;
import com.lorvanix.Const;
import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.model.RegisterInfo;
import com.lorvanix.model.School;
import com.lorvanix.model.googleapi.CityLocationResult;
import com.lorvanix.service.LocationService;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.Util;
import com.lorvanix.util.WebUtil;

public class LauncherActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final int SPLASH_DURATION = 800;
    private static final String TAG = "LauncherActivity";
    private static final String FIRST_TIME_START_KEY = "first_time_start_key";


    /**
     * Set to false once a location provider is found enabled, and written into the saved state
     * when that is saved.
     */
    private boolean firstTimeStartFlag = true;


    /**
     * Shared by start, the broadcast receiver and RegisterTask, which reads it on its background
     * thread. It is always set before a RegisterTask is executed.
     */
    private Location location;
    private GetCityData getCityData;
    private GetSchoolTask getSchoolTask;
    private GetServerVersionTask getServerVersionTask;
    private RegisterTask registerTask;

    /**
     * Holds only the most recently shown dialog, which is the one onPause dismisses.
     */
    private Dialog dialog;

    private GoogleApiClient googleApiClient;
    private PendingIntent pendingIntent;

    private BroadcastReceiver locationServiceDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Location newerLocation = intent.getParcelableExtra("com.google.android.location.LOCATION");
                // The null check on location keeps only the first fix. Once start or an earlier
                // broadcast has set location, later broadcasts are ignored.
                if (newerLocation != null && location == null) {
                    location = newerLocation;
                    SharedPrefsUtils.setUserLatitudeLongitude(new LatLng(location.getLatitude(), location.getLongitude()));
                    registerTask = new RegisterTask();
                    registerTask.execute();
                    // Removes the update request after the first fix, so no more fixes are
                    // delivered to LocationService.
                    stop();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        if (savedInstanceState != null) {
            firstTimeStartFlag = savedInstanceState.getBoolean(FIRST_TIME_START_KEY);
        } else {
            firstTimeStartFlag = true;
        }
        App.getInstance().init(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only on the connected path. With no connection, the dialog
        // either finishes the activity or sends the user to settings, and returning from there
        // runs this check again.
        if(isInternetConnected(this)){
            // A fresh task is needed on every resume because an AsyncTask can execute only once,
            // and onPause cancels the previous one.
            getServerVersionTask = new GetServerVersionTask();
            getServerVersionTask.execute();
            LorvanixApplication.get(this).activityResumed();
            LocalBroadcastManager.getInstance(this).registerReceiver(locationServiceDataReceiver, new IntentFilter("location_receiver"));
        }else{
            showNoConnectionDialog(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the activity's window while it is paused
        // or finishing.
        if (dialog != null) {
            dialog.dismiss();
        }
        LorvanixApplication.get(this).activityPaused();
        // Cancelled AsyncTasks skip onPostExecute, so nothing from the old chain opens a dialog or
        // MainActivity after the pause.
        cancelTasks();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationServiceDataReceiver);
        stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean(FIRST_TIME_START_KEY, firstTimeStartFlag);
    }

    private void openNextActivity() {
        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private boolean isRegistered() {
        String userId = SharedPrefsUtils.getUserId();
        return !TextUtils.isEmpty(userId);
    }


    @Override
    public void onConnected(Bundle bundle) {
        Log.info(TAG, "onConnected : " + bundle);
        // Called only after a successful connect, which is when getLastLocation and
        // requestLocationUpdates can be used.
        start();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.info(TAG, "onConnectionSuspended : " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.info(TAG, "onConnectionFailed : " + connectionResult);
        showErrorMessage();
    }

    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public void constructIntent() {
        Intent intent = new Intent(this, LocationService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call. The
        // later removeLocationUpdates in stop therefore matches the request made in start.
        pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start() {
        // getLastLocation can return null, for example when no fix is cached. In that case updates
        // are requested, and the result arrives through LocationService and the local broadcast
        // instead.
        location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            SharedPrefsUtils.setUserLatitudeLongitude(new LatLng(location.getLatitude(), location.getLongitude()));
            registerTask = new RegisterTask();
            registerTask.execute();
        } else {
            // High accuracy with intervals of 1 and 2 milliseconds asks for a fix as soon as
            // possible. The receiver then stops updates after the first one.
            LocationRequest locationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setFastestInterval(1L)
                    .setInterval(2L);

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingIntent);
        }
    }

    public void stop() {
        // This does nothing when the client was never built, so both onPause and the receiver can
        // call it. A client still connecting is disconnected, so it never requests updates.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingIntent);
            }
            googleApiClient.disconnect();
        }
    }

    public void saveLocationAndSendToServer(Location location) {
        LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        SharedPrefsUtils.setUserLatitudeLongitude(userLatLng);
        getCityData = new GetCityData();
        getCityData.execute(userLatLng);
    }

    /**
     * Each task is checked for null because only the steps the chain has reached have created
     * their task.
     */
    public void cancelTasks() {
        if (getServerVersionTask != null) {
            getServerVersionTask.cancel(true);
        }
        if (getCityData != null) {
            getCityData.cancel(true);
        }
        if (registerTask != null) {
            registerTask.cancel(true);
        }
        if (getSchoolTask != null) {
            getSchoolTask.cancel(true);
        }
    }

    public void showErrorMessage() {
        // Both buttons only dismiss, so the chain stays stopped until the next resume starts it
        // again from the version check.
        dialog = new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage("Ops.Something went wrong")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_message_new_app_version_available)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market URI is tried first. If no app handles it,
                            // ActivityNotFoundException falls back to the web address for the same
                            // package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Declining the update finishes the activity, so an outdated install never
                        // gets past the launcher.
                        finish();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    public void prepareLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false, networkEnabled = false;
        // A provider that throws is treated as disabled, because the flag keeps its false default.
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gpsEnabled && !networkEnabled) {
            //while you can't take gps position inform user about this
            dialog = new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.gps_network_not_enabled))
                    .setPositiveButton(getResources().getString(R.string.open_location_settings),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // Returning from location settings resumes this activity, and
                                    // the chain re-runs from the version check.
                                    startActivity(myIntent);
                                }
                            })
                    .setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             @Override
                                             public void onCancel(DialogInterface dialog) {
                                                 // Dismissing with back counts as declining, just as
                                                 // Cancel does, and finishes the activity.
                                                 finish();
                                             }
                                         }
                    ).create();
            dialog.show();
        } else {
            firstTimeStartFlag = false;
            // The PendingIntent must exist before the client connects, because onConnected calls
            // start, which passes it to requestLocationUpdates.
            constructIntent();
            buildGoogleApiClient();
        }

    }

    class GetServerVersionTask extends AsyncTask<Void, Void, WebUtil.RequestResult<String>> {
        @Override
        protected WebUtil.RequestResult<String> doInBackground(Void... data) {
            return WebUtil.getVersionData();
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<String> stringRequestResult) {
            if (stringRequestResult.resultOk()) {
                Log.info("UPDATE RESPONSE : ", "" + stringRequestResult.getResult());
                // Both versions are compared as numbers, and an equal or newer local one passes. A
                // local "12" against a server "13" gives 12 >= 13, which is false, so the update
                // dialog appears.
                boolean appUpdated = Double.parseDouble(Util.getVersionCode(LauncherActivity.this)) >= Double.parseDouble(stringRequestResult.getResult());
                if (appUpdated) {
                    prepareLocation();
                } else {
                    showUpdateDialog();
                }
            } else {
                showErrorMessage();
            }
        }
    }

    class GetCityData extends AsyncTask<LatLng, Void, CityLocationResult> {

        @Override
        protected CityLocationResult doInBackground(LatLng... data) {
            // A distance of "50" is stored and the location request updated before the city lookup
            // runs.
            WebUtil.updatePrefsDistanceRequest("50");
            WebUtil.getInstance(LauncherActivity.this).updateLocationRequest();
            CityLocationResult response = null;
            // retries the city lookup up to 10 times until a result arrives
            for (int i = 0; i < 10 && response == null; i++, response = WebUtil.getCurrentUserLocationRequest(data[0], LauncherActivity.this));
            // If all ten attempts return null, onPostExecute receives null and stores it as the
            // city location.
            return response;
        }

        @Override
        protected void onPostExecute(CityLocationResult cityLocationResult) {
            SharedPrefsUtils.setUserCityLocation(cityLocationResult);
            // A school id of "0" goes straight to MainActivity. A real id without a cached School
            // fetches it first, and a cached School also goes straight on.
            if (SharedPrefsUtils.getSchoolId().equals("0")) {
                openNextActivity();
            } else if (SharedPrefsUtils.getSchool() == null) {
                getSchoolTask = new GetSchoolTask();
                getSchoolTask.execute(SharedPrefsUtils.getSchoolId());
            } else {
                openNextActivity();
            }
        }
    }

    public class GetSchoolTask extends AsyncTask<String, Void, WebUtil.RequestResult<School>> {
        @Override
        protected WebUtil.RequestResult<School> doInBackground(String... query) {
            return WebUtil.getSchoolData(query[0]);
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<School> schoolRequestResult) {
            // On failure the error dialog stops the chain until the next resume.
            if (schoolRequestResult.resultOk()) {
                SharedPrefsUtils.setSchoolDialogDone();
                SharedPrefsUtils.setSchool(schoolRequestResult.getResult());
                openNextActivity();
            } else {
                showErrorMessage();
            }
        }
    }

    private class RegisterTask extends AsyncTask<Void, Void, WebUtil.RequestResult<RegisterInfo>> {
        private String deviceId;

        @Override
        protected WebUtil.RequestResult<RegisterInfo> doInBackground(Void... params) {
            // The device id is generated on the background thread together with the request that
            // sends it along with the fixed coordinates.
            deviceId = Const.generateDeviceId(getBaseContext());

            return WebUtil.getInstance(getApplicationContext())
                    .registerRequest(deviceId, String.valueOf(location.getLatitude()),
                            String.valueOf(location.getLongitude()));
        }

        @Override
        protected void onPostExecute(WebUtil.RequestResult<RegisterInfo> registerInfoRequestResult) {
            // Saving the register info comes before the city lookup. A failed registration shows
            // the error dialog and ends the chain until the next resume.
            if (registerInfoRequestResult.resultOk()) {
                SharedPrefsUtils.setRegisterInfo(registerInfoRequestResult.getResult());
                saveLocationAndSendToServer(location);
            } else {
                showErrorMessage();
            }
        }
    }

    public void showNoConnectionDialog(final Context ctx){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Cancelable, so back triggers the cancel listener below and finishes, the same as the
        // negative button.
        builder.setCancelable(true);
        builder.setMessage(R.string.noInternetConnection);
        builder.setTitle(R.string.noInternetConnectionTitle);
        builder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Returning from Wi-Fi settings resumes the activity, and onResume checks the
                // connection again.
                ctx.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.add_school_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    public boolean isInternetConnected(Context ctx){
        boolean connected = false;

        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isMobile = activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;

            // isConnectedOrConnecting also accepts a network still connecting. Other network
            // types, and the case with no active network, give false.
            if (activeNetwork.isConnected() || activeNetwork.isConnectedOrConnecting()) {
                // only mobile data and Wi-Fi count as a connection
                if (isMobile) {
                    connected = true;
                } else if (isWiFi) {
                    connected = true;
                }
            } else {
                connected = false;
            }
        } else {
            connected = false;
        }
        return connected;
    }
}
