/*
 * Stand-in for xCrash (the app maker's crash-capture library, not fetched): its log manager under
 * the shrunk name the code uses (xcrash.c). a() lists the crash logs waiting in the log
 * directory, oldest first; a(File) tells whether a log is a Java crash's.
 */
package xcrash;

import java.io.File;
import java.util.Arrays;

public final class c_2 {
    static final String JAVA_SUFFIX = "_java.xc";
    static volatile String logDir;

    private c_2() {
    }

    public static File[] a() {
        File[] files = logDir == null ? null : new File(logDir).listFiles((dir, name) -> name.endsWith(".xc"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static boolean a(File log) {
        return log.getName().endsWith(JAVA_SUFFIX);
    }

    /** Deletes the oldest logs until at most keep remain. */
    static void trim(int keep) {
        File[] files = a();
        for (int i = 0; i < files.length - Math.max(keep, 0); i++) {
            files[i].delete();
        }
    }
}
