// Stand-in for the Play services ConnectionResult, written from this app's callers only.
// The app compares a status code with SUCCESS (MainActivity.checkPlayServices) and receives a
// ConnectionResult in GoogleApiClient.OnConnectionFailedListener, which the stand-in client never
// calls because connecting to its local services cannot fail.
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Status code meaning the services are present and usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
