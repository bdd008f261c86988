/*
 * Wraps a DnsManager.Config as a one-shot lookup that is run through the DnsManager singleton. run
 * first copies the result handler, proxy listener, retry count and redirect flag onto the config,
 * adapting each listener to DnsManager's callback types. It then dispatches the config and drops
 * it, so later runs do nothing.
 */
package org.velreren.net;

import android.content.Context;

import com.velreren.net.api.RequestSpec;
import com.velreren.net.api.callback.DnsResultHandler;
import com.velreren.net.api.callback.ProxyListener;

import org.velreren.net2.DnsManager;
import org.velreren.c.dns.DnsCallback;
import org.velreren.net2.monitor.metrics.MetricsListener;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

public class DnsLookupRequest implements RequestSpec {

    DnsManager dispatcher;
    Factory factory;
    DnsResultHandler dnsCallback;
    int retries = 0;
    boolean followRedirects = false;
    ProxyListener proxyListener = null;

    public DnsLookupRequest(Factory factory) {
        this.factory = factory;
        dispatcher = DnsManager.getInstance();
    }

    /**
     * Forwards each event unchanged: DNS results go to dnsCallback, and resolve and connect
     * outcomes go to proxyListener. A null listener is not installed. retries and followRedirects
     * are copied every time, as 0 and false unless they were set.
     */
    private void attachCallbacks() {
        if (factory == null) {
            return;
        }
        if (dnsCallback != null) {
            factory.setDnsCallback(new DnsCallback() {
                @Override
                public void onResult(List<InetAddress> addrs, String host) {
                    dnsCallback.onResult(addrs, host);
                }
            });
        }
        if (proxyListener != null) {
            factory.setMetricsListener(new MetricsListener() {
                @Override
                public void onResolved(String host, Inet6Address IPV6, Inet4Address IPV4, Exception except) {
                    proxyListener.onResolved(host, IPV6, IPV4, except);
                }

                @Override
                public void onConnectStart(String host, InetSocketAddress address, java.net.Proxy proxy) {
                    proxyListener.onConnectStart(host, address, proxy);
                }

                @Override
                public void onConnected(String host, InetSocketAddress address, Proxy proxy, String protocol) {
                    proxyListener.onConnected(host, address, proxy, protocol);
                }

                @Override
                public void onConnectFailed(String host, InetSocketAddress address, Proxy proxy, String error, IOException except) {
                    proxyListener.onConnectFailed(host, address, proxy, error, except);
                }

                @Override
                public void onResolveFailed(String host, Inet6Address IPV6, Inet4Address IPV4, Exception except) {
                    proxyListener.onResolveFailed(host, IPV6, IPV4, except);
                }
            });
        }
        factory.setRetries(retries);
        factory.setFollowRedirects(followRedirects);
    }

    @Override
    public void run(Context context) {
        if (factory != null) {
            attachCallbacks();
            dispatcher.dispatch(context, factory);
            // Clearing the config makes run one-shot: a second call finds it null and returns
            // without dispatching.
            factory = null;
        }
    }

    /**
     * Lets a config create its own request; each create call returns a new request bound to this
     * same config instance.
     */
    public static class Factory extends DnsManager.Config {
        public DnsLookupRequest create() {
            return new DnsLookupRequest(this);
        }
    }

}
