/*
 * Static facade over one Storage, a PreferencesStorage until setStorage receives a non-null one.
 * putString and getString use the storage's default file, and putStringIn uses a named one.
 */
package com.velreren.c.a.init.storage;

import android.content.Context;

public class StorageFacade {

    private static Storage storage = new PreferencesStorage();

    public static void putString(Context context, String key,
                                 String value) {
        storage.putString2(context, key, value);
    }

    public static void putStringIn(Context context, String key,
                                   String value, String prefName) {
        storage.putStringIn(context, key, value, prefName);
    }

    public static void setStorage(Storage storage) {
        if (storage != null) {
            StorageFacade.storage = storage;
        }
    }

    /**
     * value is the fallback the storage returns when key has no entry.
     */
    public static String getString(Context context, String key,
                                   String value) {
        return storage.getString2(context, key, value);
    }

}
