package com.lorvanix;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Application-wide constants and the installation's device id.
 */
public class Const {

    /**
     * Kept apart from the default preferences, which SharedPrefsUtils clears when the user
     * changes, so the id survives that and stays the same for the life of the installation.
     */
    private static final String DEVICE_PREFS_NAME = "device";
    private static final String DEVICE_ID_KEY = "DEVICE_ID";

    /**
     * Returns the random id made on the first call and stored; later calls return the same id.
     */
    public static synchronized String generateDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(DEVICE_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(DEVICE_ID_KEY, deviceId).commit();
        }
        return deviceId;
    }
}
