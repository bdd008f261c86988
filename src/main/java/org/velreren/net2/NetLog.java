/*
 * Writes the library's log lines to logcat under one tag: verbose and debug lines only while the
 * static DEBUG flag is on, and info, warning and error lines always. EventLog keeps a list of
 * entries for one request, each prefixed by the milliseconds since begin, and echoes each entry to
 * logcat while DEBUG is on.
 */
package org.velreren.net2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Logging of the network library. DEBUG is switched on by DnsManager.Config.setDebug.
 */
public class NetLog {
    public static final String TAG = "NetLog";
    public static boolean DEBUG = false;

    public static void log(String format, Object... args) {
        if (DEBUG) {
            // With no args the format is logged as is, so a message such as "100%" skips
            // String.format, which would throw on the lone percent sign.
            Log.v(TAG, args.length == 0 ? format : String.format(format, args));
        }
    }

    public static void d(String format, Object... args) {
        if (DEBUG) {
            Log.d(TAG, args.length == 0 ? format : String.format(format, args));
        }
    }

    public static void debug(String msg) {
        // Goes through d, so it is gated by DEBUG and its text is never treated as a format.
        d(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        e(msg);
    }

    /**
     * The marker log of one request; entries are written to logcat when DEBUG is on.
     */
    public static class EventLog {
        public static volatile boolean enabled = false;
        private final List<String> entries = new ArrayList<>();
        private long startTime;

        public void setEnabled(boolean on) {
            enabled = on;
        }

        public synchronized void begin(String url) {
            // Clearing the entries and resetting the clock lets one EventLog be reused for the
            // next request.
            entries.clear();
            startTime = System.currentTimeMillis();
            add("begin " + url);
        }

        public void add(String tag, long threadId) {
            add("[" + threadId + "] " + tag);
        }

        public synchronized void add(String entry) {
            entries.add((System.currentTimeMillis() - startTime) + "ms " + entry);
            if (DEBUG) {
                Log.v(TAG, entry);
            }
        }
    }
}
