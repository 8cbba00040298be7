// Stand-in for the Play services maps OnMapReadyCallback, written from this app's callers only:
// MapView.getMapAsync calls it with the view's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
