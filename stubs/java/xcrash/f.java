/*
 * Stand-in for xCrash (the app maker's crash-capture library, not fetched): its entry point under
 * the shrunk names the code uses, f.a(Context, f.a_2) with the builder f.a_2. Java crashes only:
 * it installs an uncaught-exception handler that writes a crash log (the section format d_2
 * reads) into the log directory, keeps at most the Java log count of such logs, calls the Java
 * callback, then hands the exception to the handler that was there before. Native crash capture,
 * a device-level part, is not rebuilt: the native settings are accepted and unused.
 */
package xcrash;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class f {
    private static Date startTime;

    private f() {
    }

    /** The init parameters. */
    public static final class a_2 {
        String logDir;
        String appVersion;
        int javaLogCountMax = 10;
        xcrash.a_2 javaCallback;

        /** Log directory. */
        public a_2 b(String logDir) {
            this.logDir = logDir;
            return this;
        }

        /** App version written into each log. */
        public a_2 a(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        /** Most Java crash logs kept. */
        public a_2 d(int javaLogCountMax) {
            this.javaLogCountMax = javaLogCountMax;
            return this;
        }

        public a_2 a(xcrash.a_2 javaCallback) {
            this.javaCallback = javaCallback;
            return this;
        }

        // Logcat line counts, dump limits and the native-crash settings: accepted, unused.
        public a_2 c(int n) {
            return this;
        }

        public a_2 b(int n) {
            return this;
        }

        public a_2 a(int n) {
            return this;
        }

        public a_2 h(int n) {
            return this;
        }

        public a_2 g(int n) {
            return this;
        }

        public a_2 f(int n) {
            return this;
        }

        public a_2 e(int n) {
            return this;
        }

        public a_2 b(xcrash.a_2 nativeCallback) {
            return this;
        }

        public a_2 c() {
            return this;
        }

        public a_2 b() {
            return this;
        }

        public a_2 a() {
            return this;
        }
    }

    private static volatile a_2 sParams;
    private static volatile String sPname;

    /** Installs the handler once; a later call only replaces the parameters. */
    public static synchronized int a(Context context, a_2 params) {
        startTime = new Date();
        sParams = params;
        sPname = context.getPackageName();
        c_2.logDir = params.logDir;
        new File(params.logDir).mkdirs();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof Handler)) {
            Thread.setDefaultUncaughtExceptionHandler(new Handler(Thread.getDefaultUncaughtExceptionHandler()));
        }
        return 0;
    }

    private static final class Handler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        Handler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                handle(sParams, sPname, thread, throwable);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }
    }

    private static void handle(a_2 params, String pname, Thread thread, Throwable throwable) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        Date now = new Date();
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        String text = section("Tombstone maker", "xCrash stand-in")
                + section("Crash type", "java")
                + section("Start time", format.format(startTime))
                + section("Crash time", format.format(now))
                + section("App version", params.appVersion)
                + section("API level", String.valueOf(Build.VERSION.SDK_INT))
                + section("Build fingerprint", Build.FINGERPRINT)
                + section("pid", String.valueOf(Process.myPid()))
                + section("tid", String.valueOf(thread.getId()))
                + section("pname", pname)
                + section("tname", thread.getName())
                + section("java stacktrace", stack.toString().trim());
        c_2.trim(params.javaLogCountMax - 1);
        String logPath = params.logDir + "/tombstone_" + String.format(Locale.US, "%020d", now.getTime()) + c_2.JAVA_SUFFIX;
        String emergency = null;
        try (Writer writer = new FileWriter(logPath)) {
            writer.write(text);
        } catch (Exception e) {
            logPath = null;
            emergency = text;
        }
        if (params.javaCallback != null) {
            params.javaCallback.a(logPath, emergency);
        }
    }

    private static String section(String name, String content) {
        return name + ":\n" + (content == null ? "" : content) + "\n\n";
    }
}
