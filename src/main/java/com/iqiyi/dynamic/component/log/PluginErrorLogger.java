/*
 * Writes any throwable, with its stack trace, to the Android error log.
 */
package com.iqiyi.dynamic.component.log;

import android.util.Log;

public class PluginErrorLogger {

    private static final String TAG = "PluginError";

    public static void log(Throwable e) {
        Log.e(TAG, "plugin error", e);
    }
}
