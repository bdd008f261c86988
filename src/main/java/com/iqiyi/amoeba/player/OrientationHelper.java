/*
 * Reads the system auto-rotate switch and sets an activity's requested orientation to a
 * sensor-driven landscape or portrait mode.
 */
package com.iqiyi.amoeba.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

/**
 * Keeps a forced screen mode following the sensor within it while system auto-rotate is on.
 */
public class OrientationHelper {

    public static boolean isEnabled(Context context) {
        // A value of 1 means auto-rotate is on; if the setting is missing, the default 0 reads as
        // off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void lockLandscape(Activity activity) {
        // Sensor landscape allows either landscape direction, following the device's tilt.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void restoreOrientation(Activity activity) {
        // Always sets sensor portrait, not whatever orientation was requested before.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
