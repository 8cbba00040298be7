// Stand-in for the Play services LocationRequest, written from this app's callers only
// (LauncherActivity). It holds the priority and intervals that FusedLocationProviderApi uses when
// it asks Android's LocationManager for updates.
package com.google.android.gms.location;

public final class LocationRequest {

    /** Ask the GPS provider as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Any other priority (none is set by default) uses the network provider only.
    int priority;
    long interval;
    long fastestInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Wished time between updates in milliseconds, passed to LocationManager as its minimum time. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Fixes arriving sooner than this many milliseconds after the last delivered one are dropped. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
