/*
 * Writes step markers to logcat at verbose level under one fixed tag.
 */
package com.velreren.qyapm.agent.android.trace;

import android.util.Log;

/** Marks the agent's steps (start of a send, of a heap-dump analysis...) in the log. */
public class AgentTracer {
    public static void trace(String step) {
        Log.v("QYAPM-Trace", step);
    }
}
