/*
 * One shared, mutable settings object for the analysis. FieldFinder and ObjectMapper keep a
 * reference to it, so changes made through getSettings reach every instance built with it.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

/** Settings of the heap-dump analysis. */
public class ProfilerConfig {
    private static final ProfilerConfig instance = new ProfilerConfig();
    private final Settings settings = new Settings();

    public static ProfilerConfig getInstance() {
        return instance;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Public fields with defaults; users read them on each use, not once at construction.
     */
    public static class Settings {
        /** FieldFinder goes down to a dominated object holding at least this share of its owner. */
        public double dominantShare = 0.7;
        /** Longest reference path ObjectMapper reports. */
        public int maxPathLength = 64;
    }
}
