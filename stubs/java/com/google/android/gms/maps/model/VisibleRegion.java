// Stand-in for the Play services maps VisibleRegion, written from this app's callers only
// (SearchFragment): the part of the map on screen, as the bounds Projection works out.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
