/*
 * Contract the Logger facade forwards to: write a tagged message built from parts, and report
 * whether writing is on.
 */
package com.velreren.c.a.init.log;

public interface LogSink {

    void log(String tag, Object... args);

    boolean isEnabled();
}
