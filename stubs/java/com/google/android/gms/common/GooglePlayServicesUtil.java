// Stand-in for GooglePlayServicesUtil, written from this app's callers only (MainActivity).
// The stand-in services (location, push token, maps) are part of the app itself, so they are
// always available; the error dialog only explains a status code the app passes in.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * The stand-in services ship inside the app, so they are always present.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * Every failure code counts as recoverable: the user is shown the dialog below instead of
     * having the screen closed. SUCCESS is not an error.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != ConnectionResult.SUCCESS;
    }

    /**
     * A plain dialog naming the status code. There is no resolution screen to start, so
     * requestCode is never used for a result.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Play services are not usable (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
