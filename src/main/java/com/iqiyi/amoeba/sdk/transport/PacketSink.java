package com.iqiyi.amoeba.sdk.transport;

import c.a.a.g;

public interface PacketSink {
    /**
     * ConnectionBase casts target to InetSocketAddress, so other types fail there.
     */
    void send(g p, PeerInfo device, Object target);
}
