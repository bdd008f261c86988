/*
 * Exchanges UDP datagrams between group members over a fixed port pair: the server side listens on
 * 8989 and sends to 8988, and the client side does the reverse. run binds the listening socket,
 * then receives packets with a one-second timeout and posts each one to AmoebaService.post2, where
 * dispatch parses its type and updates the device map shared through WifiDirectManager. A client
 * sends a hello whenever a receive times out; the server refreshes each sender's createdTime on
 * every hello, and checkTimeouts marks connected devices disconnected once they have gone 20
 * seconds without one. Device changes notify listeners and, on the server, are also passed to the
 * socket hub.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import android.util.Log;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.FileListMessage;
import com.iqiyi.amoeba.sdk.message.GroupListMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage.Record;
import com.iqiyi.amoeba.sdk.message.PingMessage;
import com.iqiyi.amoeba.sdk.message.ReplyMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UdpHandler extends Thread {
    private boolean running = true;
    private DatagramSocket socket = null;
    private boolean isServer;
    private int listenPort;
    private int sendPort;
    private InetAddress address;
    private WifiDirectManager manager;
    private String localId = "";
    /**
     * Starts at 0, so the first checkTimeouts call always syncs.
     */
    private long lastCheckTime = 0;

    public UdpHandler(boolean isServer, InetAddress address) {
        this.isServer = isServer;
        this.address = address;
        manager = WifiDirectManager.getInstance();

        if (this.isServer) {
            listenPort = 8989;
            sendPort = 8988;
        } else {
            listenPort = 8988;
            sendPort = 8989;
        }
        localId = manager.getLocalDevice().getId();
        setName("AmbUdp");
    }

    /**
     * Type 1 is a device hello, 2 a device list, 3 bye, 4 quit and 7 a share list; any other type
     * is only logged.
     */
    private void dispatch(DatagramPacket packet) {
        short type = PeerMessage.parseType(packet.getData());
        switch (type) {
            case 1:
                handleDevice(packet);
                break;
            case 2:
                handleDeviceList(packet);
                break;
            case 3:
                handleBye(packet);
                break;
            case 4:
                handleQuit(packet);
                break;

            case 7:
                handleShareInfo(packet);
                break;

            default:
                Log.i("AmoebaSdkUdpHandler", "unrecognized message: "+ type);
        }
    }

    /**
     * Retries the bind every second until it succeeds or shutdown clears running. The one-second
     * SO_TIMEOUT makes receive in run return regularly instead of blocking forever, and the first
     * hello goes out as soon as the port is bound.
     */
    private void openSocket() {
        while (running) {
            try {
                socket = new DatagramSocket(listenPort);
                socket.setSoTimeout(1000);
                sendHello();
                return;
            } catch (SocketException e) {
                if (!running) {
                    return;
                }
                Log.i("AmoebaSdkUdpHandler", "udp: connect IOException "+ e.getMessage() + " port: "+ listenPort);
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {}
            }
        }
    }


    /**
     * Records the sender of a hello as a connected client keyed by its clientId, taking the IP
     * from the datagram's source address rather than from the message. Listeners are notified only
     * when the device is new or when its id, IP, name, role or state differs, and flags are copied
     * only in that case. createdTime is refreshed on every hello, which keeps checkTimeouts from
     * marking the device as timed out.
     */
    private void handleDevice(DatagramPacket packet) {
        DataMessage m = new DataMessage(packet.getData());
        if (m.isFailed()) {
            return;
        }

        if (m.clientId.equals(LocalDevice.getDeviceId())) {
            Log.i("AmoebaSdkUdpHandler", "Ignore self message");
        }

        Map<String, AmoebaDevice> devices = manager.getDevices();
        boolean changed = false;
        AmoebaDevice device = devices.get(m.clientId);
        if (device == null) {
            device = new AmoebaDevice();
            changed = true;
        }

        CommonDevice.DeviceState state = CommonDevice.DeviceState.DEVICE_STATE_CONNECTED;
        if (!device.getId().equals(m.clientId)
                || !device.getIp().equals(packet.getAddress().getHostAddress())
                || !device.getName().equals(m.entry.name)
                || device.getRole() != CommonDevice.DeviceRole.ROLE_CLIENT
                || device.getState() != state) {
            device.setId(m.clientId);
            device.setIp(packet.getAddress().getHostAddress());
            device.setName(m.entry.name);
            device.setFlags(m.entry.size);

            device.setRole(CommonDevice.DeviceRole.ROLE_CLIENT);
            device.setState(state);
            devices.put(device.getId(), device);
            changed = true;
        }

        if (changed) {
            notifyChanged();
        }

        device.createdTime = System.currentTimeMillis();
    }

    /**
     * The server side sends nothing. A client sends its id, name and flags (in entry.size) to the
     * address given at construction and retries every second until the send succeeds or running is
     * cleared. run calls this after every receive timeout, so an idle client repeats its hello
     * about once a second.
     */
    private void sendHello() {
        if (socket.isClosed()) {
            openSocket();
        }

        if (!isServer) {
            DataMessage m = new DataMessage(localId);
            m.entry.name = manager.getLocalDevice().getName();
            m.entry.size = manager.getLocalDevice().getFlags();
            m.clientId = localId;
            byte[] buf = m.toBytes();
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, sendPort);
            while (running) {
                try {
                    socket.send(packet);
                    return;
                } catch (IOException e) {
                    Log.i("AmoebaSdkUdpHandler", "udp: update IOException "+ e.getMessage());
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {}
                }
            }
        }
    }

    /**
     * Applies a group list in which entry 0 describes the group owner and every later entry a
     * client. A known owner only has its IP (carried in path), name and flags updated; an unknown
     * owner is created by taking over a connected placeholder whose key begins with "AndroidShare"
     * or "DIRECT-", copying its Wi-Fi credentials and marking the placeholder disconnected.
     */
    private void handleDeviceList(DatagramPacket packet) {
        GroupListMessage m = new GroupListMessage(packet.getData());
        if (m.isFailed()) {
            return;
        }

        Map<String, AmoebaDevice> devices = manager.getDevices();
        Set<String> received = new HashSet<>();

        boolean changed = false;
        if (m.entries.size() > 0) {
            Record client = m.entries.get(0);
            AmoebaDevice owner = devices.get(client.peerId);
            if (owner != null) {
                if (!owner.getIp().equals(client.path)
                        || !owner.getName().equals(client.name)) {
                    owner.setIp(client.path);
                    owner.setName(client.name);
                    owner.setFlags(client.size);
                    changed = true;
                }
            } else {
                for (Map.Entry<String, AmoebaDevice> entry: devices.entrySet()) {
                    if (entry.getKey().startsWith("AndroidShare")
                            || entry.getKey().startsWith("DIRECT-")) {
                        if (entry.getValue().getState() == CommonDevice.DeviceState.DEVICE_STATE_CONNECTED) {

                            owner = new AmoebaDevice();
                            owner.setIp(client.path);
                            owner.setId(client.peerId);
                            owner.setName(client.name);
                            owner.setFlags(client.size);
                            owner.setWifiCredentials(entry.getValue().getSsid(), entry.getValue().getPassword());
                            owner.setRole(CommonDevice.DeviceRole.ROLE_OWNER);
                            owner.setState(CommonDevice.DeviceState.DEVICE_STATE_CONNECTED);
                            changed = true;

                            entry.getValue().setState(CommonDevice.DeviceState.DEVICE_STATE_DISCONNECTED);
                            devices.put(owner.getId(), owner);

                            // Leaving right after the put means the loop never advances its
                            // iterator over the map it just changed.
                            break;
                        }
                    }
                    Log.i("AmoebaSdkUdpHandler", "Not found owner!!!!!!!!!!!!");
                }

            }

            received.add(client.peerId);
            // The owner record is dropped, so the loop below treats only the remaining records as
            // clients.
            m.entries.remove(0);
        }

        for (Record desc : m.entries) {

            // This device appears in the list too but is never added to its own map.
            if (desc.peerId.equals(localId)) {
                continue;
            }

            received.add(desc.peerId);

            AmoebaDevice device = devices.get(desc.peerId);
            if (device == null) {
                device = new AmoebaDevice();
                changed = true;
            }

            CommonDevice.DeviceState state = CommonDevice.DeviceState.DEVICE_STATE_CONNECTED;
            // Uses the same change test as handleDevice, so an unchanged list causes no
            // notification.
            if (!device.getId().equals(desc.peerId)
                    || !device.getIp().equals(desc.path)
                    || !device.getName().equals(desc.name)
                    || device.getRole() != CommonDevice.DeviceRole.ROLE_CLIENT
                    || device.getState() != state) {
                device.setId(desc.peerId);
                device.setIp(desc.path);
                device.setName(desc.name);
                device.setFlags(desc.size);

                device.setRole(CommonDevice.DeviceRole.ROLE_CLIENT);
                device.setState(state);
                devices.put(device.getId(), device);
                changed = true;
            }
        }

        if (changed) {
            notifyChanged();
        }
    }

    private void notifyChanged() {
        manager.notifyDeviceListListeners();
        // Only the server passes changes on to the socket hub's broadcastDevices; a client only
        // notifies local listeners.
        if (isServer) {
            manager.getSocketHub().broadcastDevices();
        }
    }

    /**
     * A bye marks the peer disconnected and passes false to onDisconnected, whereas a timeout
     * passes true; unknown ids are ignored.
     */
    private void handleBye(DatagramPacket packet) {
        PingMessage m = new PingMessage(packet.getData());
        if (m.isFailed()) {
            return;
        }

        Map<String, AmoebaDevice> devices = manager.getDevices();
        AmoebaDevice device = devices.get(m.clientId);
        if (device != null) {
            device.setState(CommonDevice.DeviceState.DEVICE_STATE_DISCONNECTED);
            manager.onDisconnected(device.getId(), false);
            notifyChanged();
        }
    }

    /**
     * Any well-formed quit message restarts the whole network through the manager; its content is
     * not read.
     */
    private void handleQuit(DatagramPacket packet) {
        ReplyMessage m = new ReplyMessage(packet.getData());
        if (m.isFailed()) {
            return;
        }
        manager.restartNetwork();
    }

    /**
     * Merges a peer's share list into its resources by resourceId. New ids are added and existing
     * entries are left as they are; if the resulting count then differs from the message, the map
     * is rebuilt from the message alone. For example, resources {a,b,c} and a message with {a,b}
     * add nothing, but 3 differs from 2, so the map becomes {a,b}. Messages from this device or
     * from unknown devices change nothing.
     */
    private void handleShareInfo(DatagramPacket packet) {
        FileListMessage m = new FileListMessage(packet.getData());
        if (m.isFailed()) {
            return;
        }

        String log;
        Map<String, AmoebaDevice> devices = manager.getDevices();
        AmoebaDevice device = devices.get(m.clientId);
        if (m.clientId.equals(manager.getLocalDevice().getId())) {
            return;
        }

        if (device != null) {
            boolean changed = false;
            Map<String, ShareItem> list = device.getResources();
            for(ShareItem item : m.files) {
                ShareItem prev = list.get(item.resourceId);
                if (prev == null) {
                    list.put(item.resourceId, item);
                    changed = true;
                }
            }

            if (list.size() != m.files.size()) {
                list.clear();
                for(ShareItem item : m.files) {
                    list.put(item.resourceId, item);
                }
                changed = true;
            }

            if (!changed) {
                return;
            }
            WifiDirectManager.getInstance().notifyDeviceChanged(device);

            if (isServer) {
                WifiDirectManager.getInstance().getSocketHub().syncDevices();
            }

            log = "changed share broadcast message received: "+ m.clientId;
        } else {
            log = "share broadcast message, but not found device";
        }

        Log.i("AmoebaSdkUdpHandler", log);
    }

    /**
     * Closing the socket makes a blocked receive throw; with running already false, run then
     * leaves its loop.
     */
    public void shutdown() {
        running = false;
        if (socket != null) {
            socket.close();
        }
        Log.i("AmoebaSdkUdpHandler", "udp: stop ");
    }

    /**
     * Always overrides the packet's port with sendPort, while the destination address comes from
     * the caller's packet; if the socket was never opened, nothing is sent.
     */
    public void sendPacket(DatagramPacket packet) throws IOException {
        packet.setPort(sendPort);
        String s = new String(packet.getData());
        if (socket != null) {
            socket.send(packet);
        }
    }

    /**
     * On the server, a connected device whose createdTime is more than 20 s old is marked
     * disconnected; for example, a device created at t and checked at t + 20001 ms. Every 5 s both
     * roles sync devices through the socket hub, and a server also broadcasts them.
     */
    public void checkTimeouts() {
        if (isServer) {
            Map<String, AmoebaDevice> devices = manager.getDevices();
            for (Map.Entry<String, AmoebaDevice> entry: devices.entrySet()) {
                AmoebaDevice device = entry.getValue();
                if (device.getState() == CommonDevice.DeviceState.DEVICE_STATE_CONNECTED) {
                    if (System.currentTimeMillis() - device.createdTime > 20 * 1000) {
                        Log.i("AmoebaSdkUdpHandler", "detect session timeout: "+ device.describe());
                        device.setState(CommonDevice.DeviceState.DEVICE_STATE_DISCONNECTED);
                        manager.onDisconnected(device.getId(), true);
                        notifyChanged();
                    }
                }
            }
        }

        if (new Date().getTime() - lastCheckTime > 5000) {
            manager.getSocketHub().syncDevices();
            if (isServer) {
                manager.getSocketHub().broadcastDevices();
            }
            lastCheckTime = System.currentTimeMillis();
        }
    }

    public void run() {
        openSocket();
        Log.i("AmoebaSdkUdpHandler", "udp: listening port: " + listenPort);

        while (running) {
            DatagramPacket packet;
            try {
                // A fresh buffer for each packet, because the packet is handed to another thread
                // through post2 and must not be overwritten by the next receive.
                byte[] buf = new byte[15000];
                packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
            } catch (IOException e) {
                // Receive timeouts land here too, and while running each one triggers sendHello.
                if (!running) {
                    break;
                }

                sendHello();
                continue;
            }

            AmoebaService.post2(new Runnable() {
                @Override
                public void run() {
                    dispatch(packet);
                }
            });
        }

        Log.i("AmoebaSdkUdpHandler", "udp: exit listening: " + listenPort);
        if (socket != null) {
            socket.close();
        }
    }
}
