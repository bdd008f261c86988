/*
 * Sends agent messages to logcat at debug level under one fixed tag.
 */
package com.velreren.qyapm.agent.android.logging;

import android.util.Log;

/** The agent's debug log. */
public class AgentLogger {
    public static void log(String msg) {
        Log.d("QYAPM", msg);
    }
}
