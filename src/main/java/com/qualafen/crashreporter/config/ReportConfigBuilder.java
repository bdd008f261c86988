/*
 * Fills one ReportConfig field by field. Every setter returns the builder for chaining, and build
 * hands out that same config object.
 */
package com.qualafen.crashreporter.config;

import android.content.Context;

public class ReportConfigBuilder {
    private final ReportConfig config = new ReportConfig();

    public ReportConfigBuilder(Context context) {
        // The process name always comes from the context's package name; no setter changes it.
        config.processName = context.getPackageName();
    }

    public ReportConfigBuilder setAppId(String appId) {
        // A null argument is stored as given, replacing the empty default.
        config.appId = appId;
        return this;
    }

    public ReportConfigBuilder setChannel(String channel) {
        config.channel = channel;
        return this;
    }

    public ReportConfigBuilder setPlatform(String platform) {
        config.platform = platform;
        return this;
    }

    public ReportConfigBuilder setAppVersion(String appVersion) {
        config.appVersion = appVersion;
        return this;
    }

    public ReportConfigBuilder setAppKey(String appKey) {
        config.appKey = appKey;
        return this;
    }

    public ReportConfigBuilder setUserId(String userId) {
        config.userId = userId;
        return this;
    }

    public ReportConfigBuilder setUploadEnabled(boolean uploadEnabled) {
        config.uploadEnabled = uploadEnabled;
        return this;
    }

    public ReportConfigBuilder setAppName(String appName) {
        config.appName = appName;
        return this;
    }

    /**
     * Optional; without a collector, ReporterManager.init leaves the debug flag unchanged.
     */
    public ReportConfigBuilder setDataCollector(DataCollector dataCollector) {
        config.dataCollector = dataCollector;
        return this;
    }

    /**
     * No copy is made: a setter called after build changes the config already returned, and every
     * build returns the same object.
     */
    public ReportConfig build() {
        return config;
    }
}
