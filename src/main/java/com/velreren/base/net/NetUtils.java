/*
 * Maps the active network to a one-character code.
 */
package com.velreren.base.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {
    private NetUtils() {
    }

    /** "1" Wi-Fi, "2" mobile, "3" another connected network, "0" none or unknown. */
    public static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A missing service, no active network, or a network not yet connected all give "0".
            if (info == null || !info.isConnected()) {
                return "0";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "1";
            }
            // Any other connected type, for example Ethernet, gives "3"; an exception, such as a
            // missing permission, gives "0" below.
            return info.getType() == ConnectivityManager.TYPE_MOBILE ? "2" : "3";
        } catch (Exception e) {
            return "0";
        }
    }
}
