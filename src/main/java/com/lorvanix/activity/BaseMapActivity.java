/*
 * Base for screens that show a map the user cannot move or zoom; only code can move it, through
 * the camera helpers. A subclass sets its layout, which must contain map_view, and then calls
 * initGoogleMap. The MapView gets onCreate from there and its other lifecycle calls from the
 * overrides here. googleMap stays null until the map loads asynchronously, so the camera helpers
 * do nothing before then.
 */
package com.lorvanix.activity;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.LorvanixApplication;
import com.lorvanix.R;
import com.lorvanix.service.GetNotificationsIntentService;

/**
 * Base activity for screens that show a non-interactive map view.
 */

public class BaseMapActivity extends BaseLorvanixFragmentActivity {
     /**
      * Stays null until initGoogleMap runs, which is why every lifecycle forwarder checks it
      * first.
      */
     protected MapView mapView = null;
     private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepares the Maps library so camera factories and map objects can be used before the map
        // itself has loaded.
        MapsInitializer.initialize(this);
    }

    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // Start the notification service if it isn't running yet.
        GetNotificationsIntentService.startServiceIfNeeded(this);

        LorvanixApplication.get(this).activityResumed();
    }

    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }

        LorvanixApplication.get(this).activityPaused();
    }

    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Animates the camera over time; moveTo makes the same change in one jump. The int zoom level
     * is widened to the float the factory expects.
     */
    protected void animateTo(LatLng coordinates, int zoomParam) {
        if (this.googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates , zoomParam);
            this.googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Only recenters the map, keeping the current zoom.
     */
    protected void animateTo(LatLng coordinates) {
        if (this.googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(coordinates);
            this.googleMap.animateCamera(cameraUpdate);
        }
    }

    protected void moveTo(LatLng coordinates, int zoomParam) {
        if (this.googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(coordinates, zoomParam);
            this.googleMap.moveCamera(cameraUpdate);
        }
    }

    public MapView initGoogleMap(Bundle savedInstanceState, final MapCallbackInterface mapCallbackInterface) {
        // Needs a content view that holds map_view; without it findViewById returns null and the
        // next line throws.
        mapView = (MapView) findViewById(R.id.map_view);

        // MapView requires onCreate before getMapAsync or any other call.
        mapView.onCreate(savedInstanceState);


        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // Shared field set here; from this point the camera helpers and getGoogleMap see a
                // live map.
                googleMap = map;
                // Removes any markers or shapes left on the map before the subclass adds its own.
                googleMap.clear();

                // disable gestures
                googleMap.getUiSettings().setZoomGesturesEnabled(false);
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                // Turns off every gesture, which also covers tilt along with the zoom and scroll
                // switches above.
                googleMap.getUiSettings().setAllGesturesEnabled(false);

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                googleMap.setMyLocationEnabled(false);

                // Called only after all UI settings are applied, so the subclass receives a map
                // that is already locked.
                mapCallbackInterface.onMapInit(googleMap);
            }
        });
        return mapView;
    }

    public GoogleMap getGoogleMap() {
        return this.googleMap;
    }

    /**
     * Replaces the map that every camera helper acts on.
     */
    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    public interface MapCallbackInterface {
        void onMapInit(GoogleMap googleMap);
    }
}
