// Stand-in for the Play services GoogleMap, written from this app's callers only (BaseMapActivity,
// BaseMapFragment, PlaceFragment, PlaceChatFragment, SearchFragment, DeletedPostActivity). It
// belongs to one MapView and keeps the camera (centre and zoom) and the markers, which the view
// draws (no tiles). Camera moves take effect at once (animateCamera does not animate) and the
// OnCameraChangeListener hears about them on the main looper, once per batch of moves. A tap on a
// marker goes to the OnMarkerClickListener; if that does not consume it, the camera centres on
// the marker. The my-location button goes to the OnMyLocationButtonClickListener; if that does
// not consume it, the camera centres on Android's last known location, if there is one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final MapView mapView;
    private final UiSettings uiSettings;
    final List<Marker> markers = new ArrayList<Marker>();
    // The whole world in view on a phone-sized screen.
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    boolean myLocationEnabled;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private boolean cameraChangePending;

    private final Runnable cameraChangeNotifier = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(camera);
            }
        }
    };

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
        this.uiSettings = new UiSettings(mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
        mapView.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        mapView.invalidate();
        if (!cameraChangePending) {
            cameraChangePending = true;
            mapView.postToMainLooper(cameraChangeNotifier);
        }
    }

    /** Same as moveCamera: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** The projection for the current camera and the view's current size. */
    public Projection getProjection() {
        return new Projection(camera, mapView.getWidth(), mapView.getHeight(),
                mapView.getResources().getDisplayMetrics().density);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        mapView.updateMyLocationButton();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    void onMarkerTapped(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
    }

    void onMyLocationButtonTapped() {
        boolean consumed = onMyLocationButtonClickListener != null
                && onMyLocationButtonClickListener.onMyLocationButtonClick();
        if (!consumed) {
            LatLng myLocation = mapView.lastKnownLocation();
            if (myLocation != null) {
                animateCamera(CameraUpdateFactory.newLatLng(myLocation));
            }
        }
    }

    /** Called when the view is destroyed: pending notifications are dropped with the listeners. */
    void release() {
        onCameraChangeListener = null;
        onMarkerClickListener = null;
        onMyLocationButtonClickListener = null;
        markers.clear();
    }
}
