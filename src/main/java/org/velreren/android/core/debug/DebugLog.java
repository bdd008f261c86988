/*
 * Each method concatenates its parts with StringBuilder.append and logs the result at one level.
 * Null parts print as "null" and nothing separates the parts, so log(tag, "n=", 3) logs "n=3". The
 * long names are aliases of the short ones: log and v are verbose, d and debug are debug, i and
 * info are info, w and warn are warning.
 */
package org.velreren.android.core.debug;

import android.util.Log;

/**
 * Logcat logging under a tag; the message parts are joined in order.
 */
public class DebugLog {

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    public static void log(String tag, Object... msg) {
        Log.v(tag, join(msg));
    }

    public static void v(String tag, Object... msg) {
        Log.v(tag, join(msg));
    }

    public static void d(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void debug(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void i(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    public static void info(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    public static void w(String tag, Object... msg) {
        Log.w(tag, join(msg));
    }

    public static void warn(String tag, Object... msg) {
        Log.w(tag, join(msg));
    }
}
