// Stand-in for the Play services maps MarkerOptions, written from this app's callers only: the
// position, snippet and image of a marker to add with GoogleMap.addMarker. The stand-in map shows
// no info windows, so the title is not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
