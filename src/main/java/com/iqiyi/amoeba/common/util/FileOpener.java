/*
 * Builds a view intent from the file's content URI and its MIME type and starts it. The path
 * overload and open simply funnel into openFile. getMimeType picks the type from the extension
 * alone and never returns null.
 */
package com.iqiyi.amoeba.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.iqiyi.amoeba.file.FileInfo;

import java.io.File;

/**
 * Opens a file in another app: an ACTION_VIEW intent with the file's MIME type, the file handed
 * over through the FileProvider "&lt;package&gt;.provider" (file:// URIs are refused from API 24).
 */
public class FileOpener {
    /**
     * This is checked before the platform table, so APKs always get the installer type.
     */
    static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static void openFile(Context context, String path) {
        openFile(context, new File(path));
    }

    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FileProvider throws IllegalArgumentException when the file is outside the paths
        // configured for that authority.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        intent.setDataAndType(uri, getMimeType(file.getName()));
        // Without this grant, the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs a new task; an activity
            // caller keeps the new screen in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // When no installed app handles the type, the exception is swallowed and nothing
            // opens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device views this type
        }
    }

    public static void open(Activity activity, File file) {
        // An activity is passed, so openFile adds no NEW_TASK flag.
        openFile(activity, file);
    }

    /**
     * The MIME type for a file name's extension; an APK gives the installer's type, an unknown
     * extension "*&#47;*".
     */
    static String getMimeType(String name) {
        // Any dot is stripped and case is folded, so an extension of ".APK" or "APK" both become
        // "apk".
        String ext = FileInfo.getExtension(name).replace(".", "").toLowerCase();
        if (ext.equals("apk")) {
            return APK_MIME_TYPE;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // MimeTypeMap returns null for extensions it doesn't know; those fall back to the wildcard
        // type.
        return type == null ? "*/*" : type;
    }
}
