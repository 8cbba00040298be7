package com.lorvanix.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Information about the installed app for reports.
 */
public class Feedback {

    /**
     * The app's version name from its manifest, or "" when the package can't be read.
     */
    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.error("Can't read package version", e);
            return "";
        }
    }
}
