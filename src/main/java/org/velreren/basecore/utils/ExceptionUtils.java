/*
 * Sends caught exceptions to the log.
 */
package org.velreren.basecore.utils;

import android.util.Log;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Logs a caught exception with its stack trace. */
    public static void printStackTrace(Throwable e) {
        // Logged at WARN with tag "ExceptionUtils", whether or not any debug switch is on.
        Log.w("ExceptionUtils", e);
    }
}
