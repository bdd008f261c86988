/*
 * Implemented by the app and passed in through ReportConfigBuilder.setDataCollector; the reporter
 * calls back into it.
 */
package com.qualafen.crashreporter.config;

import org.json.JSONObject;

/** The app's part in a crash report: extra data for the report, and what to do on a crash. */
public interface DataCollector {
    /**
     * Extra AppData entries. uid is the crashed process; fastLog is true at crash time and false
     * for a later upload; playerLogLevel is the crash kind (3 Java, 1 native).
     */
    JSONObject getExtraInfo(String uid, boolean fastLog, int playerLogLevel);

    /** Called at crash time with the report built so far (may be null), the crash kind and a message. */
    void onCrashed(JSONObject extraInfo, int errorCode, String errorMsg);

    /**
     * Read once, in ReporterManager.init, to set DebugUtils, and only when a collector was given.
     */
    boolean isDebug();
}
