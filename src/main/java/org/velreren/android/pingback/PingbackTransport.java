package org.velreren.android.pingback;

import android.net.Uri;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** TEMP until the HTTP stack lands. */
final class PingbackTransport {
    static boolean send(String url, PbMethod method, Map<String, String> params) throws Exception {
        String query = encode(params);
        HttpURLConnection c;
        if (method == PbMethod.GET) {
            c = (HttpURLConnection) new URL(url + (url.indexOf('?') >= 0 ? "&" : "?") + query).openConnection();
        } else {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(query.getBytes("UTF-8"));
            }
        }
        int code = c.getResponseCode();
        c.disconnect();
        return code >= 200 && code < 300;
    }

    static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(String.valueOf(e.getValue())));
        }
        return sb.toString();
    }
}
