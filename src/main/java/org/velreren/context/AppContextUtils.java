/*
 * Holds a static application context and a per-process session id.
 */
package org.velreren.context;

import android.content.Context;

import java.util.UUID;

/** The application context for code without one, and the id of this run of the app. */
public final class AppContextUtils {
    /** Set by PingbackSender.init2 and SdkInitializer.init. */
    public static Context appContext;

    /**
     * Computed once when the class loads, so every caller in a process shares it and a new process
     * gets a new one.
     */
    private static final String SID = UUID.randomUUID().toString().replace("-", "");

    private AppContextUtils() {
    }

    /** The session id: one per process, 32 hex characters. */
    public static String getSid() {
        return SID;
    }
}
