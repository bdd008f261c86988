/*
 * Records call timings through RequestMetricsListener and also forwards DNS, connect and
 * call-failure events to an optional OkHttp EventListener. Each override runs the superclass
 * first, so the recorded metrics already include an event when the delegate sees it. Only these
 * five events reach the delegate from this class.
 */
package org.velreren.net2.stack.metrics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;

import org.velreren.c.h.metrics.RequestMetricsListener;

/**
 * Records the timings of one call (as RequestMetricsListener does) and passes the events on to
 * the configured listener, if any.
 */
public class CallEventTracker extends RequestMetricsListener {
    /**
     * May be null; every forward checks for null, so the tracker also works with no listener.
     */
    private final EventListener delegate;

    public CallEventTracker(EventListener delegate) {
        this.delegate = delegate;
    }

    public String getSummary() {
        // Returns the text form of whatever getMetrics returns at the moment of the call.
        return getMetrics().toString();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> addresses) {
        super.dnsEnd(call, domainName, addresses);
        if (delegate != null) {
            delegate.dnsEnd(call, domainName, addresses);
        }
    }

    @Override
    public void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        super.connectStart(call, address, proxy);
        if (delegate != null) {
            delegate.connectStart(call, address, proxy);
        }
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, address, proxy, protocol);
        if (delegate != null) {
            delegate.connectEnd(call, address, proxy, protocol);
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress address, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, address, proxy, protocol, ioe);
        if (delegate != null) {
            delegate.connectFailed(call, address, proxy, protocol, ioe);
        }
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // A failure of the whole call is forwarded like the other events, after the superclass has
        // recorded it.
        super.callFailed(call, ioe);
        if (delegate != null) {
            delegate.callFailed(call, ioe);
        }
    }
}
