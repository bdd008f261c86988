/*
 * Configures the crash-reporting library when init is called. It builds a ReportConfig from fixed
 * ids, the app version and name, and the session user id, plus a DataCollector that the library
 * calls back. On a crash the collector stores the pingback id in the library config, sends an exit
 * pingback and then notifies the optional listener. stop shuts the library down through the same
 * ReporterManager singleton.
 */
package com.iqiyi.amoeba.crash;

import android.content.Context;

import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.util.AppInfoUtils;
import com.qualafen.crashreporter.ReporterManager;
import com.qualafen.crashreporter.config.DataCollector;
import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.config.ReportConfigBuilder;

import org.json.JSONObject;

public class CrashReporter {
    static CrashReporter instance;

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public interface OnCrashListener {
        void onCrash();
    }

    public void init(Context context, final OnCrashListener listener) {
        // Prefers the application context so the library does not keep an activity alive, and
        // falls back to the given context if that is null.
        Context c = context.getApplicationContext();
        if (c == null) {
            c = context;
        }
        DataCollector dataCollector = new DataCollector() {
            @Override
            public JSONObject getExtraInfo(String uid, boolean fastLog, int playerLogLevel) {
                JSONObject extraInfo = new JSONObject();
                // Only fastLog together with level 1 attaches a log file; every other call returns
                // an empty object.
                if (fastLog && playerLogLevel == 1) {
                    try {
                        String playPath = "kaku";
                        String lastPlayerLogCopyName = "/sdcard/amoebalog/" + playPath + ".log";
                        try {
                            String playLog = AppInfoUtils.readFileToString(lastPlayerLogCopyName);
                            // An empty file adds no key, and a read error is printed and likewise
                            // leaves the key out.
                            if (!playLog.isEmpty()) {
                                extraInfo.put("playerlog", playLog);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return extraInfo;
            }

            @Override
            public void onCrashed(JSONObject extraInfo, int errorCode, String errorMsg) {
                // The id is set before the exit pingback is sent, so the crash record carries the
                // current pingback id.
                ReporterManager.getInstance().getConfig().setIqid(PingbackSender.getInstance().getIqid());
                PingbackSender.getInstance().sendEndExit(StatConstants.codeFour);
                if (listener != null) {
                    listener.onCrash();
                }
            }

            @Override
            public boolean isDebug() {
                return false;
            }
        };

        ReportConfigBuilder configBuilder = new ReportConfigBuilder(c).setAppId("22").setChannel("2").setPlatform("113")
                .setAppVersion(AppInfoUtils.getAppVersionName(context))
                .setAppKey("YOUR_APP_KEY").setUserId(SessionStore.getInstance().getUserId())
                .setUploadEnabled(true).setAppName(AppInfoUtils.getAppName(context))
                .setDataCollector(dataCollector);
        ReportConfig config = configBuilder.build();
        // Any Throwable from library setup is printed by its root cause and swallowed, so a failed
        // setup does not reach the caller of init.
        try {
            ReporterManager.getInstance().init(context, config);
        } catch (Throwable tr) {
            org.apache.commons.lang3.exception.ExceptionUtils.printRootCauseStackTrace(tr);
        }
    }

    public void stop() {
        ReporterManager.getInstance().stop();
    }

}
