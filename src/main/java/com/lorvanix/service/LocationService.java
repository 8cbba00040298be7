/*
 * Handles intents that carry a Location under "com.google.android.location.LOCATION" and passes
 * each fix on. The fix is rebroadcast locally as "location_receiver". GetCityData then saves the
 * coordinates, sends a location update, looks up the city off the handler thread, and stores the
 * lookup result when it finishes. An intent without a location is only logged.
 */
package com.lorvanix.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.model.googleapi.CityLocationResult;
import com.lorvanix.util.Log;
import com.lorvanix.util.SharedPrefsUtils;
import com.lorvanix.util.WebUtil;

public class LocationService extends IntentService {

    public static final String NAME = "com.lorvanix.service.LocationService";

    public static final String TAG = "LocationService";


    public LocationService() {
        super(NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.info(TAG, "onHandleIntent");

        Location location = intent.getParcelableExtra("com.google.android.location.LOCATION");

        if (location != null) {
            Log.info(TAG, location.toString());
            sendMessageToUi(location);
        } else {
            Log.info(TAG, "location data missing");
        }

    }

    private void sendMessageToUi(Location location) {

        Intent intentToSend = new Intent("location_receiver");
        intentToSend.putExtra("com.google.android.location.LOCATION", location);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intentToSend);

        // The task runs apart from onHandleIntent, which returns before the requests finish.
        new GetCityData().execute(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    class GetCityData extends AsyncTask<LatLng, Void, CityLocationResult> {

        @Override
        protected CityLocationResult doInBackground(LatLng... data) {
            // Saves the coordinates first, then sends the update, then returns the city lookup for
            // onPostExecute. data[0] is the single LatLng passed to execute.
            SharedPrefsUtils.setUserLatitudeLongitude(data[0]);
            WebUtil.getInstance(LocationService.this).updateLocationRequest();
            return WebUtil.getCurrentUserLocationRequest(data[0], LocationService.this);
        }

        @Override
        protected void onPostExecute(CityLocationResult result) {
            // A failed lookup (null) leaves the stored city as it was.
            SharedPrefsUtils.setUserCityLocation(result);
        }
    }

}
