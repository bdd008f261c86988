/*
 * A process-wide singleton that keeps the ReportConfig and passes it, with fixed limits, to the
 * crash session and the crash handler. init must run before anything reads getConfig, such as
 * ReportUtils when it builds a report address.
 */
package com.qualafen.crashreporter;

import android.content.Context;

import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.core.CrashHandler;
import com.qualafen.crashreporter.core.CrashSession;
import com.qualafen.crashreporter.utils.DebugUtils;

/**
 * Entry of the crash reporter: init sets up the crash handler (crash logs, at most
 * MAX_REPORTS_PER_DAY uploads per crash kind a day, LOG_COUNT_MAX logs kept) and, when upload is
 * on, sends the logs earlier runs left.
 */
public final class ReporterManager {
    public static final int MAX_REPORTS_PER_DAY = 5;
    static final int LOG_COUNT_MAX = 10;
    private static final ReporterManager INSTANCE = new ReporterManager();

    /**
     * Null until init; volatile so threads reporting a crash see the config that init set.
     */
    private volatile ReportConfig config;

    private ReporterManager() {
    }

    public static ReporterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so two init calls cannot interleave; a second call replaces the config and
     * sets up both parts again.
     */
    public synchronized void init(Context context, ReportConfig config) {
        this.config = config;
        // The debug flag changes only when a collector is set; otherwise it keeps its earlier
        // value.
        if (config.getDataCollector() != null) {
            DebugUtils.setDebug(config.getDataCollector().isDebug());
        }
        // The session is set up before the handler, and both get the same config.
        CrashSession.getInstance().init(context, config.getProcessName(), config);
        CrashHandler.getInstance().init(context, MAX_REPORTS_PER_DAY, LOG_COUNT_MAX, config);
        // Pending logs are sent only after the handler is set up, and only when upload is enabled.
        if (config.isUploadEnabled()) {
            CrashHandler.getInstance().startSendingPendingReports();
        }
    }

    public ReportConfig getConfig() {
        return config;
    }

    /** The patch version: this app ships no patches. */
    public String getPchv() {
        return "";
    }

    /** xCrash stays installed for the life of the process, so there is nothing to stop. */
    public void stop() {
    }
}
