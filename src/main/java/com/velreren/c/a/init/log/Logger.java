/*
 * Static facade that forwards log and isEnabled to one LogSink, an AndroidLogger until setDelegate
 * gets a non-null replacement.
 */
package com.velreren.c.a.init.log;

public class Logger {
    private static LogSink delegate = new AndroidLogger();
    private static boolean enabled = false;

    public static void setDelegate(LogSink delegate) {
        if (delegate != null) {
            Logger.delegate = delegate;
        }
    }

    public static void log(String tag, Object... msg) {
        delegate.log(tag, msg);
    }

    public static boolean isEnabled() {
        return delegate.isEnabled();
    }
}
