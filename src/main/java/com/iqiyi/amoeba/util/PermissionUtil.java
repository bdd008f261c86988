/*
 * Builds the settings intents for per-app permissions and for write-settings access, and starts
 * them from any Context. Each intent carries FLAG_ACTIVITY_NEW_TASK, which a context that is not
 * an activity needs to start an activity.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Opens the system screens where the user grants this app's permissions.
 */
public class PermissionUtil {

    public static boolean isBelowMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Opens the permission (app details) settings of the given package; an empty name means this
     * app.
     */
    public static void openPermissionSettings(Context context, String packageName) {
        // A null or empty name falls back to the calling app's package; the package: URI picks
        // which app's details page opens.
        String pkg = TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * True when the app may write system settings. Otherwise opens the screen where the user
     * allows it and returns false, so the caller tries again when it resumes.
     */
    public static boolean checkWriteSettings(Context context) {
        // Before Android 6.0 this access is granted at install, so no check or screen is needed.
        if (isBelowMarshmallow() || Settings.System.canWrite(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }
}
