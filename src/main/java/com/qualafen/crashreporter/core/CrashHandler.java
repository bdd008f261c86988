/*
 * Turns crash logs into JSON reports and posts them over HTTP, throttled by per-day counters kept
 * in shared preferences. init hands over two callbacks that route Java and native crashes into
 * handleCrash. handleCrash may post a report at once, then appends URL parameters, storage figures
 * and collected app data to the log as named sections. Later, sendPendingReports walks the
 * remaining logs, rebuilds each report with buildReportJson and sends it through sendAndArchive,
 * which deletes the log and bumps the daily counter on success. The public methods rely on the
 * context, config and limits that init stores, so init must run first.
 */
package com.qualafen.crashreporter.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.qualafen.crashreporter.ReporterManager;
import com.qualafen.crashreporter.bean.NativeCrashStatistics;
import com.qualafen.crashreporter.config.DataCollector;
import com.qualafen.crashreporter.config.ReportConfig;
import com.qualafen.crashreporter.d.FileUtils;
import com.qualafen.crashreporter.d.NetworkUtils;
import com.qualafen.crashreporter.d.ReportUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import xcrash.f;

public final class CrashHandler {
    /**
     * Single shared instance; the private constructor leaves getInstance as the only way to reach
     * it.
     */
    private static final CrashHandler instance = new CrashHandler();
    /**
     * Maps the labels read from a crash-info map to JSON keys, each with a conversion type and a
     * flag saying whether it goes under AppData or at the report's top level; built once in the
     * static block and never changed.
     */
    private static final Map<String, KeyMapping> keyMappings;
    private Context context;
    private ReportConfig config;
    private String crashDir;
    private DataCollector dataCollector;
    /**
     * Wall-clock milliseconds at init; handleCrash treats crashes within 10 s of it as launch
     * crashes and, within 15 s, sends native reports immediately.
     */
    private long initTime;
    /**
     * Cap applied separately to the Java and native counts; once today's count reaches it, new
     * logs are deleted instead of reported.
     */
    private int maxReportsPerDay;
    /**
     * Day stamp stored next to each daily counter; the stored string is compared whole, so any
     * mismatch counts as a new day.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final String logTag = "xcrash.wrapper";
    /**
     * Process name from the config; launch counters are only bumped when it equals the context's
     * package name.
     */
    private String appPackage;
    /**
     * Set as the last step of init; startSendingPendingReports and sendPendingReports return early
     * until then.
     */
    private boolean initialized = false;

    /**
     * Byte totals kept as decimal strings, because they are copied both into report JSON fields
     * and into text sections of the log.
     */
    private class StorageStats {
        String totalDisk;
        String totalSdcard;
        String usedDisk;
        String usedSdcard;

        StorageStats(String totalDisk, String usedDisk, String totalSdcard, String usedSdcard) {
            this.totalDisk = totalDisk;
            this.usedDisk = usedDisk;
            this.totalSdcard = totalSdcard;
            this.usedSdcard = usedSdcard;
        }
    }

    static {
        HashMap map = new HashMap();
        // The one-argument KeyMapping puts the value as a plain string at the report's top level.
        map.put("Tombstone maker", new KeyMapping("XcrashVer"));
        map.put("Start time", new KeyMapping("StartTime"));
        map.put("Crash time", new KeyMapping("CrashTime"));
        map.put("CPU loadavg", new KeyMapping("CpuLoadavg"));
        map.put("CPU online", new KeyMapping("CpuOnline"));
        map.put("CPU offline", new KeyMapping("CpuOffline"));
        // Memory totals arrive with a " kB" suffix and are converted to bytes by putMappedValue.
        map.put("System memory total", new KeyMapping("TotalMemory", ValueType.STR_KB, false));
        map.put("System memory used", new KeyMapping("UsedMemory", ValueType.STR_KB, false));
        map.put("Process memory RSS", new KeyMapping("ProcRSS", ValueType.STR, true));
        map.put("Process memory PSS", new KeyMapping("ProcPSS", ValueType.STR, true));
        map.put("Number of threads", new KeyMapping("NumOfThreads", ValueType.STR, true));
        map.put("Rooted", new KeyMapping("Rooted", ValueType.STR, true));
        map.put("API level", new KeyMapping("ApiLevel"));
        map.put("ABI list", new KeyMapping("AbiList", ValueType.STR, true));
        map.put("Build fingerprint", new KeyMapping("Fingerprint"));
        map.put("pid", new KeyMapping("Pid", ValueType.INT, false));
        map.put("tid", new KeyMapping("Tid", ValueType.INT, false));
        map.put("pname", new KeyMapping("Pname"));
        map.put("tname", new KeyMapping("Tname"));
        map.put("signal", new KeyMapping("Signal"));
        map.put("code", new KeyMapping("SignalCode"));
        map.put("fault addr", new KeyMapping("FaultAddr"));
        map.put("registers", new KeyMapping("Registers"));
        map.put("backtrace", new KeyMapping("Backtrace"));
        map.put("build id", new KeyMapping("BuildId", ValueType.STR, true));
        map.put("stack", new KeyMapping("Stack"));
        map.put("memory near", new KeyMapping("MemoryAndCode"));
        map.put("memory map", new KeyMapping("MemoryMap", ValueType.STR, true));
        // Logcat text is URL-encoded before it goes into the JSON.
        map.put("logcat", new KeyMapping("Logcat", ValueType.STR_URL_ENC, false));
        map.put("open files", new KeyMapping("OpenFiles", ValueType.STR, true));
        map.put("other threads", new KeyMapping("OtherThreads", ValueType.STR, true));
        map.put("java stacktrace", new KeyMapping("JavaBacktrace"));
        map.put("xcrash error", new KeyMapping("BacktraceDebug"));
        map.put("xcrash error debug", new KeyMapping("xCrashDebug", ValueType.STR, true));
        keyMappings = Collections.unmodifiableMap(map);
    }

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Builds the upload URL from values recovered out of a stored log; unlike postCurrentReport it
     * passes "2" as the second statistics field. The fourth field is "0" for a Java crash and "1"
     * for a native one.
     */
    private String postNativeReport(String appVersion, String crpo, String pchv, String crplg, String crplgv, boolean isJavaCrash) {
        return ReportUtils.buildReportUrl(this.context, new NativeCrashStatistics("5", "2", crpo, isJavaCrash ? "0" : "1", crplg, "", crplgv, pchv), appVersion);
    }

    /**
     * Builds the upload URL for a crash sent at once, taking every parameter from the current
     * config and ReporterManager.
     */
    private String postCurrentReport(String appVersion, boolean isJavaCrash) {
        return ReportUtils.buildReportUrl(this.context, new NativeCrashStatistics("5", "0", this.config.getCrpo(), isJavaCrash ? "0" : "1", this.config.getCrplg(), "", this.config.getCrplgv(), ReporterManager.getInstance().getPchv()), appVersion);
    }

    /**
     * Picks the first non-empty of the trimmed map value, the trimmed fallback and the trimmed
     * default, else "". Example: map {"url__crpo": "  "}, fallback "", default "0" gives "0".
     * fallback is only read when the map value is absent or empty, and then must not be null;
     * defaultValue likewise.
     */
    private String pickValue(Map<String, String> map, String key, String fallback, String defaultValue) {
        String value;
        if (map.containsKey(key)) {
            value = map.get(key);
            if (value != null) {
                value = value.trim();
            }
        } else {
            value = null;
        }
        if (TextUtils.isEmpty(value)) {
            value = fallback.trim();
        }
        if (TextUtils.isEmpty(value)) {
            value = defaultValue.trim();
        }
        return !TextUtils.isEmpty(value) ? value : "";
    }

    /**
     * Builds the report JSON from a crash-info map. Entries with an empty key or null/empty value
     * are skipped. A key "section__X" becomes top-level X (e.g. "section__TotalDisk" gives
     * "TotalDisk"), "appdata__X" becomes AppData.X, and the length check above 9 ignores a bare
     * prefix. Every other key goes through putMappedValue, so labels absent from keyMappings are
     * dropped.
     */
    private JSONObject buildReportJson(Map<String, String> map, boolean isJavaCrash) {
        JSONObject report = new JSONObject();
        JSONObject appData = new JSONObject();
        try {
            report.put("AppData", appData);
        } catch (Exception e) {
            // With no AppData object, both the section__ and appdata__ branches skip their
            // entries.
            appData = null;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey().trim();
            String value = entry.getValue();
            if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                continue;
            }
            // For Java crashes the stack trace becomes CrashMsg and never reaches the
            // JavaBacktrace mapping.
            if (isJavaCrash && key.equals("java stacktrace")) {
                try {
                    report.put("CrashMsg", entry.getValue());
                } catch (Exception e2) {
                }
            } else if (!key.startsWith("section__") || key.length() <= 9) {
                if (!key.startsWith("appdata__") || key.length() <= 9) {
                    putMappedValue(report, appData, key, value);
                } else if (appData != null) {
                    try {
                        appData.put(key.substring(9), value.trim());
                    } catch (Exception e3) {
                    }
                }
            } else if (appData != null) {
                try {
                    report.put(key.substring(9), value.trim());
                } catch (Exception e4) {
                }
            }
        }
        return report;
    }

    /**
     * Writes one section as a blank-line-separated "name:" header followed by the content; a null
     * content leaves the header with an empty body. Flushing after each section keeps already
     * written sections on disk if a later write throws.
     */
    private void writeSection(BufferedWriter bufferedWriter, String name, String content) throws IOException {
        bufferedWriter.write("\n\n" + name + ":\n");
        if (content != null) {
            bufferedWriter.write(content);
        }
        bufferedWriter.write("\n\n");
        bufferedWriter.flush();
    }

    /**
     * Increments a plain counter that has no day stamp, only in the process whose configured name
     * equals the package name. Mode 4 is MODE_MULTI_PROCESS, and commit writes synchronously
     * before the crash handling goes on.
     */
    private void incrementCounter(String key) {
        if (this.appPackage.equals(this.context.getPackageName())) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("crash_reporter", 4);
            int count = sharedPreferences.getInt(key, 0) + 1;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(key, count);
            editor.commit();
        }
    }

    private void onJavaCrash(final String logPath, final String emergency) {
        handleCrash(logPath, emergency, true);
    }

    /**
     * Common crash path. In order it counts launch crashes, enforces the daily cap, decides
     * whether to send now, builds the report when sending or when a data collector exists, posts
     * it, and finally appends sections to any log that is still on disk.
     */
    private void handleCrash(String logPath, String emergency, boolean isJavaCrash) {
        Map<String, String> crashInfo;
        JSONObject report;
        String appVersion;
        Log.d("xcrash.wrapper", (isJavaCrash ? "java" : "native") + "crash, logPath: " + (logPath != null ? logPath : "(null)") + ", emergency: " + (emergency != null ? emergency : "(null)"));
        long time = new Date().getTime();
        // a crash within the first seconds after init counts as a launch crash
        if (time >= this.initTime && time - this.initTime < 10000) {
            if (isJavaCrash) {
                incrementJavaLaunchCount();
            } else {
                incrementNativeLaunchCount();
            }
        }
        // Over the cap the log is deleted and nothing is sent or appended; the launch counter was
        // still bumped above.
        if ((isJavaCrash ? getJavaCrashCountToday() : getNativeCrashCountToday()) >= this.maxReportsPerDay) {
            if (!TextUtils.isEmpty(logPath)) {
                File file = new File(logPath);
                if (file.exists()) {
                    file.delete();
                    return;
                }
                return;
            }
            return;
        }
        // Sending now needs a network plus one of: an emergency string, a Java crash, or a crash
        // within 15 s of init. A native crash outside that window with no emergency is left on
        // disk for sendPendingReports.
        boolean sendNow = NetworkUtils.isNetworkAvailable(this.context) && (emergency != null || isJavaCrash || (time >= this.initTime && time - this.initTime < 15000));
        Log.d("xcrash.wrapper", "send immediately = " + (sendNow ? "true" : "false"));
        // Always computed, because the log sections need the figures even when nothing is sent
        // now.
        StorageStats storageStats = getStorageStats();
        BufferedWriter bufferedWriter = null;
        // The map is only built when something will read it; otherwise report stays null and the
        // collector receives null.
        if (sendNow || this.dataCollector != null) {
            Map<String, String> parsedInfo = xcrash.d_2.a(logPath, emergency);
            crashInfo = parsedInfo;
            report = buildReportJson(parsedInfo, isJavaCrash);
        } else {
            crashInfo = null;
            report = null;
        }
        if (crashInfo == null || !crashInfo.containsKey("App version")) {
            appVersion = null;
        } else {
            appVersion = crashInfo.get("App version");
        }
        JSONObject collectedData = null;
        if (this.dataCollector != null) {
            // Crash type 3 marks a Java crash and 1 a native one, for both collector calls;
            // collector exceptions are printed so crash handling continues.
            int crashType = isJavaCrash ? 3 : 1;
            try {
                this.dataCollector.onCrashed(report, crashType, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                collectedData = this.dataCollector.getExtraInfo(this.appPackage, true, isJavaCrash ? 3 : 1);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // report is non-null here, since sendNow forced the branch that builds it.
        if (sendNow) {
            try {
                report.put("TotalDisk", storageStats.totalDisk);
                report.put("UsedDisk", storageStats.usedDisk);
                report.put("TotalSdcard", storageStats.totalSdcard);
                report.put("UsedSdcard", storageStats.usedSdcard);
            } catch (Exception e3) {
            }
            if (collectedData != null) {
                try {
                    // Collected values only fill keys that AppData does not already hold, so
                    // values taken from the log take precedence.
                    JSONObject appData = report.getJSONObject("AppData");
                    if (appData != null) {
                        Iterator<String> keys = collectedData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!appData.has(key)) {
                                appData.put(key, collectedData.getString(key));
                            }
                        }
                    }
                } catch (Exception e4) {
                }
            }
            // Uses current config values, not the url__ sections, because this crash's log has not
            // had them appended yet.
            final String url = postCurrentReport(appVersion, isJavaCrash);
            final String message = report.toString();
            // network access is not allowed on the main thread, so send from a helper thread and wait for it
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CrashHandler.this.sendAndArchive(url, message, logPath, isJavaCrash);
                    }
                }, "CrashReporter tmp sender");
                thread.start();
                try {
                    thread.join();
                    Log.d("xcrash.wrapper", "join return");
                } catch (Exception e5) {
                }
            } else {
                sendAndArchive(url, message, logPath, isJavaCrash);
            }
        }
        // After a successful send sendAndArchive has deleted the log, so this returns; otherwise
        // the sections below let sendPendingReports rebuild the report later.
        if (TextUtils.isEmpty(logPath) || !new File(logPath).exists()) {
            return;
        }
        // append the report parameters to the log so a later upload can rebuild the report
        try {
            bufferedWriter = new BufferedWriter(new FileWriter(logPath, true));
            writeSection(bufferedWriter, "url__pchv", ReporterManager.getInstance().getPchv());
            writeSection(bufferedWriter, "url__crpo", this.config.getCrpo());
            writeSection(bufferedWriter, "url__crplg", this.config.getCrplg());
            writeSection(bufferedWriter, "url__crplgv", this.config.getCrplgv());
            writeSection(bufferedWriter, "section__BuildTime", this.config.getBuildTime());
            writeSection(bufferedWriter, "section__TotalDisk", storageStats.totalDisk);
            writeSection(bufferedWriter, "section__UsedDisk", storageStats.usedDisk);
            writeSection(bufferedWriter, "section__TotalSdcard", storageStats.totalSdcard);
            writeSection(bufferedWriter, "section__UsedSdcard", storageStats.usedSdcard);
            // The appdata__ prefix makes buildReportJson route these values back into AppData.
            if (collectedData != null) {
                Iterator<String> keys = collectedData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = collectedData.getString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        writeSection(bufferedWriter, "appdata__" + key, value);
                    }
                }
            }
        } catch (Exception e6) {
            e6.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (Exception e7) {
                }
            }
        }
    }

    /**
     * Stores one mapped value in the top-level report or in AppData, as keyMapping.inAppData says,
     * and skips the value if that key is already present, so the first value for a key is kept.
     * Example for STR_KB: "2048 kB" gives "2097152"; values without the suffix pass through
     * unchanged. A value that fails to parse as INT is printed and left out.
     */
    private static void putMappedValue(JSONObject report, JSONObject appData, String key, String value) {
        try {
            KeyMapping keyMapping = keyMappings.get(key);
            // The report parameter is reassigned to the chosen target, and a null AppData skips
            // the value.
            if (keyMapping != null && (report = keyMapping.inAppData ? appData : report) != null && !report.has(keyMapping.jsonKey)) {
                switch (keyMapping.valueType) {
                    case INT:
                        report.put(keyMapping.jsonKey, Integer.parseInt(value));
                        break;
                    case STR_KB:
                        if (value.endsWith(" kB")) {
                            value = "" + (Long.parseLong(value.split(" ")[0]) * 1024);
                        }
                        report.put(keyMapping.jsonKey, value);
                        break;
                    case STR_URL_ENC:
                        report.put(keyMapping.jsonKey, URLEncoder.encode(value));
                        break;
                    case STR:
                        report.put(keyMapping.jsonKey, value);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the message; on an HTTP 200 it copies the log to java_crash_last or native_crash_last
     * in crashDir, deletes the log and increments today's counter. On failure the log and counter
     * are left alone, so the log is retried on a later pass.
     */
    private boolean sendAndArchive(String url, String message, String logPath, boolean isJavaCrash) {
        boolean sent = postData(url, message);
        if (sent) {
            if (!TextUtils.isEmpty(logPath)) {
                File file = new File(logPath);
                // keep a copy of the last sent log before removing it
                FileUtils.copyFile(file, new File(this.crashDir + "/" + (isJavaCrash ? "java_crash_last" : "native_crash_last")));
                file.delete();
            }
            if (isJavaCrash) {
                incrementJavaCountToday();
            } else {
                incrementNativeCountToday();
            }
        }
        return sent;
    }

    private void onNativeCrash(final String logPath, final String emergency) {
        handleCrash(logPath, emergency, false);
    }

    /**
     * Returns today's stored count, or, when the stored day differs, writes today's date with a
     * zero count and returns 0, so the first read on a new day resets the counter.
     */
    private int getDailyCount(String countKey, String dateKey) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("crash_reporter", 4);
        String today = this.dateFormat.format(new Date());
        if (today.equals(sharedPreferences.getString(dateKey, ""))) {
            return sharedPreferences.getInt(countKey, 0);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(dateKey, today);
        editor.putInt(countKey, 0);
        editor.commit();
        return 0;
    }

    /**
     * Adds one to today's count, or starts again at 1 on a new day. Example: jdate holding an
     * earlier day with jcount 4 returns 1 and stores today's date.
     */
    private int incrementDailyCount(String countKey, String dateKey) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("crash_reporter", 4);
        String today = this.dateFormat.format(new Date());
        String savedDate = sharedPreferences.getString(dateKey, "");
        int count = sharedPreferences.getInt(countKey, 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int newCount = 1;
        if (today.equals(savedDate)) {
            newCount = count + 1;
        } else {
            editor.putString(dateKey, today);
        }
        editor.putInt(countKey, newCount);
        editor.commit();
        return newCount;
    }

    /**
     * Sends a form-encoded POST whose body is "msg=" followed by the encoded message; only a 200
     * response counts as success, and any exception yields false.
     */
    private boolean postData(String url, String message) {
        OutputStream outputStream = null;
        boolean success = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputStream = connection.getOutputStream();
            outputStream.write("msg=".getBytes());
            outputStream.write(ReportUtils.encodeMessage(message).getBytes());
            outputStream.flush();
            if (connection.getResponseCode() == 200) {
                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e2) {
                }
            }
        }
        return success;
    }

    /**
     * Removes every file in crashDir ending in .dmp, .xc or .xca, whether or not it was sent; any
     * failure is caught and printed.
     */
    private void deleteOldLogs() {
        try {
            File file = new File(this.crashDir);
            if (file.exists()) {
                for (File logFile : file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".dmp") || name.endsWith(".xc") || name.endsWith(".xca");
                    }
                })) {
                    logFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The four counter wrappers pair count and date keys: jcount/jdate for Java, ncount/ndate for
     * native; launch counters use jlcount and nlcount.
     */
    private int getJavaCrashCountToday() {
        return getDailyCount("jcount", "jdate");
    }

    private int getNativeCrashCountToday() {
        return getDailyCount("ncount", "ndate");
    }

    private int incrementJavaCountToday() {
        return incrementDailyCount("jcount", "jdate");
    }

    private int incrementNativeCountToday() {
        return incrementDailyCount("ncount", "ndate");
    }

    private void incrementJavaLaunchCount() {
        incrementCounter("jlcount");
    }

    private void incrementNativeLaunchCount() {
        incrementCounter("nlcount");
    }

    /**
     * Measures the data partition and external storage: total is blockSize × blockCount, used is
     * blockSize × (blockCount − availableBlocks). Casting to long before multiplying keeps large
     * sizes from wrapping. Example: 4096-byte blocks, 1,000,000 blocks, 250,000 available gives
     * total "4096000000" and used "3072000000".
     */
    private StorageStats getStorageStats() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        String totalDisk = Long.toString((long) statFs.getBlockSize() * statFs.getBlockCount());
        String usedDisk = Long.toString((long) statFs.getBlockSize() * (statFs.getBlockCount() - statFs.getAvailableBlocks()));
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        StatFs sdcardStatFs = new StatFs(externalStorageDirectory.getPath());
        return new StorageStats(totalDisk, usedDisk, Long.toString((long) sdcardStatFs.getBlockSize() * sdcardStatFs.getBlockCount()), Long.toString((long) sdcardStatFs.getBlockSize() * (sdcardStatFs.getBlockCount() - sdcardStatFs.getAvailableBlocks())));
    }

    /**
     * Stores the context, limits and config, stamps initTime, and sets crashDir to app/crash under
     * the app's files directory. It then passes crashDir, the app version, both limits and two
     * callbacks into a builder chain whose result goes to f.a; the first callback forwards to
     * onJavaCrash, the second to onNativeCrash.
     */
    public void init(Context context, int maxReportsPerDay, int logCountMax, ReportConfig reportConfig) {
        this.context = context;
        this.maxReportsPerDay = maxReportsPerDay;
        this.config = reportConfig;
        this.appPackage = reportConfig.getProcessName();
        this.dataCollector = reportConfig.getDataCollector();
        this.initTime = new Date().getTime();
        this.crashDir = context.getFilesDir() + "/app/crash";
        f.a(context, new f.a_2().b(this.crashDir).a(reportConfig.getAppVersion()).d(logCountMax).c(50).b(50).a(maxReportsPerDay).a(new xcrash.a_2() {
            @Override
            public void a(String logPath, String emergency) {
                CrashHandler.this.onJavaCrash(logPath, emergency);
            }
        }).h(logCountMax).g(50).f(50).e(maxReportsPerDay).b(new xcrash.a_2() {
            @Override
            public void a(String logPath, String emergency) {
                CrashHandler.this.onNativeCrash(logPath, emergency);
            }
        }).c().b().a());
        this.initialized = true;
    }

    /**
     * synchronized covers only the check and the thread start; each call that passes the check
     * starts its own sending thread.
     */
    public synchronized void startSendingPendingReports() {
        if (this.initialized && NetworkUtils.isNetworkAvailable(this.context)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CrashHandler.this.sendPendingReports();
                }
            }, "CrashReporter Thread").start();
        }
    }

    /**
     * Walks the files returned by xcrash.c_2.a() and sends at most one report per file. Today's
     * counts are read once before the loop, so sends made during the loop do not change the cap
     * checks.
     */
    public void sendPendingReports() {
        JSONObject appData;
        if (!this.initialized) {
            return;
        }
        File[] files = xcrash.c_2.a();
        if (files.length == 0) {
            return;
        }
        long time = new Date().getTime();
        int javaCrashCountToday = getJavaCrashCountToday();
        int nativeCrashCountToday = getNativeCrashCountToday();
        Log.d("xcrash.wrapper", "sending log: javaCrashCount = " + javaCrashCountToday + ", nativeCrashCount = " + nativeCrashCountToday);
        long previousModified = 0;
        for (File file : files) {
            long lastModified = previousModified;
            try {
                boolean isJavaCrash = xcrash.c_2.a(file);
                // lastModified becomes previousModified after each file; previousModified starts
                // at 0, so the first file passes the gap test.
                lastModified = file.lastModified();
                // A file whose crash type has already reached today's cap is deleted unsent.
                if ((!isJavaCrash || javaCrashCountToday < this.maxReportsPerDay) && (isJavaCrash || nativeCrashCountToday < this.maxReportsPerDay)) {
                    // logs written close to the previous one or older than two days are dropped
                    if (Math.abs(lastModified - previousModified) >= 15000 && Math.abs(time - lastModified) <= 172800000) {
                        Map<String, String> crashInfo = xcrash.d_2.a(file);
                        JSONObject report = buildReportJson(crashInfo, isJavaCrash);
                        try {
                            appData = report.getJSONObject("AppData");
                        } catch (Exception e) {
                            appData = null;
                        }
                        // Collected data is asked for with the log's own process name and false as
                        // the second argument, unlike the immediate path.
                        if (this.dataCollector != null) {
                            String processName = crashInfo.get("pname");
                            if (processName == null) {
                                processName = "";
                            }
                            if (appData != null) {
                                JSONObject collectedData = null;
                                try {
                                    collectedData = this.dataCollector.getExtraInfo(processName, false, isJavaCrash ? 3 : 1);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                if (collectedData != null) {
                                    try {
                                        Iterator<String> keys = collectedData.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            if (!appData.has(key)) {
                                                appData.put(key, collectedData.getString(key));
                                            }
                                        }
                                    } catch (Exception e3) {
                                    }
                                }
                            }
                        }
                        // Values saved as url__ sections by handleCrash take precedence over the
                        // current config; crpo falls back to "0", and crplg and crplgv to "".
                        String appVersion = pickValue(crashInfo, "App version", this.config.getAppVersion(), "");
                        String pchv = pickValue(crashInfo, "url__pchv", ReporterManager.getInstance().getPchv(), "");
                        String crpo = pickValue(crashInfo, "url__crpo", this.config.getCrpo(), "0");
                        String crplg = pickValue(crashInfo, "url__crplg", "", "");
                        String crplgv = pickValue(crashInfo, "url__crplgv", "", "");
                        // The absolute path lets sendAndArchive copy and delete this log once the
                        // post succeeds.
                        sendAndArchive(postNativeReport(appVersion, crpo, pchv, crplg, crplgv, isJavaCrash), report.toString(), file.getAbsolutePath(), isJavaCrash);
                    } else {
                        file.delete();
                    }
                } else {
                    file.delete();
                }
            } catch (Exception e4) {
                e4.printStackTrace();
            }
            previousModified = lastModified;
        }
        // Runs after every file has been tried, so logs whose send failed are also removed here.
        deleteOldLogs();
    }

    /**
     * Resets both launch counters; apply writes asynchronously, unlike the commits in the crash
     * path.
     */
    public void clearLaunchCounts() {
        SharedPreferences.Editor editor = this.context.getSharedPreferences("crash_reporter", 4).edit();
        editor.putInt("jlcount", 0);
        editor.putInt("nlcount", 0);
        editor.apply();
    }

    /**
     * Returns the Java launch count in end and the native launch count in start.
     */
    public IntPair getLaunchCounts() {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("crash_reporter", 4);
        IntPair launchCounts = new IntPair();
        launchCounts.end = sharedPreferences.getInt("jlcount", 0);
        launchCounts.start = sharedPreferences.getInt("nlcount", 0);
        return launchCounts;
    }

    /**
     * Target for one crash-info label: JSON key, conversion type, and whether it lives under
     * AppData.
     */
    private static class KeyMapping {
        String jsonKey;
        ValueType valueType;
        boolean inAppData;

        KeyMapping(String jsonKey) {
            this.jsonKey = jsonKey;
            this.valueType = ValueType.STR;
            this.inAppData = false;
        }

        KeyMapping(String jsonKey, ValueType valueType, boolean inAppData) {
            this.jsonKey = jsonKey;
            this.valueType = valueType;
            this.inAppData = inAppData;
        }
    }

    /**
     * Conversions applied by putMappedValue: INT parses an integer, STR stores as is, STR_KB turns
     * " kB" values into bytes, STR_URL_ENC URL-encodes.
     */
    enum ValueType {
        INT,
        STR,
        STR_KB,
        STR_URL_ENC
    }
}
