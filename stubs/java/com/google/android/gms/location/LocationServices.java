// Stand-in for the Play services LocationServices entry point, written from this app's callers
// only (LauncherActivity): the Api handle a GoogleApiClient is built with, and the fused
// location provider, which here reads Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
