// Stand-in for the Play services MapsInitializer, written from this app's callers only
// (BaseMapActivity, PlaceChatActivity). The stand-in map has no tiles, renderer or services to
// load, so the camera and marker factories work without it; initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
