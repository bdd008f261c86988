/*
 * Receives broadcasts and, only when the action matches ACTION_CANCELLED, asks AmoebaConnection to
 * stop the service using the receiving context.
 */
package com.iqiyi.amoeba.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Public and not final, so reassigning it changes which action onReceive responds to.
     */
    public static String ACTION_CANCELLED = "notification_cancelled";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The constant is on the left, so a null action simply fails to match.
        if (ACTION_CANCELLED.equals(action)){
            AmoebaConnection.getInstance().stopService(context);
        }
    }
}
