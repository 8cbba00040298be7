// Stand-in for the Play services maps CameraUpdate, written from this app's callers only: a
// camera change made by CameraUpdateFactory, applied by GoogleMap.moveCamera/animateCamera. It
// sets a new centre and, if given, a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    // NaN keeps the current zoom.
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}
