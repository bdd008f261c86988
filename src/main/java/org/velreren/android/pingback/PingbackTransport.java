/*
 * Turns a url, a method and a parameter map into one request and reports whether it succeeded.
 */
package org.velreren.android.pingback;

import android.net.Uri;

import com.velreren.net.api.Request;
import com.velreren.net.api.RequestBody;

import java.util.Map;

/**
 * Sends one request through the app's HTTP stack (HttpManager, set up by the app): GET puts the
 * parameters into the query, POST sends them as a form. The queue retries on its own, so the
 * stack does not. A null value is sent as "null".
 */
final class PingbackTransport {
    private PingbackTransport() {
    }

    static boolean send(String url, PbMethod method, Map<String, String> params) {
        // Retries are disabled per request; a failed send returns false for the caller to handle.
        Request.Builder<String> builder = new Request.Builder<String>().disableRetry();
        if (method == PbMethod.GET) {
            Uri.Builder uri = Uri.parse(url).buildUpon();
            // Parameters are appended in the map's iteration order, after any query already in the
            // url; appendQueryParameter percent-encodes both key and value.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                uri.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
            builder.url(uri.build().toString());
        } else {
            builder.url(url).method(Request.Method.POST).body(new RequestBody(RequestBody.BodyType.FORM_BODY, params));
        }
        // The result is only the response's isSuccess flag; the body, read as a String, is
        // dropped.
        return builder.build(String.class).execute().isSuccess();
    }
}
