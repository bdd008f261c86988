package org.velreren.android.pingback;

import java.util.Map;

final class PingbackTransport {
    static boolean send(String url, PbMethod method, Map<String, String> params) {
        return false; // TEMP
    }
}
