// Stand-in for the Play services fused location provider, written from this app's callers only
// (LauncherActivity, LocationService). It is built on Android's LocationManager:
// getLastLocation returns the last known fix of the GPS provider, else of the network provider;
// requestLocationUpdates sends the last known fix (if any) and then every new fix from those
// providers to the caller's PendingIntent, in the extra "com.google.android.location.LOCATION",
// until removeLocationUpdates is called with the same PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, Registration> registrations = new HashMap<PendingIntent, Registration>();

    FusedLocationProviderApi() {
    }

    /**
     * The most recent fix Android already knows, GPS first, then network; null when there is
     * none.
     */
    public Location getLastLocation(GoogleApiClient client) {
        checkClient(client);
        return lastKnownLocation(client.getContext());
    }

    /**
     * Starts sending fixes to callbackIntent. A second request with an equal PendingIntent
     * replaces the first.
     */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    PendingIntent callbackIntent) {
        checkClient(client);
        Registration old = registrations.remove(callbackIntent);
        if (old != null) {
            old.stop();
        }
        Registration registration = new Registration(client.getContext().getApplicationContext(),
                request, callbackIntent);
        registrations.put(callbackIntent, registration);
        registration.start();
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        checkClient(client);
        Registration registration = registrations.remove(callbackIntent);
        if (registration != null) {
            registration.stop();
        }
    }

    private synchronized void forget(Registration registration) {
        if (registrations.get(registration.callbackIntent) == registration) {
            registrations.remove(registration.callbackIntent);
        }
        registration.stop();
    }

    private static void checkClient(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
    }

    private static Location lastKnownLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location location = lastKnownLocation(manager, LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lastKnownLocation(manager, LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    private static Location lastKnownLocation(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission, or no such provider on this device.
            return null;
        }
    }

    /**
     * One PendingIntent's subscription to LocationManager. Fixes arrive on the main looper.
     */
    private class Registration implements LocationListener {
        private final Context context;
        private final LocationRequest request;
        private final PendingIntent callbackIntent;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean stopped;
        private long lastDeliveryTime = -1;

        Registration(Context context, LocationRequest request, PendingIntent callbackIntent) {
            this.context = context;
            this.request = request;
            this.callbackIntent = callbackIntent;
        }

        void start() {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                    listen(manager, LocationManager.GPS_PROVIDER);
                }
                listen(manager, LocationManager.NETWORK_PROVIDER);
            }
            // The fix Android already has goes out first, after the caller has returned.
            final Location current = lastKnownLocation(context);
            if (current != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(current);
                    }
                });
            }
        }

        private void listen(LocationManager manager, String provider) {
            try {
                manager.requestLocationUpdates(provider, request.interval, 0f, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no such provider on this device: that provider adds nothing.
            }
        }

        void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            handler.removeCallbacksAndMessages(null);
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        private void deliver(Location location) {
            if (stopped) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (lastDeliveryTime >= 0 && now - lastDeliveryTime < request.fastestInterval) {
                return;
            }
            lastDeliveryTime = now;
            Intent fillIn = new Intent();
            fillIn.putExtra(KEY_LOCATION_CHANGED, location);
            try {
                callbackIntent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                // The receiver is gone for good, so stop listening for it.
                forget(this);
            }
        }
    }
}
