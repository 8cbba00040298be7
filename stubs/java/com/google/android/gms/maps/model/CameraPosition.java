// Stand-in for the Play services maps CameraPosition, written from this app's callers only
// (SearchFragment's OnCameraChangeListener receives one): the point at the centre of the map view
// and the zoom level (the world is 256 * 2^zoom density-independent pixels wide).
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
