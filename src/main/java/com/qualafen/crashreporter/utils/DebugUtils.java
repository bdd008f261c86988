/*
 * One process-wide flag, set from the DataCollector in ReporterManager.init and read from
 * anywhere.
 */
package com.qualafen.crashreporter.utils;

/** Debug mode of the reporter and of the libraries set up with it; off unless turned on. */
public final class DebugUtils {
    /**
     * Volatile so a change made on one thread is seen by readers on other threads.
     */
    private static volatile boolean sDebug = false;

    private DebugUtils() {
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }
}
