// Stand-in for the Play services maps LatLng, written from this app's callers only: a point on
// the earth in degrees, read through its two final fields.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
