/*
 * Reads and writes string ids in a private preferences file.
 */
package org.velreren.basecore.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The device ids, in their own preferences file "device_ids"; a missing key reads "". */
public final class IdPrefs {
    private IdPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("device_ids", Context.MODE_PRIVATE);
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }
}
