/*
 * Runs the IP side of peer networking: a UDP handler for hello, probe, device-list and file-list
 * datagrams, a TCP listener, and one TcpSender per peer for JSON messages. start() must run first,
 * as it takes the local id from WifiDirectManager and creates the UDP and listener threads, and
 * the UDP send methods return early while udpThread is null. Outgoing TCP links are made on demand
 * by connectTcp. Inbound sockets wait in tcpBySocket until onSocketAccepted gets the peer's hello
 * and moves them into tcpByDevice. onSocketError schedules a reconnect one second later, and
 * stop() closes everything.
 */
package com.iqiyi.amoeba.sdk.kcp;

import android.util.Log;

import com.iqiyi.amoeba.sdk.app.AppController;
import com.iqiyi.amoeba.sdk.bluetooth.TcpListener;
import com.iqiyi.amoeba.sdk.bluetooth.TcpSender;
import com.iqiyi.amoeba.sdk.bluetooth.UdpHandler;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.GroupListMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.PingMessage;
import com.iqiyi.amoeba.sdk.message.ReplyMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeerNetwork {
    private static String logTag = "AmoebaSdkPeerNetwork";

    private UdpHandler udpThread = null;

    private String localId = "";
    /**
     * Role fixed by start(): the server answers hellos and broadcasts lists to connected devices,
     * while a client probes and reports to localAddress.
     */
    private boolean server;

    private TcpListener keepAliveThread = null;
    /**
     * Live senders keyed by peer device id; connectTcp, onSocketAccepted and removeTcp maintain
     * it.
     */
    private Map<String, TcpSender> tcpByDevice = new HashMap<>();
    /**
     * Accepted sockets whose peer has not yet identified itself with a hello.
     */
    private Map<Socket, TcpSender> tcpBySocket = new HashMap<>();
    /**
     * Incremented for every new TcpSender and passed as its second constructor argument.
     */
    private int connectionCount = 0;

    private WifiDirectManager tracker;
    /**
     * The address given to start(); sendProbe and the client branch of syncDevices send to it.
     */
    private InetAddress localAddress;
    KcpServerHandler tcpServer = null;
    KcpPipe handshakeTask = null;

    public PeerNetwork() {
        tracker = WifiDirectManager.getInstance();
    }


    /**
     * Reuses a live sender for the device. A missing sender is created, while a disconnected one
     * is kept and given the device's current address and TCP port. In both cases a hello
     * DataMessage carrying the local name, the flags (in entry.size) and the local id is queued
     * before a new thread runs the sender.
     */
    private TcpSender connectTcp(AmoebaDevice dev) {
        TcpSender sender = tcpByDevice.get(dev.getId());
        if (sender == null || sender.isDisconnected()) {
            InetSocketAddress sa = new InetSocketAddress(dev.getAddress(), dev.getTcpPort());
            if (sender == null) {
                sender = new TcpSender(dev.getId(), connectionCount++, sa);
            } else {
                sender.setAddress(sa);
            }

            DataMessage hello = new DataMessage(localId);
            hello.entry.name = tracker.getLocalDevice().getName();
            hello.entry.size = tracker.getLocalDevice().getFlags();
            hello.clientId = localId;

            sender.send(hello);
            Thread d = new Thread(sender);
            d.setName("AmbTcp");
            d.start();
            tcpByDevice.put(dev.getId(), sender);
        }
        return sender;
    }


    /**
     * Sends one packet to each connected device in turn by rewriting its address; a failure for
     * one device is printed and the loop goes on to the rest.
     */
    private void broadcastPacket(DatagramPacket packet) {
        if (udpThread == null) {
            return;
        }

        for (AmoebaDevice device : tracker.getConnectedDevices()) {
            packet.setAddress(device.getAddress());
            try {
                udpThread.sendPacket(packet);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void reconnect(AmoebaDevice dev) {
        connectTcp(dev);
    }

    /**
     * Shuts down the UDP, listener and server parts, flushes the handshake task, closes every
     * bound and pending sender and asks AppController to stop all tasks. localId and server are
     * kept, but start() rebuilds the handlers because they are now null.
     */
    public void stop() {
        if (udpThread != null) {
            udpThread.shutdown();
            udpThread = null;
        }

        if (keepAliveThread != null) {
            keepAliveThread.shutdown();
            keepAliveThread = null;
        }

        if (tcpServer != null) {
            tcpServer.stop();
            tcpServer = null;
        }

        if (handshakeTask != null) {
            handshakeTask.flush();
            handshakeTask = null;
        }

        for (Map.Entry<String, TcpSender> entry : tcpByDevice.entrySet()) {
            entry.getValue().close();
        }
        tcpByDevice.clear();
        for (TcpSender pending : tcpBySocket.values()) {
            pending.close();
        }
        tcpBySocket.clear();
        AppController.getInstance().stopAllTasks();
    }

    /**
     * Closes and forgets the sender for a device id; unknown ids are ignored.
     */
    public void removeTcp(String devId) {
        TcpSender tcp = tcpByDevice.get(devId);
        if (tcp != null) {
            Log.i(logTag, "tcp: remove " + devId);
            tcp.close();
            tcpByDevice.remove(devId);
        }
    }


    public void removeTcpByAddress(InetAddress address) {
        // Iterates over a copy of the keys because removeTcp deletes from tcpByDevice during the
        // loop; ids the tracker does not know, or a null address, are skipped.
        for (String devId : new ArrayList<>(tcpByDevice.keySet())) {
            AmoebaDevice device = tracker.getDevices().get(devId);
            if (device != null && address != null && address.equals(device.getAddress())) {
                removeTcp(devId);
            }
        }
    }

    public void onSocketError(String devId, int error) {
        if (devId == null) {
            Log.i(logTag, "clear connecting socket");
            // A null devId means a socket failed before any hello named it, so every pending
            // accepted socket is closed and dropped.
            for (TcpSender pending : tcpBySocket.values()) {
                pending.close();
            }
            tcpBySocket.clear();
        } else {
            AmoebaDevice device = tracker.getDevices().get(devId);

            if (device == null) {
                return;
            }

            // Only devices still in the connected state are retried; others are left disconnected.
            if (device.getState() == CommonDevice.DeviceState.DEVICE_STATE_CONNECTED) {
                // reconnect
                TcpSender sender = tcpByDevice.get(device.getId());
                // The error value is compared with the current sender's port, so an error from an
                // older socket does not restart a working link. Example: current port 5001, error
                // 5000 leads to a log only, while no sender or error 5001 leads to a reconnect
                // after 1000 ms.
                if (sender == null || sender.getPort() == error) {
                    Log.i(logTag, "tcp socket error, retry tcp connection");
                    AmoebaService.postDelayed2(() -> reconnect(device), 1000);
                } else {
                    Log.i(logTag, "out of data tcp socket error");
                }
            }
        }
    }

    /**
     * Only a server with a running UDP handler replies, sending a ReplyMessage to the given host;
     * a send failure is ignored.
     */
    public void sendHello(InetAddress host) {
        if (udpThread == null) {
            return;
        }

        if (!server) {
            return;
        }

        try {
            ReplyMessage reply = new ReplyMessage(localId);
            byte[] replyData = reply.toBytes();

            DatagramPacket replyPack = new DatagramPacket(replyData, replyData.length);
            replyPack.setAddress(host);
            udpThread.sendPacket(replyPack);
        } catch (IOException e) { /* ignore */ }

    }

    /**
     * Called once with a null hello when a socket is accepted, which starts an anonymous sender
     * kept in tcpBySocket, and again once the peer's hello names it. The second call files the
     * sender under the peer id and drops the pending entry.
     */
    public void onSocketAccepted(Socket socket, AmoebaDevice hello) {

        TcpSender local = tcpBySocket.get(socket);
        if (hello == null) {
            local = new TcpSender(null, connectionCount++, socket);
            Thread th = new Thread(local);
            th.setName("AmbTcp");
            th.start();
            tcpBySocket.put(socket, local);
        } else {
            // A pending sender wins over any earlier sender for that peer, which is closed and
            // replaced.
            if (local != null) {
                local.setLocalId(hello.getId());

                TcpSender old = tcpByDevice.get(hello.getId());
                if (old != null) {
                    Log.i(logTag, "socket exist, close local");
                    old.close();
                }
            } else {
                Log.i(logTag, "tcp: socket connect " + hello.getId());
                TcpSender old = tcpByDevice.get(hello.getId());
                if (old != null) {
                    // An unregistered socket that duplicates an existing link is settled by
                    // comparing ids: with local id "b", a peer "a" (compareTo below 0) or "b" has
                    // its new socket closed and the old link kept, while peer "c" replaces the old
                    // link.
                    if (hello.getId().compareTo(localId) <= 0) {
                        Log.i(logTag, "socket exist, close remote");
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                        return;
                    }

                    Log.i(logTag, "socket exist, close local");
                    old.close();
                }

                local = new TcpSender(hello.getId(), connectionCount++, socket);
                Thread th = new Thread(local);
                th.setName("AmbTcp");
                th.start();
            }


            tcpByDevice.put(hello.getId(), local);
            tcpBySocket.remove(socket);
        }

    }


    /**
     * Connects on demand, so the first message to a device also queues the hello ahead of it.
     */
    public boolean sendMessage(JsonPeerMessage message, AmoebaDevice dev) {
        TcpSender sender = connectTcp(dev);
        if (sender != null) {
            sender.send(message);
            return true;
        }
        return false;
    }

    public boolean start(boolean server, InetAddress localAddress) {
        localId = tracker.getLocalDevice().getId();

        // The UDP handler is only rebuilt when missing or when the role changes; otherwise the
        // localAddress argument is not stored.
        if (udpThread == null || this.server != server) {
            udpThread = new UdpHandler(server, localAddress);
            udpThread.start();
            this.server = server;
            this.localAddress = localAddress;
        }

        if (keepAliveThread == null) {
            keepAliveThread = new TcpListener();
            keepAliveThread.start();
        }

        return true;
    }


    /**
     * Builds a GroupListMessage listing the local device first and then every connected device,
     * with IP in path and flags in size, and sends it to each connected device.
     */
    public void broadcastDevices() {
        if (udpThread == null) {
            return;
        }

        GroupListMessage message = new GroupListMessage(localId);

        AmoebaDevice localDevice = tracker.getLocalDevice();
        PeerMessage.Record self = message.new Record();
        self.path = localDevice.getIp();
        self.peerId = localDevice.getId();
        self.name = localDevice.getName();
        self.size = localDevice.getFlags();
        message.entries.add(self);

        for (AmoebaDevice dev : tracker.getConnectedDevices()) {
            PeerMessage.Record record = message.new Record();
            record.path = dev.getIp();
            record.peerId = dev.getId();
            record.name = dev.getName();
            record.size = dev.getFlags();

            message.entries.add(record);
        }

        byte[] data = message.toBytes();
        DatagramPacket pack = new DatagramPacket(data, data.length);
        broadcastPacket(pack);
    }


    /**
     * Client-only ping to the address given to start(); it is skipped when no address or UDP
     * handler is set.
     */
    public void sendProbe() {
        if (server) {
            return;
        }

        if (localAddress == null) {
            return;
        }

        if (udpThread == null) {
            return;
        }

        PingMessage ping = new PingMessage(localId);
        try {
            byte[] data = ping.toBytes();
            DatagramPacket pack = new DatagramPacket(data, data.length);
            pack.setAddress(localAddress);
            udpThread.sendPacket(pack);
        } catch (IOException e) { /* ignore */ }
    }


    /**
     * A client sends its own resource list to localAddress even when it is empty. A server
     * broadcasts its own list and then one list for each device the tracker knows, labelled with
     * that device's id, skipping empty lists.
     */
    public void syncDevices() {
        if (udpThread == null) {
            return;
        }

        if (!server) {
            List list = new ArrayList<>(tracker.getLocalDevice().getResources().values());
            FileListMessage flist = new FileListMessage(localId);
            flist.files = list;

            byte[] data = flist.toBytes();
            DatagramPacket pack = new DatagramPacket(data, data.length);

            pack.setAddress(localAddress);
            try {
                udpThread.sendPacket(pack);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            {
                List list = new ArrayList<>(tracker.getLocalDevice().getResources().values());
                if (list.size() > 0) {
                    FileListMessage flist = new FileListMessage(localId);
                    flist.files = list;
                    byte[] data = flist.toBytes();
                    broadcastPacket(new DatagramPacket(data, data.length));
                }
            }

            for (Map.Entry<String, AmoebaDevice> entry : tracker.getDevices().entrySet()) {
                List list = new ArrayList<>(entry.getValue().getResources().values());

                if (list.size() > 0) {
                    FileListMessage flist = new FileListMessage(entry.getKey());
                    flist.files = list;
                    byte[] data = flist.toBytes();
                    broadcastPacket(new DatagramPacket(data, data.length));
                }
            }
        }
    }

    /**
     * Only asks the UDP handler to check its timeouts, and does nothing when no handler is
     * running.
     */
    public void stopListening() {
        if (udpThread != null) {
            udpThread.checkTimeouts();
        }
    }
}
