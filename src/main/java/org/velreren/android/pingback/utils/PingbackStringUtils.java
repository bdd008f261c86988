package org.velreren.android.pingback.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PingbackStringUtils {
    private PingbackStringUtils() {
    }

    /** "a=1&b=x%20y" gives {a=1, b=x y}; null or empty gives an empty map. */
    public static Map<String, String> parseQueryParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (TextUtils.isEmpty(query)) {
            return params;
        }
        // String.split drops trailing empties, and empty pairs such as in "a=1&&b=2" are skipped.
        // "k" with no '=' gives value "". Only the first '=' splits, so "k=a=b" gives "a=b". A
        // repeated key keeps its last value in its first position.
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(Uri.decode(key), Uri.decode(value));
        }
        return params;
    }
}
