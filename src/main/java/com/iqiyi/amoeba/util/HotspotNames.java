/*
 * Static, stateless helpers for the name shown to peers, fresh ids, the receive folder and a
 * prefix test for this app's access-point keys. getPath and getHotspotPath give the same folder.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.UUID;

/**
 * Names used on the network and the folder that received files go to.
 */
public class HotspotNames {
    /**
     * The device's own name as the system knows it, or "default" when it has none.
     */
    public static String getHotspotName(Context context) {
        // Falls back in order: the global "device_name" setting, then Build.MODEL, then "default".
        // A null context skips the setting.
        String name = context == null ? null
                : Settings.Global.getString(context.getContentResolver(), "device_name");
        if (name == null || name.isEmpty()) {
            name = Build.MODEL;
        }
        return name == null || name.isEmpty() ? "default" : name;
    }

    /**
     * The receive folder, "amoeba" on the external storage (the media queries look for "/amoeba/").
     */
    public static String getPath() {
        return new File(Environment.getExternalStorageDirectory(), "amoeba").getPath();
    }

    public static String getHotspotPath() {
        return getPath();
    }

    /**
     * A new id for a file list or a file on offer.
     */
    public static String generateId() {
        // A random UUID's 36 characters minus its 4 dashes leave 32 lowercase hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Whether a discovered name is a connection key of this app's own soft AP (its SSID as
     * LocalDevice.generateSsid makes it, then "+" and the other fields).
     */
    public static boolean isAmoebaHotspot(String name) {
        // The four prefixes must match the ones generateSsid makes, each with its trailing "_"; a
        // null name gives false.
        return name != null && (name.startsWith("QYAM_") || name.startsWith("AM5G_")
                || name.startsWith("AMNP_") || name.startsWith("NP5G_"));
    }
}
