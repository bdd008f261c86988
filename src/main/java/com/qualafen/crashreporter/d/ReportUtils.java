/*
 * Builds the crash report address from the configured server, the ReportConfig held by
 * ReporterManager and one NativeCrashStatistics. It also encodes the report text for a form post.
 */
package com.qualafen.crashreporter.d;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.qualafen.crashreporter.ReporterManager;
import com.qualafen.crashreporter.bean.NativeCrashStatistics;
import com.qualafen.crashreporter.config.ReportConfig;

import java.net.URLEncoder;
import java.util.Map;

public final class ReportUtils {
    /** The crash server; tests point it at a local server. */
    public static volatile String sReportUrl = System.getProperty("crash.url", "https://crash.qualafen.com/crash/report");

    private ReportUtils() {
    }

    /**
     * The report address with the app's fields (p1, v, u = iqid, pu = user, mkey = app key, os,
     * ua = model) and the statistics fields as query parameters.
     */
    public static String buildReportUrl(Context context, NativeCrashStatistics statistics, String appVersion) {
        // Needs ReporterManager.init to have run, since the config is used without a null check.
        ReportConfig config = ReporterManager.getInstance().getConfig();
        Uri.Builder builder = Uri.parse(sReportUrl).buildUpon()
                .appendQueryParameter("p1", config.getP1())
                .appendQueryParameter("v", appVersion == null ? config.getAppVersion() : appVersion)
                .appendQueryParameter("u", config.getIqid())
                .appendQueryParameter("pu", config.getUserId())
                .appendQueryParameter("mkey", config.getAppKey())
                .appendQueryParameter("os", Build.VERSION.RELEASE)
                .appendQueryParameter("ua", Build.MODEL);
        // Statistics follow the app fields in their map order; the Uri builder percent-encodes
        // every name and value.
        for (Map.Entry<String, String> entry : statistics.getParams().entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /** The report JSON as the value of the msg form field: URL-encoded UTF-8. */
    public static String encodeMessage(String message) {
        try {
            // Spaces become + and other reserved characters %XX; for example {"a":1} becomes
            // %7B%22a%22%3A1%7D.
            return URLEncoder.encode(message, "UTF-8");
        } catch (Exception e) {
            // UTF-8 is always supported, so this is reached only by a null message or another
            // runtime failure.
            return "";
        }
    }
}
