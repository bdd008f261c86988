/*
 * Reads string values from the app's default shared preferences file by key.
 */
package org.velreren.basecore.prefs;

import android.content.Context;

/** Reads the app's shared "default_sharePreference" file. */
public final class PrefsHelper {
    /**
     * Package-private, so other classes in this package can open the same file.
     */
    static final String DEFAULT_FILE = "default_sharePreference";

    private PrefsHelper() {
    }

    public static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(DEFAULT_FILE, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
