/*
 * Adapts OkHttp's EventListener to a MetricsListener. DNS results and connect start, success and
 * failure are forwarded with the host of the call's url. A call failure is reported as a resolve
 * failure only when it is an UnknownHostException. The listener is called without a null check, so
 * it must not be null.
 */
package org.velreren.net2.stack.metrics;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

import org.velreren.net2.monitor.metrics.MetricsListener;

/**
 * Passes the DNS and connect events of OkHttp to a MetricsListener, with the first IPv6 and IPv4
 * address of a lookup.
 */
public class DelegatingEventListener extends EventListener {
    private final MetricsListener listener;

    public DelegatingEventListener(MetricsListener listener) {
        this.listener = listener;
    }

    private static String host(Call call) {
        return call.request().url().host();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> addresses) {
        Inet6Address ipv6 = null;
        Inet4Address ipv4 = null;
        // Keeps the first address of each family in list order. For a list of IPv4 a, IPv6 b, IPv4
        // c, ipv6 is b and ipv4 is a; either stays null when its family is absent.
        for (InetAddress address : addresses) {
            if (ipv6 == null && address instanceof Inet6Address) {
                ipv6 = (Inet6Address) address;
            } else if (ipv4 == null && address instanceof Inet4Address) {
                ipv4 = (Inet4Address) address;
            }
        }
        listener.onResolved(domainName, ipv6, ipv4, null);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        listener.onConnectStart(host(call), address, proxy);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
        // Protocol.toString gives OkHttp's protocol id, such as h2; a null protocol is passed on
        // as null.
        listener.onConnected(host(call), address, proxy, protocol != null ? protocol.toString() : null);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) {
        listener.onConnectFailed(host(call), address, proxy, ioe.getMessage(), ioe);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        if (ioe instanceof UnknownHostException) {
            // Other call failures are not reported. No addresses are known at this point, so both
            // are passed as null.
            listener.onResolveFailed(host(call), null, null, ioe);
        }
    }
}
