// Stand-in for the Play services maps LatLngBounds, written from this app's callers only
// (SearchFragment reads the visible region's corners and centre). A box between a south-west and
// a north-east corner; when it crosses the 180th meridian the south-west longitude is the larger.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        if (east < southwest.longitude) {
            east += 360;
        }
        double longitude = (southwest.longitude + east) / 2;
        if (longitude >= 180) {
            longitude -= 360;
        }
        return new LatLng(latitude, longitude);
    }
}
