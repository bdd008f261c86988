/*
 * Turns values into text and tests for null-like strings.
 */
package org.velreren.android.io.util;

import java.util.Collection;

public class StringUtils2 {
    /**
     * Joins array or Collection elements with no separator, each through String.valueOf, so null
     * elements read "null"; any other value, null included, goes straight to String.valueOf.
     */
    public static String stringify(Object str) {
        StringBuilder builder;
        if (str instanceof Object[]) {
            builder = new StringBuilder();
            for (Object string : (Object[]) str) {
                builder.append(String.valueOf(string));
            }
            return builder.toString();
        } else if (!(str instanceof Collection)) {
            return String.valueOf(str);
        } else {
            builder = new StringBuilder();
            for (Object string2 : (Collection) str) {
                builder.append(String.valueOf(string2));
            }
            return builder.toString();
        }
    }

    /**
     * True for null, for the empty string, and for "null" in any letter case.
     */
    public static boolean isNullString(String str) {
        return str == null || "".equals(str) || "null".equals(str) || (str.length() == 4 && str.toLowerCase().equals("null"));
    }
}
