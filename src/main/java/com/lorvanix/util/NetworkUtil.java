/*
 * Reports whether the device has a connected active network; checkInternetConnectivity runs the
 * same check and also shows a long toast with the no-connection string when it fails.
 */
package com.lorvanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.lorvanix.R;

/**
 * Helper class for accessing network info
 */
public class NetworkUtil {

    public static boolean checkInternetConnectivity(Context context) {
        boolean hasInternet = hasInternetConnectivity(context);
        if (!hasInternet)
            Toast.makeText(context, R.string.noInternetConnection, Toast.LENGTH_LONG).show();
        return hasInternet;
    }

    public static boolean hasInternetConnectivity(Context c) {
        ConnectivityManager connMgr = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }


}
