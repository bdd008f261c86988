package com.iqiyi.amoeba.sdk.transport;

import c.a.b.g;

import java.net.InetSocketAddress;

public abstract class ConnectionBase implements SessionHandler, PacketSink {
    private c.a.b.b.a.a_2 session;
    private PacketDispatcher[] threads;
    private InetSocketAddress address;
    private volatile boolean started;

    /**
     * Does nothing and returns null unless started. Dispatchers are only told to quit, not joined,
     * before session.h() runs.
     */
    public g stop() {
        if (started) {
            started = false;
            for (PacketDispatcher thread : threads) {
                thread.quit();
            }
            threads = null;
            return session.h();
        }

        return null;
    }

    @Override
    public void send(c.a.a.g p, PeerInfo device, Object target) {
        c.a.b.b.e_2 request = new c.a.b.b.e_2(p, (InetSocketAddress) target, address);
        session.a(request);
    }
}
