/*
 * Abstract base over a Netty datagram channel and a set of PacketDispatcher threads. send wraps a
 * buffer into a DatagramPacket addressed to the target, with the stored local address as sender,
 * and writes it to the channel. stop tells the dispatchers to quit and closes the channel.
 */
package com.iqiyi.amoeba.sdk.transport;

import io.netty.channel.ChannelFuture;

import java.net.InetSocketAddress;

public abstract class ConnectionBase implements SessionHandler, PacketSink {
    private io.netty.channel.socket.nio.NioDatagramChannel session;
    private PacketDispatcher[] threads;
    private InetSocketAddress address;
    private volatile boolean started;

    /**
     * Does nothing and returns null unless started. Dispatchers are only told to quit, not joined,
     * before session.close() runs.
     */
    public ChannelFuture stop() {
        if (started) {
            // The flag is cleared first, so a repeated stop finds started false and returns null.
            started = false;
            for (PacketDispatcher thread : threads) {
                thread.quit();
            }
            threads = null;
            return session.close();
        }

        return null;
    }

    @Override
    public void send(io.netty.buffer.ByteBuf p, PeerInfo device, Object target) {
        // target must be an InetSocketAddress or the cast throws ClassCastException; device is not
        // used by this implementation.
        io.netty.channel.socket.DatagramPacket request = new io.netty.channel.socket.DatagramPacket(p, (InetSocketAddress) target, address);
        session.writeAndFlush(request);
    }
}
