/*
 * One helper that compares strings without calling equals on a null reference.
 */
package com.iqiyi.amoeba.util;

/**
 * String helpers.
 */
public class StringUtil {
    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
