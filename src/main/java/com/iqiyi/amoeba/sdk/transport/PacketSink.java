/*
 * Single send callback taking a buffer, peer info and an untyped target; ConnectionBase implements
 * it by writing a datagram.
 */
package com.iqiyi.amoeba.sdk.transport;

import io.netty.buffer.ByteBuf;

public interface PacketSink {
    void send(ByteBuf p, PeerInfo device, Object target);
}
