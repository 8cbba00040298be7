// Stand-in for the Play services InstanceID, written from this app's callers only (MainActivity).
// It hands out a push token per (sender, scope) pair, made once from random bytes and kept in the
// app's private preferences, so the same installation always gets the same token and a new
// installation a new one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "instance_id_tokens";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A handle on the given context's app. Nothing is cached across calls, so a handle never
     * outlives the app it was made for.
     */
    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * The stored token for this sender and scope, made on first use. options are not used. Throws
     * IOException when the token cannot be stored.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        String key = authorizedEntity + "|" + scope;
        synchronized (InstanceID.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                if (!prefs.edit().putString(key, token).commit()) {
                    throw new IOException("could not store the token");
                }
            }
            return token;
        }
    }
}
