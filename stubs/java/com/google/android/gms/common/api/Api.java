// Stand-in for the Play services Api type, written from this app's callers only: the app passes
// LocationServices.API to GoogleApiClient.Builder.addApi. An instance only identifies a service
// a client was built for.
package com.google.android.gms.common.api;

public final class Api {

    public Api() {
    }
}
