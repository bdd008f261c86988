/*
 * Checks whether an active network is connected, and answers false on any error.
 */
package com.qualafen.crashreporter.d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // False when there is no connectivity service, no active network, or a network that is
            // not connected. An exception, such as a missing network-state permission, also gives
            // false.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
