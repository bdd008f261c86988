/*
 * Static helpers that render an OkHttp call, protocol or URL string as text. protocolName and
 * getHost return null for null input.
 */
package org.velreren.net2.util;

import android.net.Uri;

import okhttp3.Call;
import okhttp3.Protocol;

public class NetUtils {

    public static String describeCall(Call call) {
        return call.request().method() + " " + call.request().url();
    }

    public static String protocolName(Protocol protocol) {
        return protocol != null ? protocol.toString() : null;
    }

    public static String getHost(String url) {
        return url != null ? Uri.parse(url).getHost() : null;
    }
}
