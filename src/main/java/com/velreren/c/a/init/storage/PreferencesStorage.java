/*
 * Default Storage backed by SharedPreferences in private mode. Plain reads and writes use a file
 * named "default_sharePreference", and putStringIn writes to a file the caller names.
 */
package com.velreren.c.a.init.storage;

import android.content.Context;
import android.content.SharedPreferences;

class PreferencesStorage implements Storage {

    private SharedPreferences getDefaultPrefs(Context context) {
        return getPrefs(context, "default_sharePreference");
    }

    private SharedPreferences getPrefs(Context context, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public void putString2(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getString2 already sees the value.
        getDefaultPrefs(context).edit().putString(key, value).apply();
    }

    @Override
    public void putStringIn(Context context, String key,
                            String value, String prefsName) {
        getPrefs(context, prefsName).edit().putString(key, value).apply();
    }

    /**
     * Reads only the default file, so a value stored with putStringIn under another file name is
     * not found here and defaultValue is returned.
     */
    @Override
    public String getString2(Context context, String key,
                             String defaultValue) {
        return getDefaultPrefs(context).getString(key, defaultValue);
    }
}
