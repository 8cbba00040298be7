// Stand-in for the Play services maps Marker, written from this app's callers only: a marker on
// a GoogleMap, made from MarkerOptions. Its image is drawn with the bottom centre at its position,
// and a tap inside that image reaches the map's OnMarkerClickListener.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Made by GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        position = options.position;
        snippet = options.snippet;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The image, or null for the default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
