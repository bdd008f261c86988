/*
 * Provides a static logging front end that prefixes every tag with "Cable_", formats the message
 * with String.format and passes it to the logger supplied by CableConfig. Debug output is written
 * only while Cable.isEnabled() is true; warnings and errors are always written. AndroidLogger maps
 * the three levels to Log.d, Log.w and Log.e.
 */
package com.iqiyi.cable.util;

import android.util.Log;

import com.iqiyi.cable.Cable;
import com.iqiyi.cable.CableConfig;

public class CableLogger {

    private CableLogger() {
    }

    /**
     * The field is volatile so the double-checked locking in getLogger publishes the fetched
     * logger to every thread.
     */
    private static volatile CableConfig.Logger logger;

    /**
     * Once a non-null logger is cached it is never fetched again, so later changes to the logger
     * in CableConfig are not seen here.
     */
    private static CableConfig.Logger getLogger() {
        if (logger == null) {
            synchronized (CableLogger.class) {
                if (logger == null) {
                    logger = CableConfig.getInstance().getLogger();
                }
            }
        }
        return logger;
    }

    private static String withTag(String tag){
        return "Cable_" + tag;
    }

    public static void debug(String tag, String msg, Object... params) {
        // The check runs before String.format, so disabled debug calls pay no formatting cost.
        if(Cable.isEnabled()) {
            tag = withTag(tag);
            // msg is a format string, so a literal percent sign must be written as %% or
            // String.format throws.
            String message = String.format(msg, params);
            getLogger().info(tag, message);
        }
    }

    public static void warn(String tag, String msg, Object... params) {
        tag = withTag(tag);
        String message = String.format(msg, params);
        getLogger().warn(tag, message);
    }

    public static void error(String tag, String msg, Object... params) {
        tag = withTag(tag);
        String message = String.format(msg, params);
        getLogger().error(tag, message);
    }

    public static class AndroidLogger implements CableConfig.Logger {
        @Override
        public void info(String tag, String msg) {
            Log.d(tag, msg);
        }

        @Override
        public void warn(String tag, String msg) {
            Log.w(tag, msg);
        }

        @Override
        public void error(String tag, String msg) {
            Log.e(tag, msg);
        }
    }

}
