// Stand-in for the Play services maps UiSettings, written from this app's callers only. The
// stand-in MapView has two of these controls: scroll gestures (dragging pans the camera) and the
// my-location button (shown when it and GoogleMap.setMyLocationEnabled are both on). It has no
// pinch zoom, rotation, compass, zoom buttons or toolbar, so those setters have nothing to switch.
package com.google.android.gms.maps;

public final class UiSettings {

    private final MapView mapView;

    boolean scrollGesturesEnabled = true;
    boolean myLocationButtonEnabled = true;

    UiSettings(MapView mapView) {
        this.mapView = mapView;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    /** Covers every gesture the stand-in has, which is scrolling. */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        mapView.updateMyLocationButton();
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
