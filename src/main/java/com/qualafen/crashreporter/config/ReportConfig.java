/*
 * A plain holder whose fields are written by ReportConfigBuilder in the same package and read
 * through the getters.
 */
package com.qualafen.crashreporter.config;

/** Settings of the crash reporter, made by ReportConfigBuilder. */
public class ReportConfig {
    /**
     * Strings start empty rather than null, so a field that was never set still yields a value
     * when joined or sent.
     */
    String appId = "";
    String channel = "";
    String platform = "";
    String appVersion = "";
    String appKey = "";
    String appName = "";
    String userId = "";
    String processName = "";
    String buildTime = "";
    /**
     * crpo starts as "0".
     */
    String crpo = "0";
    String crplg = "";
    String crplgv = "";
    /**
     * False by default, so ReporterManager.init sends no pending reports unless upload was turned
     * on.
     */
    boolean uploadEnabled;
    DataCollector dataCollector;
    /**
     * The only field that changes after build; volatile so a value set on one thread is seen when
     * another thread builds a report URL.
     */
    private volatile String iqid = "";

    /**
     * Package-private, so configs come only from ReportConfigBuilder.
     */
    ReportConfig() {
    }

    /** appId_channel_platform, e.g. "22_2_113". */
    public String getP1() {
        return appId + "_" + channel + "_" + platform;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }

    /** The process whose launch crashes are counted: the app's package. */
    public String getProcessName() {
        return processName;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public String getCrpo() {
        return crpo;
    }

    public String getCrplg() {
        return crplg;
    }

    public String getCrplgv() {
        return crplgv;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public DataCollector getDataCollector() {
        return dataCollector;
    }

    public String getIqid() {
        return iqid;
    }

    /**
     * ReportUtils reads this on every URL it builds, so a new value applies to the next report.
     */
    public void setIqid(String iqid) {
        this.iqid = iqid;
    }
}
