// Stand-in for the Play services GoogleApiClient, written from this app's callers only
// (LauncherActivity). The services it connects to live in the app itself (location comes from
// Android's LocationManager), so connect() succeeds at once and calls onConnected on the caller's
// thread, before connect() returns; disconnect() ends the connection.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Connecting to the in-app services cannot fail, so the listener is never called and
         * need not be kept.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<Api>(builder.apis);
        connectionCallbacks = new ArrayList<ConnectionCallbacks>(builder.connectionCallbacks);
    }

    /**
     * Connects and tells every ConnectionCallbacks. A second connect() while connected does
     * nothing.
     */
    public void connect() {
        if (connected) {
            return;
        }
        connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(connectionCallbacks)) {
            if (!connected) {
                break;
            }
            callbacks.onConnected(null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    /**
     * True while connected, for an Api the client was built with. The location stand-in refuses
     * calls through a client that fails this.
     */
    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    /** The context the client was built with; the location stand-in reads LocationManager from it. */
    public Context getContext() {
        return context;
    }
}
