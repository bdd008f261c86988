/*
 * Receives the addresses a DNS lookup returned for a host name.
 */
package com.velreren.net.api.callback;

import java.net.InetAddress;
import java.util.List;

public interface DnsResultHandler {
    void onResult(List<InetAddress> addresses, String host);
}
