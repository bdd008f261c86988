/*
 * String key-value store contract that StorageFacade forwards to; in the default implementation
 * the last argument of getString2 is returned when the key is absent.
 */
package com.velreren.c.a.init.storage;

import android.content.Context;

public interface Storage {

    void putString2(Context context, String key, String value);

    void putStringIn(Context context, String key, String value,
                     String prefName);

    String getString2(Context context, String key, String value);

}
