// Stand-in for the Play services GoogleCloudMessaging entry point, written from this app's callers
// only (MainActivity): one instance per process, and the scope name under which InstanceID hands
// out push tokens.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }
}
