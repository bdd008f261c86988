/*
 * Wraps the remote socket address given at construction; the address never changes.
 */
package com.iqiyi.amoeba.sdk.transport;

import java.net.InetSocketAddress;

/**
 * The remote side of a PacketConnection, handed to PacketSink.send.
 */
public class PeerInfo {
    private final InetSocketAddress address;

    public PeerInfo(InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        return address;
    }
}
