/*
 * A null-aware emptiness check and an id helper.
 */
package com.velreren.core.util;

import com.iqiyi.amoeba.util.AppInfoUtils;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        // Whitespace counts as content, so " " is not empty.
        return s == null || s.length() == 0;
    }

    /** An id made from a device value: its MD5, 32 lower-case hex characters. */
    public static String deriveId(String value) {
        return AppInfoUtils.getMd5(value);
    }
}
