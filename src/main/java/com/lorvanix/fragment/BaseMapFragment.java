/*
 * Hosts a Google Maps MapView for subclasses. initGoogleMap finds and creates the view, then
 * stores the map when it arrives, clears it, turns on gestures, controls and the my-location
 * layer, and passes it to the caller's callback. Lifecycle events are passed on to the MapView
 * once it exists, and animateTo and moveTo do nothing until the map is ready.
 */
package com.lorvanix.fragment;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.lorvanix.R;

public class BaseMapFragment extends BaseFragment {
	
	/**
	 * Google Map View
	 */
	protected MapView mapView = null;
	/**
	 * Null until onMapReady runs or setGoogleMap is called.
	 */
	private GoogleMap googleMap;
	
	
    /** Lifecycle */
	@Override
	public void onResume() {
		super.onResume();
		if(mapView != null)
			mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(mapView != null)
			mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView != null)
			mapView.onLowMemory();
	}

	/**
     * Animates the camera to the given coordinates and zoom level
     */
	protected void animateTo(LatLng coordinates, int zoomParam){
		// A camera change requested before the map is ready is dropped and not queued.
		if(googleMap != null){
			CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(coordinates, zoomParam);
			googleMap.animateCamera(cameraUpdate);
		}
	}
	
	/**
     * Moves the camera to the given coordinates and zoom level without animation
     */
	protected void moveTo(LatLng coordinates, int zoomParam){
		if(googleMap != null){
			CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(coordinates, zoomParam);
			googleMap.moveCamera(cameraUpdate);
		}
	}
	
	/**
	 * The layout must contain R.id.map_view. The MapView gets onCreate here, before the lifecycle
	 * calls passed on above, which do nothing while mapView is null.
	 */
	public MapView initGoogleMap(Bundle savedInstanceState, View mainView, final MapCallbackInterface mapCallbackInterface) {
		mapView = (MapView) mainView.findViewById(R.id.map_view);
		mapView.onCreate(savedInstanceState);

		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// The map arrives later on the main thread. Until then getGoogleMap returns null.
				BaseMapFragment.this.googleMap = googleMap;
				BaseMapFragment.this.googleMap.clear();
				BaseMapFragment.this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setScrollGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setAllGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setCompassEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setRotateGesturesEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setMapToolbarEnabled(true);
				BaseMapFragment.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
				// The Maps library throws SecurityException here if location permission has not
				// been granted.
				BaseMapFragment.this.googleMap.setMyLocationEnabled(true);
				mapCallbackInterface.onMapInit(BaseMapFragment.this.googleMap);
			}

		});
		return mapView;
	}
	
	/** MAP CALLBACKS */
	public interface MapCallbackInterface {
		void onMapInit(GoogleMap googleMap);
	}



    public GoogleMap getGoogleMap() {
        return googleMap;
    }

    /**
     * Replaces the map used by animateTo and moveTo. A later onMapReady overwrites it.
     */
    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }
}
