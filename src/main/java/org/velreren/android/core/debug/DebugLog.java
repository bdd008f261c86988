package org.velreren.android.core.debug;

import android.util.Log;

/** Debug logging of the device-id code; the message is its parts joined. */
public final class DebugLog {
    private DebugLog() {
    }

    public static void log(String tag, Object... msg) {
        Log.v(tag, join(msg));
    }

    public static void debug(String tag, Object... msg) {
        Log.d(tag, join(msg));
    }

    public static void info(String tag, Object... msg) {
        Log.i(tag, join(msg));
    }

    private static String join(Object... msg) {
        StringBuilder sb = new StringBuilder();
        for (Object o : msg) {
            sb.append(o);
        }
        return sb.toString();
    }
}
