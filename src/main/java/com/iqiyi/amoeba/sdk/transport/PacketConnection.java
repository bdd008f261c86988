/*
 * Holds one remote peer's connection state between a network thread and a ticking thread. Received
 * buffers are queued by enqueue and delivered in order to the SessionHandler when tick drains the
 * queue. Outgoing buffers go straight to the PacketSink with the remote address from the endpoint
 * envelope. close marks the connection closed, releases buffers that were never delivered and then
 * notifies the handler.
 */
package com.iqiyi.amoeba.sdk.transport;

import io.netty.buffer.ByteBuf;
import io.netty.channel.AddressedEnvelope;
import io.netty.channel.DefaultAddressedEnvelope;

import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One remote address as PacketDispatcher keeps it: packets received from it are queued by enqueue
 * and handed to the SessionHandler on tick; write sends through the PacketSink.
 */
public class PacketConnection {
    private final PacketSink sink;
    private final SessionHandler handler;
    private final PeerInfo peer;
    /**
     * The content is this connection, the recipient is the remote address and the sender is the
     * local one; write sends to the recipient.
     */
    private final AddressedEnvelope<PacketConnection, InetSocketAddress> endpoint;
    /**
     * A concurrent queue lets enqueue and tick run on different threads.
     */
    private final ConcurrentLinkedQueue<ByteBuf> received = new ConcurrentLinkedQueue<>();
    /**
     * Tuning values set through the setters below; each stays 0 or false until set.
     */
    private int connectTimeout;
    private int retryInterval;
    private int readTimeout;
    private int writeTimeout;
    private int sendBufferSize;
    private int receiveBufferSize;
    private int keepAlive;
    private int initialValue;
    private int heartbeatInterval;
    private boolean noDelay;
    private long lastActive;
    /**
     * Volatile, so a close on one thread is seen by isClosed on another.
     */
    private volatile boolean closed;

    public PacketConnection(PacketSink sink, InetSocketAddress remote, InetSocketAddress local,
                            SessionHandler handler) {
        this.sink = sink;
        this.handler = handler;
        this.peer = new PeerInfo(remote);
        this.endpoint = new DefaultAddressedEnvelope<>(this, remote, local);
    }

    public void setTimeouts(int connectTimeout, int retryInterval, int readTimeout, int writeTimeout) {
        this.connectTimeout = connectTimeout;
        this.retryInterval = retryInterval;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    public void setBufferSizes(int sendBufferSize, int receiveBufferSize) {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setInitialValue(int initialValue) {
        this.initialValue = initialValue;
    }

    public void setHeartbeatInterval(int heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public void setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public AddressedEnvelope<PacketConnection, InetSocketAddress> getEndpoint() {
        return endpoint;
    }

    public void enqueue(ByteBuf packet) {
        received.add(packet);
    }

    public void tick() {
        ByteBuf packet;
        // Drains until the queue is empty, including packets enqueued while the drain is running.
        while ((packet = received.poll()) != null) {
            try {
                handler.handleData(packet, this);
            } catch (Throwable e) {
                handler.handleException(e, this);
            }
        }
    }

    public void write(ByteBuf data) {
        // retain raises the buffer's reference count by one, so the buffer handed to the sink
        // carries its own reference and the caller's stays valid.
        sink.send(data.retain(), peer, endpoint.recipient());
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        // The flag is set first; queued buffers that never reached the handler are then released,
        // and handleClose runs last.
        closed = true;
        ByteBuf packet;
        while ((packet = received.poll()) != null) {
            packet.release();
        }
        handler.handleClose(this);
    }
}
