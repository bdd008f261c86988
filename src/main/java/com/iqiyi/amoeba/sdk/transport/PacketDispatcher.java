/*
 * Thread that takes received datagrams from a queue and groups them by sender address into
 * PacketConnection objects, then ticks every live connection once per cycle. A sender's first
 * packet creates its connection and configures it from this dispatcher's settings. After each
 * cycle, a closed connection is dropped from the map. If no work is queued, the thread waits on
 * the lock for the rest of retryInterval. quit clears running, so the loop ends after its current
 * cycle, and closeAll then releases queued packets and closes the connections.
 */
package com.iqiyi.amoeba.sdk.transport;

import io.netty.buffer.ByteBuf;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class PacketDispatcher extends Thread {
    private LinkedBlockingQueue<io.netty.channel.socket.DatagramPacket> queue;
    private Map<InetSocketAddress, PacketConnection> connections;
    /**
     * Monitor for the idle wait; a notify on it ends the wait early.
     */
    private Object lock;

    private PacketSink listener;
    private SessionHandler handler;

    private InetSocketAddress localAddress;
    private volatile boolean running;
    private int connectTimeout;
    private int retryInterval;
    private int heartbeatInterval;
    private int readTimeout;
    private int writeTimeout;
    private int sendBufferSize;
    private int receiveBufferSize;
    private int keepAlive;
    /**
     * Copied into every connection this thread creates.
     */
    private long lastActive;
    private boolean noDelay;

    /**
     * Runs on this thread after the loop ends. Queued requests get release() before the queue is
     * cleared, then open connections are closed and forgotten.
     */
    private void closeAll() {
        for (io.netty.channel.socket.DatagramPacket request : queue) {
            request.release();
        }
        queue.clear();

        for (PacketConnection connection : connections.values()) {
            if (!connection.isClosed()) {
                connection.close();
            }
        }
        connections.clear();
    }

    public void quit() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            // Start time of the cycle, used later to work out how long to wait.
            long time = System.currentTimeMillis();

            while (!queue.isEmpty()) {
                io.netty.channel.socket.DatagramPacket request = queue.remove();
                PacketConnection connection = connections.get(request.sender());
                ByteBuf packet = request.content();

                if (connection == null) {
                    // The first packet for an address sets up the connection, and its getIntLE(0) value
                    // becomes the initial value.
                    connection = new PacketConnection(listener, request.sender(), localAddress, handler);
                    connection.setTimeouts(connectTimeout, retryInterval, readTimeout, writeTimeout);
                    connection.setBufferSizes(sendBufferSize, receiveBufferSize);
                    connection.setKeepAlive(keepAlive);
                    // getIntLE is an absolute read of bytes 0 to 3 in little-endian order; it
                    // leaves readerIndex unchanged, so the enqueued packet still contains those
                    // bytes.
                    connection.setInitialValue(packet.getIntLE(0));
                    connection.setHeartbeatInterval(heartbeatInterval);
                    connection.setNoDelay(noDelay);
                    connection.setLastActive(lastActive);

                    connections.put(request.sender(), connection);
                }

                connection.enqueue(packet);
            }

            // Only the last closed connection seen in this pass is removed; any other closed ones
            // are skipped by tick and removed in later cycles.
            PacketConnection dying = null;
            for (PacketConnection connection : connections.values()) {
                if (connection.isClosed()) {
                    dying = connection;
                } else {
                    connection.tick();
                }
            }

            if (dying != null) {
                // The map is keyed by sender address, so this removal finds the entry only if the
                // endpoint's recipient is that same address.
                connections.remove((InetSocketAddress) dying.getEndpoint().recipient());
            }

            if (queue.isEmpty()) {
                long time2 = System.currentTimeMillis();

                // sleep for the rest of the retry interval
                if ((time2 - time) < retryInterval) {
                    synchronized (lock) {
                        try {
                            lock.wait(retryInterval - (time2 - time));
                        } catch (InterruptedException ignored) {
                        }
                    }
                }

            }

        }

        // Runs on this thread once running is false.
        closeAll();
    }

    @Override
    public synchronized void start() {
        if (!running) {
            running = true;
            super.start();
        }
    }

}
