/*
 * Keeps one lazily created shared session; callers reach it only through getInstance, then call
 * init to store the context, session name and config.
 */
package com.qualafen.crashreporter.core;

import android.content.Context;

import com.qualafen.crashreporter.config.ReportConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 会话数据的单例持有者，保存初始化时传入的上下文、会话名、配置和开始时间。
public final class CrashSession
{
    private static CrashSession instance = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized CrashSession getInstance() {
        if (instance == null) {
            instance = new CrashSession();
        }
        return instance;
    }

    private CrashSession() {}

    public void init(Context context, String sessionName, ReportConfig config) {
        this.context = context;
        this.sessionName = sessionName;
        this.config = config;
        // A repeated init call replaces the stored values and resets the start time to now.
        startTime = new Date();
    }

    private Date startTime;
    private Context context;
    private String sessionName;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    private ReportConfig config;
}
