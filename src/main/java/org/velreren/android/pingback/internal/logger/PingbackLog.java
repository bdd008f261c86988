/*
 * Wraps android.util.Log behind a single debug switch, off by default.
 */
package org.velreren.android.pingback.internal.logger;

import android.util.Log;

/** Logs only in debug mode; the message is its parts joined, a Throwable part is logged with its trace. */
public final class PingbackLog {
    /**
     * Volatile so toggling it at runtime affects logging on all threads.
     */
    private static volatile boolean sDebug = false;

    private PingbackLog() {
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void v(String tag, Object... msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, Object... msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, Object... msg) {
        log(Log.INFO, tag, msg);
    }

    public static void w(String tag, Object... msg) {
        log(Log.WARN, tag, msg);
    }

    public static void e(String tag, Object... msg) {
        log(Log.ERROR, tag, msg);
    }

    /**
     * When debug is off this returns before any part is turned into text, so toString is never
     * called. Parts are joined with no separator: d("T", "n=", 3) logs "n=3". If several parts are
     * Throwables, only the last one's trace is printed.
     */
    private static void log(int priority, String tag, Object... msg) {
        if (!sDebug) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        Throwable tr = null;
        for (Object o : msg) {
            if (o instanceof Throwable) {
                tr = (Throwable) o;
            } else {
                sb.append(o);
            }
        }
        if (tr != null) {
            sb.append('\n').append(Log.getStackTraceString(tr));
        }
        Log.println(priority, tag, sb.toString());
    }
}
