/*
 * Writes ImageLoader-tagged messages to logcat and drops any level below logLevel. logLevel is
 * WARN and nothing in this class changes it, so only warn and error messages print.
 */
package org.velreren.basecore.imageloader;

import android.util.Log;

public class ImageLoaderLog {

    private static int logLevel = Log.WARN;

    public static boolean enabled = false;

    public static int getLogLevel() {
        return logLevel;
    }

    public static void verbose(String format, Object... args) {
        if (isLoggable(Log.VERBOSE)) {
            Log.println(Log.VERBOSE, "ImageLoader", format(format, args));
        }
    }

    private static boolean isLoggable(int level) {
        // Android's level constants rise from VERBOSE (2) to ERROR (6), so a message passes when
        // its level is at least logLevel.
        return level >= logLevel;
    }

    public static void debug(String format, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.println(Log.DEBUG, "ImageLoader", format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        if (isLoggable(Log.INFO)) {
            Log.println(Log.INFO, "ImageLoader", format(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        if (isLoggable(Log.WARN)) {
            Log.println(Log.WARN, "ImageLoader", format(format, args));
        }
    }

    public static void error(String format, Object... args) {
        if (isLoggable(Log.ERROR)) {
            Log.println(Log.ERROR, "ImageLoader", format(format, args));
        }
    }

    /**
     * Wraps the text in brackets and appends every argument after it with no separator; the text
     * is never used as a format pattern. For example, format("load", "a", null) gives
     * "[load]:anull". A Throwable argument adds a newline followed by its stack trace.
     */
    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder(10);
        sb.append("[");
        sb.append(format);
        sb.append("]:");

        if (args != null && args.length > 0) {
            for (Object o : args) {
                String s = null;

                if (o instanceof Throwable) {
                    sb.append("\n");
                    s = Log.getStackTraceString((Throwable) o);
                } else if (o instanceof String) {
                    s = (String) o;
                } else if (o != null) {
                    s = o.toString();
                } else {
                    s = "null";
                }

                sb.append(s);
            }
        }

        return sb.toString();
    }
}
