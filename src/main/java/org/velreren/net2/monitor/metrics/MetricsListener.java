/*
 * Receives DNS and connection events, each tagged with the host. DelegatingEventListener turns
 * OkHttp events into these calls. It passes the first IPv6 and the first IPv4 address of a lookup,
 * and a null error when the lookup succeeded.
 */
package org.velreren.net2.monitor.metrics;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Hears the DNS and connect steps of every call.
 */
public interface MetricsListener {
    void onResolved(String host, Inet6Address ipv6, Inet4Address ipv4, Exception error);

    void onResolveFailed(String host, Inet6Address ipv6, Inet4Address ipv4, Exception error);

    void onConnectStart(String host, InetSocketAddress address, Proxy proxy);

    void onConnected(String host, InetSocketAddress address, Proxy proxy, String protocol);

    void onConnectFailed(String host, InetSocketAddress address, Proxy proxy, String error, IOException exception);
}
