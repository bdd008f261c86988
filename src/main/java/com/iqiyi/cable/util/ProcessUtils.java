/*
 * Finds the name of the current process and compares it with the package name or with a given
 * process name. getProcessName keeps the first non-empty name it finds in a static field. To find
 * the name, it first looks in ActivityManager's list of running processes for an entry with this
 * process's pid, then falls back to reading /proc/<pid>/cmdline and accepts that only if it
 * contains the package name. isProcessRunning does a separate exact-name scan of the same
 * running-process list.
 */
package com.iqiyi.cable.util;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class ProcessUtils {

    /**
     * Holds the cached name; null and empty results are never stored, so a failed lookup is
     * retried on the next call.
     */
    private static String processName;

    private static String readProcessName(int pid) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String procName = in.readLine();
            if (!TextUtils.isEmpty(procName)) {
                // cmdline ends in NUL bytes, and trim removes them because trim strips every
                // character up to U+0020.
                procName = procName.trim();
            }
            return procName;
        } catch (Exception exception) {
            // On any read error the method logs it and ends up returning null.
            CableLogger.error("Process", "getProcessName read is fail. exception=%s", exception);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exception) {
                    CableLogger.error("Process", "getProcessName close is fail. exception=%s", exception);
                }
            }
        }
        return null;
    }

    public static boolean isMainProcess(Context context) {
        String processName = ProcessUtils.getProcessName(context);
        String packageName = context.getPackageName();
        return TextUtils.equals(processName, packageName);
    }

    public static boolean isCurrentProcess(Context context, String process) {
        // 当进程名为空时，直接和主进程对比
        if (TextUtils.isEmpty(process)) {
            return isMainProcess(context);
        }
        if (process.contains(":")) {
            String packageName = context.getPackageName();
            // A name with a colon is prefixed with the package name, so ":push" in package
            // "com.example.app" becomes "com.example.app:push".
            process = packageName + process;
        }
        String currentProcessName = ProcessUtils.getProcessName(context);
        // If the current name can't be found it is null, and equals then returns false.
        return process.equals(currentProcessName);
    }

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        String name = findProcessName(context);
        if (!TextUtils.isEmpty(name)) {
            processName = name;
            return processName;
        }
        return null;
    }

    public static boolean isPackageName(Context context, String name) {
        String packageName = context.getPackageName();
        return TextUtils.equals(name, packageName);
    }

    private static String findProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid && !TextUtils.isEmpty(process.processName)) {
                    return process.processName;
                }
            }
        }
        String procName = readProcessName(pid);
        // The package-name check rejects a cmdline value that does not belong to this app's
        // processes.
        if (!TextUtils.isEmpty(procName) && procName.contains(context.getPackageName())) {
            return procName;
        }

        return null;
    }

    public static boolean isProcessRunning(Context context, String processName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if(processes != null) {
                for(ActivityManager.RunningAppProcessInfo info: processes) {
                    // This is an exact comparison with no colon expansion, so callers must pass
                    // the full process name.
                    if (TextUtils.equals(info.processName, processName)) {
                        isRunning = true;
                        break;
                    }
                }
            }
        }
        return isRunning;
    }

}
