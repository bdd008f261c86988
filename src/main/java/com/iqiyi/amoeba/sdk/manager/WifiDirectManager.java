/*
 * Tracks nearby and connected peer devices and the file lists being sent or received, and passes
 * every change on to registered listeners. Callbacks from the Wi-Fi Direct, hotspot, scan and
 * Bluetooth layers come in through the on* methods. They update the shared devices map, groupState
 * and localDevice, then call the notify* methods. Transfers stay in resourcesById and
 * resourceLists until their final result is delivered; a result that arrives before its payload is
 * registered waits in pendingResults. startManager must run before any call that uses hub,
 * p2pController or hotspotController, because it creates them and starts a once-a-second tick on
 * the worker handler that keeps running until stop removes it.
 */
package com.iqiyi.amoeba.sdk.manager;

import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.util.Log;

import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.amoeba.sdk.app.AppController;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.callback.TransferCallback.LiveError;
import com.iqiyi.amoeba.sdk.callback.TransferCallback.ResourceResult;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener.P2pState;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceRole;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceType;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.device.Settings2;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.device.ShareItem.Protocol;
import com.iqiyi.amoeba.sdk.kcp.PeerNetwork;
import com.iqiyi.amoeba.sdk.kcp.WifiDirectNetwork;
import com.iqiyi.amoeba.sdk.kcp.WifiNetwork;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WifiDirectManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and the private
     * constructor runs exactly once.
     */
    private static final WifiDirectManager instance = new WifiDirectManager();

    /**
     * Static, unlike the rest of the state, and set only after startManager has built the
     * controllers; repeated startManager calls do nothing until stop clears it.
     */
    private static boolean started = false;
    /**
     * Start time of the latest startDiscovery; each timeout runnable compares it with the time it
     * captured, so a stale timer cannot finish a newer discovery.
     */
    private long discoveryStartTime;
    private WifiDirectNetwork p2pController = null;
    private WifiNetwork hotspotController = null;
    private PeerNetwork hub = null;
    /**
     * Sent to listeners together with localDevice by notifyWifiP2pState; only setWifiP2pEnabled
     * changes it.
     */
    private P2pState wifiP2pState = P2pState.WIFI_P2P_STATE_DISABLED;
    private AmoebaDevice localDevice;
    /**
     * Known peers keyed by device id, or by the raw SSID for scanned hotspots whose names carry no
     * id.
     */
    private Map<String, AmoebaDevice> devices;
    private Settings2 groupState;
    /**
     * Per-file transfer records keyed by resource id; an entry stays until its final result
     * reaches listeners or there are no listeners to tell.
     */
    private Map<String, ResourceData> resourcesById;
    private Map<String, ResourceList> resourceLists;
    /**
     * Results waiting for a payload, keyed by resource id for files and by list id for lists, both
     * in this one map; onResourceRegistered and onListRegistered drain it.
     */
    private Map<String, ResourceResult> pendingResults;
    /**
     * Bound once so the same Runnable object can be posted and later removed from the worker
     * handler.
     */
    private Runnable tickTask = this::periodicUpdate;
    private Set<WifiP2pListener> deviceListeners = new HashSet<>();
    private Set<TransferCallback> resourceListeners = new HashSet<>();
    private StatusListener discoveryCallback = null;
    /**
     * True while this device hosts a group with members; periodicUpdate then re-announces
     * localDevice over Bluetooth every 20 seconds, timed from lastSyncTime.
     */
    private boolean groupFormed = false;
    private long lastSyncTime = 0;
    private BluetoothController broadcastManager;
    /**
     * Next display slot handed out by notifyDeviceListListeners; with deviceOrder it keeps each
     * device id in the same list position across updates.
     */
    private int nextDeviceIndex = 0;
    private Map<String, Integer> deviceOrder = new HashMap<>();
    /**
     * Set from wifiOnly by startDiscovery; while true, onWifiNameDiscovered ignores amoeba hotspot
     * names and names starting with AndroidShare, so only names starting with DIRECT- are
     * recorded.
     */
    private boolean wifiDiscoveryMode = false;

    private WifiDirectManager() {
        localDevice = new AmoebaDevice();
        devices = new HashMap<>();
        groupState = new Settings2();
        resourcesById = new HashMap<>();
        resourceLists = new HashMap<>();
        pendingResults = new HashMap<>();

        // Only a non-empty address is stored; otherwise localDevice keeps its default IP until a
        // network callback sets one.
        String localIp = LocalDevice.getLocalIp();
        if (localIp != null && localIp.length() > 0) {
            localDevice.setIp(localIp);
        }

        broadcastManager = BluetoothController.getInstance();
    }

    /**
     * Orders by retryCount, which notifyDeviceListListeners overwrites with the device's display
     * slot, so the sort gives ascending first-seen order.
     */
    private static int compareDevices(AmoebaDevice d1, AmoebaDevice d2) {
        return d1.retryCount - d2.retryCount;
    }

    public static WifiDirectManager getInstance() {
        return instance;
    }

    public static boolean isStarted() {
        return started;
    }

    /**
     * clientDefault goes straight to p2pController.start. The first tick is posted 1000 ms out and
     * then reposts itself each time it runs.
     */
    void startManager(boolean clientDefault) {
        if (!started) {
            Log.i("AmoebaSdk", "WifiDirectManager start");

            LocalDevice.initialize();
            localDevice.setRole(LocalDevice.getDefaultRole());

            hub = new PeerNetwork();
            p2pController = new WifiDirectNetwork(AmoebaService.getContext(), AmoebaService.getWorkerHandler().getLooper());
            p2pController.start(clientDefault);

            hotspotController = new WifiNetwork(AmoebaService.getContext());

            AmoebaService.getWorkerHandler().postDelayed(tickTask, 1000);

            started = true;
        }
    }

    /**
     * Listeners are cleared first, so the cancellations and state pushes below reach nobody; with
     * no listeners notifyFileResult and notifyListResult return true, so every pending file and
     * list entry is dropped. Clearing started lets a later startManager build fresh controllers.
     */
    public void stop() {
        Log.i("AmoebaSdk", "WifiDirectManager stop");
        if (started) {
            Log.i("AmoebaSdk", "WifiDirectManager stop inner");
            deviceListeners.clear();
            resourceListeners.clear();
            NotificationController.getInstance().cancelNotification();
            cancelPendingTransfers();
            dismissGroup();
            stopWifiHotspot();
            hub.stop();
            p2pController.unregister();
            hotspotController.stop();
            broadcastManager.stopBluetooth();
            AmoebaService.getWorkerHandler().removeCallbacks(tickTask);
            started = false;
        }
    }

    /**
     * Marks the live session active in groupState and pushes groupState to every device listener.
     */
    public void onGroupFormed() {
        groupState.setLiveActive(true);
        notifyGroupState();
    }

    /**
     * Runs once this device's hotspot is up: it becomes owner at goAddress, resource URLs are
     * rebuilt around that IP, and the hub starts as owner. If goAddress cannot be resolved, only a
     * stack trace is printed, and the web server and Bluetooth announcement still start.
     */
    public void onHotspotCreated(String ssid, String password, String goAddress) {
        Log.i("AmoebaSdk", "Hotspot created: " + ssid + ", " + goAddress);
        localDevice.setWifiCredentials(ssid, password);
        localDevice.setIp(goAddress);
        localDevice.refreshResourceUrls();
        localDevice.setRole(DeviceRole.ROLE_OWNER);
        try {
            InetAddress addr = InetAddress.getByName(goAddress);
            hub.start(true, addr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        AppController.getInstance().startWebServer();

        // Announcing now and stamping lastSyncTime makes the periodic resend wait a full 20
        // seconds from this point.
        broadcastManager.sendViaBluetooth(localDevice);
        groupFormed = true;
        lastSyncTime = System.currentTimeMillis();

        notifyWifiP2pState();
    }

    /**
     * Only CONNECTED devices are flipped to DISCONNECTED, and the hub stops and the list refreshes
     * only if at least one was; the cleared credentials are reported in every case.
     */
    public void onHotspotDisconnected() {
        Log.i("AmoebaSdk", "Wifi hotspot disconnected");
        localDevice.setWifiCredentials("", "");
        broadcastManager.pauseBluetooth();
        boolean notify = false;
        groupFormed = false;
        notifyWifiP2pState();

        for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
            AmoebaDevice device = entry.getValue();
            if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                device.setState(DeviceState.DEVICE_STATE_DISCONNECTED);
                notify = true;
            }
        }

        if (notify) {
            hub.stop();
            notifyDeviceListListeners();
        }
    }

    /**
     * A name that is already set, for example by setLocalInfo, is kept; the MAC is replaced on
     * every call.
     */
    public void onThisDeviceChanged(WifiP2pDevice device) {
        if (localDevice.getName().length() == 0) {
            localDevice.setName(device.deviceName);
        }
        localDevice.setMac(device.deviceAddress);

        notifyWifiP2pState();
    }

    /**
     * Left empty: peers reach the devices map only through other callbacks such as
     * onWifiNameDiscovered, onScanResults, onDataMessage and onJoinGroupAck.
     */
    public void onPeersChanged(WifiP2pDeviceList devicePeers) {
    }

    /**
     * The group owner's address goes into groupState on every call, but only an owner also takes
     * it as its own IP and rebuilds resource URLs.
     */
    public void onConnectionInfo(WifiP2pInfo info) {
        InetAddress goAddress = info.groupOwnerAddress;
        groupState.setClientName(goAddress.getHostAddress());

        if (info.isGroupOwner) {
            localDevice.setIp(info.groupOwnerAddress.getHostAddress());
            localDevice.refreshResourceUrls();
        }
    }

    /**
     * created=false tears down: groupState is reset and every connected client-role device goes to
     * DISCONNECTED; transfers are cancelled and the hub and Bluetooth stopped only if such a
     * device existed. created=true starts the hub as owner on the local address and the web
     * server, and starts Bluetooth announcements only when hasMember is set. groupState is pushed
     * to listeners in both cases.
     */
    public void onGroupInfo(boolean created, boolean isOwner, int connectedCount, boolean hasMember) {
        Log.i("AmoebaSdk", "onGroupInfo created: " + created + " isOwner: " + isOwner + " clients: " + connectedCount + " btBroadcast: " + hasMember);

        groupState.setStarted(created);
        if (!created) {
            groupState.setAutoAccept(false);
            groupState.setPort(0);
            groupState.setClientName("");

            boolean notify = false;

            for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                AmoebaDevice device = entry.getValue();
                if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED
                        && device.getRole() == DeviceRole.ROLE_CLIENT) {
                    device.setState(DeviceState.DEVICE_STATE_DISCONNECTED);
                    notify = true;
                }
            }
            if (notify) {
                cancelPendingTransfers();
                hub.stop();
                notifyDeviceListListeners();
                broadcastManager.pauseBluetooth();
                groupFormed = false;
            }
            // Wi-Fi Direct group credentials have an SSID starting with DIRECT, so only those are
            // cleared here; hotspot credentials survive a group teardown.
            if (localDevice.getSsid().startsWith("DIRECT")) {
                localDevice.setWifiCredentials("", "");
                notifyWifiP2pState();
            }
        } else {
            hub.start(true, localDevice.getAddress());
            groupState.setAutoAccept(isOwner);
            groupState.setPort(connectedCount);

            AppController.getInstance().startWebServer();

            if (hasMember) {
                broadcastManager.sendViaBluetooth(localDevice);
                groupFormed = true;
                lastSyncTime = System.currentTimeMillis();
            }
        }

        notifyGroupState();
    }

    /**
     * Ignored while this device owns a Wi-Fi Direct group; otherwise the joined SSID becomes extra
     * info, and serverName becomes both the local IP and groupState's server name.
     */
    public void onOtherWifiConnected(String ssid, String serverName, String ownName) {
        if (localDevice.getRole() == DeviceRole.ROLE_OWNER && localDevice.getType() == DeviceType.WIFI_DIRECT) {
            Log.i("AmoebaSdk", "onOtherWiFiConnected Ignore");
        } else {
            Log.i("AmoebaSdk", "onOtherWiFiConnected: " + ssid + serverName + " " + ownName);
            localDevice.setExtraInfo(ssid);
            localDevice.setIp(serverName);
            groupState.setServerName(serverName);

            notifyWifiP2pState();
            notifyGroupState();
        }
    }

    /**
     * A Bluetooth data message creates or refreshes the sender's entry: name and SSID come from
     * the message, the device is marked a Bluetooth peer in BT_CONNECTED state, and lastSeenTime
     * is set to now.
     */
    public void onDataMessage(DataMessage message) {
        AmoebaDevice dev = devices.get(message.clientId);
        if (dev == null) {
            dev = new AmoebaDevice();
            dev.setId(message.clientId);
        }
        dev.setName(message.entry.deviceName);
        dev.setSsid(message.entry.ssid);
        dev.setType(DeviceType.BLUETOOTH);
        dev.setState(DeviceState.DEVICE_STATE_BT_CONNECTED);

        dev.lastSeenTime = System.currentTimeMillis();
        devices.put(dev.getId(), dev);

        notifyDeviceListListeners();
    }

    /**
     * A null socket is ignored entirely. Otherwise the sender is stored as a connected client at
     * the socket's remote address, and listeners hear of it only when the device is new or its id,
     * IP, name, role or state changed. Every non-null socket is then passed to the hub with the
     * device, after createdTime is reset.
     */
    public void onJoinGroupAck(DataMessage message, Socket socket) {
        Log.i("AmoebaSdk", "onJoinGroupAckMsg from: " + socket);

        if (socket == null) {
            return;
        }

        boolean notify = false;
        AmoebaDevice dev = devices.get(message.clientId);
        if (dev == null) {
            dev = new AmoebaDevice();
            notify = true;
        }

        DeviceState targetState = DeviceState.DEVICE_STATE_CONNECTED;
        if (!dev.getId().equals(message.clientId)
                || !dev.getIp().equals(socket.getInetAddress().getHostAddress())
                || !dev.getName().equals(message.entry.deviceName)
                || dev.getRole() != DeviceRole.ROLE_CLIENT
                || dev.getState() != targetState) {
            dev.setId(message.clientId);
            dev.setIp(socket.getInetAddress().getHostAddress());
            dev.setName(message.entry.deviceName);
            dev.setSsid(message.entry.ssid);
            dev.setRole(DeviceRole.ROLE_CLIENT);
            dev.setState(targetState);

            dev.lastSeenTime = System.currentTimeMillis();
            devices.put(dev.getId(), dev);

            notify = true;
        }

        if (notify) {
            notifyDeviceListListeners();
        }

        dev.createdTime = System.currentTimeMillis();
        hub.onSocketAccepted(socket, dev);
    }

    /**
     * The task list is updated on every disconnect, but transfers fail only after a socket error.
     * Files whose clientId is null or matches, and lists with either end null or matching, get
     * RESOURCE_RESULT_FAIL_NETWORK; an entry is removed only once its result is delivered,
     * otherwise it waits in pendingResults.
     */
    public void onDisconnected(String clientId, boolean socketError) {
        AppController.getInstance().updateTaskListId(clientId);
        if (socketError) {
            for (Iterator<Map.Entry<String, ResourceData>> it = resourcesById.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ResourceData> entry = it.next();
                ResourceData data = entry.getValue();
                if (data.clientId == null || data.clientId.equals(clientId)) {
                    Log.i("AmoebaSdk", "unexpected disconnect remove resource: " + data.resourceId);
                    if (notifyFileResult(data, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK)) {
                        it.remove();
                    }
                }
            }

            for (Iterator<Map.Entry<String, ResourceList>> it = resourceLists.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ResourceList> entry = it.next();
                ResourceList list = entry.getValue();
                if (list.fromId == null || list.fromId.equals(clientId) || list.toId == null || list.toId.equals(clientId)) {
                    Log.i("AmoebaSdk", "unexpected disconnect remove list: " + list.listId);
                    if (notifyListResult(list, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK)) {
                        it.remove();
                    }
                }
            }
        }

        // The client's TCP link is dropped from the hub whether or not the disconnect was an
        // error.
        hub.removeTcp(clientId);
    }

    /**
     * Goes to the transfer listeners, not the device listeners.
     */
    public void notifyDeviceChanged(AmoebaDevice device) {
        for (TransferCallback listener : resourceListeners) {
            listener.onDeviceChanged(device);
        }
    }

    /**
     * Before startManager creates the hub, an accepted socket is ignored.
     */
    public void onSocketAccepted(Socket sock) {
        if (hub != null) {
            hub.onSocketAccepted(sock, null);
        }
    }

    /**
     * The session id is parsed exactly like a Wi-Fi name, so it is recorded only if it follows one
     * of the layouts onWifiNameDiscovered accepts.
     */
    public void onBluetoothDiscovered(String sessionId) {
        onWifiNameDiscovered(sessionId, DeviceType.BLUETOOTH);
    }

    void setLocalInfo(String name, int icon) {
        localDevice.setName(name);
        localDevice.setIcon(icon);
    }

    /**
     * The new state is pushed at once, together with the current localDevice.
     */
    public void setWifiP2pEnabled(boolean enabled) {
        wifiP2pState = (enabled) ? P2pState.WIFI_P2P_STATE_ENABLED : P2pState.WIFI_P2P_STATE_DISABLED;

        notifyWifiP2pState();
    }

    public void setHotspotEnabled(boolean enabled) {
        hotspotController.setWifiEnabled(enabled);
    }

    public void notifyWifiP2pState() {
        for (WifiP2pListener l : deviceListeners) {
            l.onStateChanged(wifiP2pState, localDevice);
        }
    }

    public void notifyGroupState() {
        for (WifiP2pListener l : deviceListeners) {
            l.onManagerReady(groupState);
        }
    }

    /**
     * Builds the visible peer list only when someone is listening. A device is shown if it is a
     * client or has an SSID, and is neither INIT nor DISCONNECTED; its retryCount is set to its
     * display slot before sorting. Example: A, shown first, gets slot 0 and B gets 1; if A drops
     * out and comes back it still has 0 and sorts ahead of B.
     */
    public void notifyDeviceListListeners() {
        if (deviceListeners.size() > 0) {
            ArrayList<AmoebaDevice> closeDevices = new ArrayList<>();
            for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                AmoebaDevice device = entry.getValue();

                if (device.getRole() == DeviceRole.ROLE_CLIENT || device.getSsid().length() != 0) {
                    if (device.getState() != DeviceState.DEVICE_STATE_INIT
                            && device.getState() != DeviceState.DEVICE_STATE_DISCONNECTED) {
                        // keep a stable display order per device id
                        Integer lastIdx = deviceOrder.get(device.getId());
                        int currIdx;
                        if (lastIdx == null) {
                            currIdx = nextDeviceIndex;
                            deviceOrder.put(device.getId(), currIdx);
                            // Slots are never reused or reclaimed, so the counter grows by one for
                            // each new id shown.
                            nextDeviceIndex += 1;
                        } else {
                            currIdx = lastIdx;
                        }
                        device.retryCount = currIdx;

                        closeDevices.add(device);
                    }
                }
            }

            Collections.sort(closeDevices, (d1, d2) -> compareDevices(d1, d2));

            for (WifiP2pListener l : deviceListeners) {
                l.onPeersFound(closeDevices);
            }
        }
    }

    public AmoebaDevice getLocalDevice() {
        return localDevice;
    }

    /**
     * Returns the live map, so callers see and can change the manager's state directly.
     */
    public Map<String, AmoebaDevice> getDevices() {
        return devices;
    }

    public PeerNetwork getSocketHub() {
        return hub;
    }

    /**
     * Builds a fresh list on each call with only CONNECTED devices; BT_CONNECTED devices are left
     * out.
     */
    public ArrayList<AmoebaDevice> getConnectedDevices() {
        ArrayList<AmoebaDevice> connected = new ArrayList<>();
        for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
            if (entry.getValue().getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                connected.add(entry.getValue());
            }
        }
        return connected;
    }

    /**
     * Tells every connected peer and the Bluetooth side that the list failed, then fails it
     * locally so listeners and pending files get the reason. If building the JSON throws, nothing
     * is sent or failed locally, but the list's download tasks are still stopped.
     */
    public void cancelListDownload(String listId, ResourceResult reason) {
        Log.i("AmoebaSdk", "Cancel download file list: " + listId + " reason: " + reason);

        try {
            JSONObject j = new JSONObject();
            j.put("type", "list_fail");
            j.put("reason", reason.toString());
            j.put("listId", listId);

            JsonPeerMessage message = new JsonPeerMessage(localDevice.getId());
            message.msg = j.toString();
            if (hub != null) {
                for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                    AmoebaDevice device = entry.getValue();
                    if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                        hub.sendMessage(message, device);
                    }
                }
            }
            BluetoothController.getInstance().addListener(message);

            onListFailed(listId, reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppController.getInstance().stopTasksFor(listId);
    }

    /**
     * Listeners get the failure directly, with a null payload, before the cancel path runs.
     */
    public void onNoFreeSpace(ResourceList list) {
        for (TransferCallback listener : resourceListeners) {
            listener.onTaskFinished(null, list, ResourceResult.RESOURCE_RESULT_FAIL_FREE_SPACE);
        }
        cancelListDownload(list.listId, ResourceResult.RESOURCE_RESULT_FAIL_FREE_SPACE);
    }

    /**
     * A list id already present is ignored, so a repeated announcement neither re-adds files nor
     * re-notifies. Each file is registered by resource id, replacing any earlier record with that
     * id, and a new-file notification is shown.
     */
    public void addResourceList(ResourceList list) {
        ResourceList exist = resourceLists.get(list.listId);
        if (exist != null) {
            return;
        }
        resourceLists.put(list.listId, list);

        for (ResourceData data : list.files) {
            resourcesById.put(data.resourceId, data);
        }

        for (TransferCallback listener : resourceListeners) {
            listener.onTaskUpdated(list);
        }

        NotificationController.getInstance().notifyNewFile(list);
    }

    /**
     * The first record for a resource id wins; later ones are dropped without any notification.
     */
    public void addIncomingResource(ResourceData resourceData) {
        ResourceData exist = resourcesById.get(resourceData.resourceId);
        if (exist != null) {
            return;
        }
        resourcesById.put(resourceData.resourceId, resourceData);

        for (TransferCallback listener : resourceListeners) {
            listener.onPeerRemoved(resourceData);
        }
    }

    /**
     * Same first-wins rule as addIncomingResource, but listeners are told through onPeerAdded.
     */
    public void addResource(ResourceData resourceData) {
        ResourceData exist = resourcesById.get(resourceData.resourceId);
        if (exist != null) {
            return;
        }
        resourcesById.put(resourceData.resourceId, resourceData);

        for (TransferCallback listener : resourceListeners) {
            listener.onPeerAdded(resourceData);
        }
    }

    /**
     * Same first-wins rule; closeId is passed to listeners unchanged.
     */
    public void addResourceTo(ResourceData resourceData, String closeId) {
        ResourceData exist = resourcesById.get(resourceData.resourceId);
        if (exist != null) {
            return;
        }
        resourcesById.put(resourceData.resourceId, resourceData);

        for (TransferCallback listener : resourceListeners) {
            listener.onPeerMessage(resourceData, closeId);
        }
    }

    /**
     * Does nothing until startManager has created the hub.
     */
    public void sendPortToPeer(String clientId, int port) {
        if (hub != null) {
            hub.onSocketError(clientId, port);
        }
    }

    /**
     * One probe goes out before the hub stops and the hotspot link drops.
     */
    public void restartNetwork() {
        hub.sendProbe();

        hub.stop();
        hotspotController.disconnect();
    }

    /**
     * Devices stuck in CONNECTING fall back to KNOW. Three probes go out 100 ms apart, blocking
     * the calling thread for about 300 ms, before the hub stops; an interrupt only cuts one wait
     * short.
     */
    public void disconnectAll() {
        Log.i("AmoebaSdk", "start disconnect");
        for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
            AmoebaDevice device = entry.getValue();
            if (device.getState() == DeviceState.DEVICE_STATE_CONNECTING) {
                Log.i("AmoebaSdk", "reset state to know: " + device);
                device.setState(DeviceState.DEVICE_STATE_KNOW);
            }
        }

        for (int i = 0; i < 3; i++) {
            hub.sendProbe();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
        }
        
        hub.stop();
        hotspotController.disconnect();

        NotificationController.getInstance().stopTransferNotification();
    }

    /**
     * Listeners live in a set, so registering the same one twice still delivers each event once.
     */
    void registerListener(WifiP2pListener l) {
        Log.i("AmoebaSdk", "registerListener: " + l);
        deviceListeners.add(l);
    }

    void registerResourceListener(TransferCallback listener) {
        Log.i("AmoebaSdk", "registerResourceListener: " + listener);
        resourceListeners.add(listener);
    }

    void unregisterListener(WifiP2pListener l) {
        Log.i("AmoebaSdk", "unregisterListener: " + l);
        deviceListeners.remove(l);
    }

    void unregisterResourceListener(TransferCallback listener) {
        Log.i("AmoebaSdk", "unregisterResourceListener: " + listener);
        resourceListeners.remove(listener);
    }

    /**
     * Type and role are set before the access point starts, so callbacks during startup already
     * see this device as hotspot owner.
     */
    void startWifiHotspot(boolean fiveGHz, boolean connectMore, StatusListener statusListener) {
        Log.i("AmoebaSdk", "startWifiHotspot: " + fiveGHz + " " + connectMore);
        localDevice.setType(DeviceType.WIFI_HOTSPOT);
        localDevice.setRole(DeviceRole.ROLE_OWNER);

        hotspotController.startAp(fiveGHz, connectMore, statusListener);
    }

    /**
     * As owner, each connected peer's TCP link is removed by address before the hub stops.
     * Clearing credentials, pausing Bluetooth and clearing groupFormed end the periodic
     * announcements.
     */
    void stopWifiHotspot() {
        Log.i("AmoebaSdk", "stopWifiHotspot");
        if (localDevice.getRole() == DeviceRole.ROLE_OWNER) {
            for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                AmoebaDevice device = entry.getValue();
                if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                    hub.removeTcpByAddress(device.getAddress());
                }
            }
        }

        hotspotController.stopHotspot();
        hub.stop();

        localDevice.setWifiCredentials("", "");
        notifyWifiP2pState();
        broadcastManager.pauseBluetooth();
        groupFormed = false;
    }

    /**
     * Marks this device as a Wi-Fi Direct owner; while that holds, onWifiConnected,
     * onWifiDisconnected and onOtherWifiConnected ignore their events.
     */
    void createGroup(boolean autoAccept, StatusListener callback) {
        Log.i("AmoebaSdk", "createGroup: " + autoAccept);
        localDevice.setType(DeviceType.WIFI_DIRECT);
        localDevice.setRole(DeviceRole.ROLE_OWNER);
        p2pController.startGroupOwner(autoAccept, callback);
    }

    /**
     * Besides resetting the group, pauses Bluetooth and clears groupFormed, which stops periodic
     * announcements.
     */
    void dismissGroup() {
        Log.i("AmoebaSdk", "dismissGroup");
        p2pController.resetGroup();

        localDevice.setWifiCredentials("", "");
        notifyWifiP2pState();
        broadcastManager.pauseBluetooth();
        groupFormed = false;
    }

    /**
     * Pushes the P2P state, groupState and the peer list to device listeners, in that order.
     */
    void refreshDevices() {
        Log.i("AmoebaSdk", "getDevices");
        notifyWifiP2pState();
        notifyGroupState();
        notifyDeviceListListeners();
    }

    /**
     * Becomes a client and arms a timeout of 25 s with getMore, 20 s otherwise. When it fires,
     * hotspot discovery stops and devices unseen for 60 s are pruned. The callback then gets
     * onComplete if any KNOW or AVAILABLE device remains, or onError(1) if none does.
     */
    void startDiscovery(boolean wifiOnly, boolean getMore, StatusListener statusListener) {
        Log.i("AmoebaSdk", "discovery start param: " + wifiOnly + " " + getMore);
        localDevice.setRole(DeviceRole.ROLE_CLIENT);
        wifiDiscoveryMode = wifiOnly;

        final long startTime = System.currentTimeMillis();
        discoveryCallback = statusListener;
        discoveryStartTime = startTime;

        long timeoutSecond = getMore ? 25 : 20;
        AmoebaService.getWorkerHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hotspotController.stopDiscovery();

                removeExpiredDevices();

                boolean hasKnown = false;
                for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                    if (entry.getValue().getState() == DeviceState.DEVICE_STATE_KNOW
                            || entry.getValue().getState() == DeviceState.DEVICE_STATE_AVAILABLE) {
                        hasKnown = true;
                    }
                }
                // only report to the callback of the discovery that scheduled this check
                if (hasKnown) {
                    // Example: one discovery starts at t=0 and another at t=5000 ms; when the
                    // first timer fires at 20000 ms discoveryStartTime holds 5000, so the second
                    // discovery's callback is left alone.
                    if (discoveryCallback != null && discoveryStartTime == startTime) {
                        discoveryCallback.onComplete();
                        discoveryCallback = null;
                    }
                } else {
                    if (discoveryCallback != null && discoveryStartTime == startTime) {
                        discoveryCallback.onError(1);
                        discoveryCallback = null;
                    }
                }

                notifyDeviceListListeners();
            }
        }, timeoutSecond * 1000);

        // With getMore, Wi-Fi is reset before discovery begins.
        if (getMore) {
            hotspotController.resetWifi();
        }

        // wifiOnly uses Wi-Fi Direct peer discovery and otherwise hotspot scanning; Bluetooth
        // discovery runs in both cases.
        if (wifiOnly) {
            p2pController.startPeerDiscovery();
        } else {
            hotspotController.startDiscovery();
        }

        broadcastManager.discoverPeers(getMore);
    }

    /**
     * With discoveryCallback cleared, a timeout still pending reports to nobody, though it still
     * prunes and refreshes the list.
     */
    void stopDiscovery() {
        Log.i("AmoebaSdk", "stopDiscovery");
        p2pController.stopServiceDiscovery();
        hotspotController.stopDiscovery();
        broadcastManager.resumeBluetooth();
        discoveryCallback = null;
    }

    /**
     * Drops the discovery callback so a discovery timeout cannot report during the connect, and
     * shows the device as CONNECTING before the join completes; onWifiConnected later moves it to
     * CONNECTED.
     */
    void connectDevice(AmoebaDevice device, StatusListener statusListener) {
        Log.i("AmoebaSdk", "connect: " + device);
        localDevice.setRole(DeviceRole.ROLE_CLIENT);
        discoveryCallback = null;
        hotspotController.connect(device.getSsid(), device.getPassword(), statusListener);
        device.setState(DeviceState.DEVICE_STATE_CONNECTING);
        notifyDeviceListListeners();
    }

    /**
     * A missing device, or one with a null or empty SSID, fails with onError(2) when a listener is
     * given.
     */
    void connectToDevice(String deviceId, StatusListener statusListener) {
        Log.i("AmoebaSdk", "connect: " + deviceId);
        AmoebaDevice device = devices.get(deviceId);
        if (device == null || device.getSsid() == null || device.getSsid().length() == 0) {
            Log.i("AmoebaSdk", "device not found or have no ssid info");
            if (statusListener != null) {
                statusListener.onError(2);
            }
        } else {
            connectDevice(device, statusListener);
        }
    }

    /**
     * Fails at once with an empty ResourceList if the device is unknown, or if it is not connected
     * and this device hosts no network (empty local SSID). Otherwise each file gets a new resource
     * id, a content group from AppController and an HTTP URL on port 8080 of the local IP, and is
     * recorded in resourcesById before anything is sent.
     */
    void sendFileList(List<ShareItem> files, String deviceId, Object payload, String listId) {
        Log.i("AmoebaSdk", "sendFileList: " + files + "  to: " + deviceId + " by: " + payload);
        AmoebaDevice device = devices.get(deviceId);

        ResourceList list = new ResourceList();
        if (device == null) {
            Log.i("AmoebaSdk", "not found device: " + deviceId);
            for (TransferCallback listener : resourceListeners) {
                listener.onTaskFinished(payload, list, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
            }
            return;
        } else if (device.getState() != DeviceState.DEVICE_STATE_CONNECTED
                && localDevice.getSsid().length() == 0) {

            Log.i("AmoebaSdk", "no way to send file list, state: " + device.getState());
            for (TransferCallback listener : resourceListeners) {
                listener.onTaskFinished(payload, list, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
            }
            return;
        }

        try {
            JSONObject j = new JSONObject();
            JSONArray arr = new JSONArray();

            list.listId = listId;
            list.fromId = localDevice.getId();
            list.toId = deviceId;
            list.fromName = localDevice.getName();
            list.payload = payload;
            for (ShareItem item : files) {
                JSONObject fj = new JSONObject();
                fj.put("filename", item.pathName);
                fj.put("filesize", item.length);
                fj.put("type", item.displayName);

                String resourceId = HotspotNames.generateId();

                String groupId = AppController.getInstance().registerContent(item.uri, item.pathName);
                String uri = "http://" + localDevice.getIp() + ":8080/amoeba_share/" + groupId;
                fj.put("uri", uri);

                fj.put("protocol", item.protocol == Protocol.PROTOCOL_KCP ? "kcp" : "http");
                fj.put("resourceId", resourceId);

                long crc = LocalDevice.computeCrc(item.uri);
                fj.put("crc", crc);

                ResourceData data = new ResourceData();
                data.resourceId = resourceId;
                data.groupId = groupId;
                data.data = item.data;
                data.pathName = item.uri;
                data.displayName = item.pathName;
                data.length = item.length;
                data.type = item.displayName;
                data.clientId = deviceId;
                data.uri = uri;
                data.crc = crc;

                // Recorded before sending, so if the send fails onListFailed finds these files
                // through the list and fails them too.
                resourcesById.put(resourceId, data);

                list.files.add(data);
                arr.put(fj);
            }

            j.put("listId", listId);
            j.put("type", "list");
            j.put("files", arr);
            j.put("fromName", localDevice.getName());

            // A peer that is not connected is sent this device's connection key so it can join
            // first.
            if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                list.needConnect = false;
                j.put("needConnect", false);
            } else {
                list.needConnect = true;
                j.put("needConnect", true);
                j.put("connectInfo", localDevice.getConnectionKey());
            }

            JsonPeerMessage jpm = new JsonPeerMessage(localDevice.getId());
            jpm.to = device.getId();
            jpm.msg = j.toString();

            if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                // The target gets the message first. Only if that send succeeds is it copied to
                // every other connected peer.
                if (hub.sendMessage(jpm, device)) {
                    for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                        // device is reused as the loop variable, so after this loop it no longer
                        // refers to the target.
                        device = entry.getValue();
                        if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED
                                && !deviceId.equals(device.getId())) {
                            hub.sendMessage(jpm, device);
                        }
                    }

                    resourceLists.put(listId, list);
                } else {
                    // The list is recorded first so onListFailed can report it and release its
                    // files.
                    resourceLists.put(listId, list);
                    onListFailed(listId, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
                }
            } else {
                // Without a connected link the list goes over Bluetooth, which needs the session
                // id learned during discovery.
                if (device.sessionId.length() != 0) {
                    boolean btResult = BluetoothController.getInstance().connectPeer(device.sessionId, jpm);
                    if (btResult) {
                        resourceLists.put(listId, list);
                    } else {
                        resourceLists.put(listId, list);
                        onListFailed(listId, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK);
                    }
                } else {
                    Log.i("AmoebaSdk", "Cannot to send list to device: " + device.getName() + " " + device.sessionId + " " + device.getState());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All download work is handed to AppController.
     */
    void downloadFileList(ResourceList list) {
        Log.i("AmoebaSdk", "Download file list: " + list);

        AppController.getInstance().startDownloads(list);
    }

    /**
     * With actionRequest, listeners get the request and nothing is sent. Otherwise listeners hear
     * onDeviceConfirmed only when autoAccept is set, and the device is sent a livereply with
     * result 1 to accept or 0 to reject. Nothing happens for an unknown device.
     */
    public void sendLiveReply(String fromDevice, boolean actionRequest, boolean autoAccept) {
        AmoebaDevice device = devices.get(fromDevice);
        if (device != null && resourceListeners.size() > 0) {
            if (actionRequest) {
                for (TransferCallback listener : resourceListeners) {
                    listener.onDeviceRequested(device);
                }
            } else {
                if (autoAccept) {
                    for (TransferCallback listener : resourceListeners) {
                        listener.onDeviceConfirmed(device);
                    }
                }
            }
        }

        if (device != null && !actionRequest) {
            try {
                JSONObject j = new JSONObject();
                j.put("type", "livereply");
                if (autoAccept) {
                    j.put("result", 1);
                } else {
                    j.put("result", 0);
                }

                JsonPeerMessage jpm = new JsonPeerMessage(localDevice.getId());
                jpm.to = device.getId();
                jpm.msg = j.toString();

                if (hub != null) {
                    hub.sendMessage(jpm, device);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void notifyLiveError(LiveError error) {
        for (TransferCallback listener : resourceListeners) {
            listener.onLiveError(error);
        }
    }

    /**
     * Sent to every connected peer, not only the one that owns the resource.
     */
    public void sendFileResult(String resourceId, ResourceResult result) {
        try {
            JSONObject j = new JSONObject();
            j.put("type", "file_result");
            j.put("resourceId", resourceId);
            j.put("result", result.toString());

            JsonPeerMessage jpm = new JsonPeerMessage(localDevice.getId());
            jpm.msg = j.toString();

            if (hub != null) {
                for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                    AmoebaDevice device = entry.getValue();
                    if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                        hub.sendMessage(jpm, device);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the first list holding the resource, then sums progress and length over all its files.
     * Example: files of 100 and 50 bytes with progress 100 and 50 give 150 of 150, so the list
     * succeeds and is removed once delivered. The search is linear in all files of all lists.
     */
    private void onFileListProgress(String resourceId) {
        Log.i("AmoebaSdk", "onFileListProgress resourdId: " + resourceId);

        ResourceList targetList = null;
        for (Map.Entry<String, ResourceList> entry : resourceLists.entrySet()) {
            for (ResourceData data : entry.getValue().files) {
                if (data.resourceId.equals(resourceId)) {
                    targetList = entry.getValue();
                    break;
                }
            }

            if (targetList != null) {
                break;
            }
        }

        if (targetList != null) {
            long total = 0;
            long duration = 0;

            for (ResourceData data : targetList.files) {
                duration += data.progress;
                total += data.length;
            }

            if (duration == total && notifyListResult(targetList, ResourceResult.RESOURCE_RESULT_SUCCESS)) {
                resourceLists.remove(targetList.listId);
            }
        }
    }

    /**
     * Attaches the caller's payload to a file. If a result arrived earlier without one, it is
     * delivered now, and the pending entry and the file record are both removed.
     */
    void onResourceRegistered(String resourceId, Object payload) {
        Log.i("AmoebaSdk", "registerResource: " + resourceId + " " + payload);

        ResourceData data = resourcesById.get(resourceId);
        if (data != null) {
            data.data = payload;

            ResourceResult pendingResult = pendingResults.get(resourceId);
            if (pendingResult != null) {
                notifyFileResult(data, pendingResult);
                pendingResults.remove(resourceId);
                resourcesById.remove(resourceId);
            }
        }
    }

    /**
     * Same steps as onResourceRegistered, but for lists; the id here is a list id.
     */
    void onListRegistered(String resourceId, Object payload) {
        Log.i("AmoebaSdk", "registerResource: " + resourceId + " " + payload);

        ResourceList data = resourceLists.get(resourceId);
        if (data != null) {
            data.payload = payload;

            ResourceResult pendingResult = pendingResults.get(resourceId);
            if (pendingResult != null) {
                notifyListResult(data, pendingResult);
                pendingResults.remove(resourceId);
                resourceLists.remove(resourceId);
            }
        }
    }

    /**
     * Local bookkeeping is skipped when no transfer listener is registered. Stored progress only
     * moves forward, so a late lower value cannot roll it back, and listeners get that maximum
     * with the caller's length. With selfCall the progress is echoed to connected peers. The
     * containing list is checked for completion in every case.
     */
    public void onFileProgress(String resourceId, long progress, long length, boolean selfCall) {
        Log.i("AmoebaSdk", "onFileProgress: " + resourceId + "  " + progress + " / " + length);

        if (resourceListeners.size() > 0) {
            ResourceData data = resourcesById.get(resourceId);
            if (data != null) {
                if (progress > data.progress) {
                    data.progress = progress;
                }

                for (TransferCallback listener : resourceListeners) {
                    listener.onDataProgress(data.data, resourceId, data.progress, length);
                }

                // Uses the raw progress argument, so completion is detected only when the caller
                // reports progress equal to length.
                if (progress == length && notifyFileResult(data, ResourceResult.RESOURCE_RESULT_SUCCESS)) {
                    resourcesById.remove(resourceId);
                }
            }
        }

        if (selfCall) {
            try {
                JSONObject j = new JSONObject();
                j.put("type", "file_progress");
                j.put("resourceId", resourceId);
                j.put("progress", progress);
                j.put("length", length);

                JsonPeerMessage jpm = new JsonPeerMessage(localDevice.getId());
                jpm.msg = j.toString();

                if (hub != null) {
                    for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                        AmoebaDevice device = entry.getValue();
                        if (device.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                            hub.sendMessage(jpm, device);
                        }
                    }
                }

                // Only the final progress is queued for Bluetooth; intermediate updates go over
                // sockets only.
                if (progress == length) {
                    BluetoothController.getInstance().addListener(jpm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        onFileListProgress(resourceId);
    }

    /**
     * Returns true when the caller may drop the record: either listeners got the result, or there
     * are none. With listeners but a null payload, the result is parked in pendingResults and
     * false is returned, so the record must stay for onResourceRegistered to find.
     */
    private boolean notifyFileResult(ResourceData data, ResourceResult result) {
        Log.i("AmoebaSdk", "onFileResult: " + data.resourceId + "  " + result);

        if (resourceListeners.size() > 0) {
            if (data.data != null) {
                for (TransferCallback listener : resourceListeners) {
                    listener.onResourceFinished(data.data, data.resourceId, data.pathName, result);
                }

                return true;
            } else {
                // deliver once the payload is registered
                pendingResults.put(data.resourceId, result);
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Without listeners nothing happens and the record stays in resourcesById.
     */
    public void onFileFailed(String resourceId, ResourceResult result) {
        Log.i("AmoebaSdk", "onFileFail: " + resourceId);

        if (resourceListeners.size() > 0) {
            ResourceData data = resourcesById.get(resourceId);
            if (data != null && notifyFileResult(data, result)) {
                resourcesById.remove(resourceId);
            }
        }
    }

    /**
     * The list and each of its files still on record get the same result; entries whose delivery
     * is deferred stay until their payload is registered.
     */
    public void onListFailed(String listId, ResourceResult result) {
        Log.i("AmoebaSdk", "onListFail: " + listId + " result: " + result);

        ResourceList list = resourceLists.get(listId);
        if (list != null) {
            if (notifyListResult(list, result)) {
                resourceLists.remove(listId);
            }

            for (ResourceData data : list.files) {
                ResourceData pending = resourcesById.get(data.resourceId);
                if (pending != null && notifyFileResult(pending, result)) {
                    resourcesById.remove(data.resourceId);
                }
            }
        }
    }

    /**
     * The notification's success flag is set even when delivery is deferred. The return value
     * works like notifyFileResult's: true means delivered or nobody to tell, false means parked in
     * pendingResults under the list id.
     */
    private boolean notifyListResult(ResourceList list, ResourceResult result) {
        NotificationController.getInstance().setTransferResult(result == ResourceResult.RESOURCE_RESULT_SUCCESS);

        if (resourceListeners.size() > 0) {
            if (list.payload != null) {
                for (TransferCallback listener : resourceListeners) {
                    listener.onTaskFinished(list.payload, list, result);
                }

                return true;
            } else {
                // deliver once the payload is registered
                pendingResults.put(list.listId, result);
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Ignored while this device owns a Wi-Fi Direct group. The target is the first non-INIT device
     * whose SSID appears in info, so map iteration order decides between several matches. The web
     * server starts even when no target is found.
     */
    public void onWifiConnected(String info, String ssid, String serverIp, String clientIp) {
        if (localDevice.getRole() == DeviceRole.ROLE_OWNER && localDevice.getType() == DeviceType.WIFI_DIRECT) {
            Log.i("AmoebaSdk", "Wifi connect Ignore");
            return;
        }

        AmoebaDevice targetDevice = null;

        for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
            String groupSsid = entry.getValue().getSsid();
            if (groupSsid != null && info.contains(groupSsid)
                    && entry.getValue().getState() != DeviceState.DEVICE_STATE_INIT) {
                targetDevice = entry.getValue();
                break;
            }
        }

        AppController.getInstance().startWebServer();
        if (targetDevice != null) {
            localDevice.setIp(serverIp);
            localDevice.refreshResourceUrls();
            localDevice.setRole(DeviceRole.ROLE_CLIENT);
            groupState.setServerName(serverIp);

            targetDevice.setIp(clientIp);
            // When joining another device's network, this device's own group, hub and Bluetooth
            // announcement are shut down before the hub restarts as a client toward the target. A
            // target that is already connected keeps its running hub.
            if (targetDevice.getState() != DeviceState.DEVICE_STATE_CONNECTED) {
                p2pController.resetGroup();
                hub.stop();
                broadcastManager.pauseBluetooth();
                groupFormed = false;

                targetDevice.setState(DeviceState.DEVICE_STATE_CONNECTED);
                hub.start(false, targetDevice.getAddress());
            }

            notifyWifiP2pState();
            notifyGroupState();
            notifyDeviceListListeners();
        } else {
            Log.i("AmoebaSdk", "onWiFiConnected device not found! " + ssid + " " + info);
        }
    }

    /**
     * Only a client marks its connected peers DISCONNECTED; an owner only clears extra info.
     * Transfers are cancelled only if some peer was connected.
     */
    public void onWifiDisconnected() {
        if (localDevice.getRole() == DeviceRole.ROLE_OWNER && localDevice.getType() == DeviceType.WIFI_DIRECT) {
            Log.i("AmoebaSdk", "Wifi disconnected Ignore");
            return;
        }

        Log.i("AmoebaSdk", "Wifi disconnected");

        boolean notify = false;
        localDevice.setExtraInfo("");
        if (localDevice.getRole() == DeviceRole.ROLE_CLIENT) {
            for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                AmoebaDevice dev = entry.getValue();
                if (dev.getState() == DeviceState.DEVICE_STATE_CONNECTED) {
                    dev.setState(DeviceState.DEVICE_STATE_DISCONNECTED);
                    notify = true;
                }
            }
        }

        if (notify) {
            cancelPendingTransfers();
            hub.stop();
            notifyDeviceListListeners();
        }
    }

    /**
     * Fails every file and list with RESOURCE_RESULT_FAIL_NETWORK and removes, through the
     * iterator, those whose result was delivered; deferred ones stay until their payload is
     * registered.
     */
    private void cancelPendingTransfers() {
        for (Iterator<Map.Entry<String, ResourceData>> it = resourcesById.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ResourceData> entry = it.next();
            ResourceData data = entry.getValue();
            Log.i("AmoebaSdk", "cancel remove resource: " + data.resourceId);
            if (notifyFileResult(data, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK)) {
                it.remove();
            }
        }

        for (Iterator<Map.Entry<String, ResourceList>> it = resourceLists.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ResourceList> entry = it.next();
            ResourceList list = entry.getValue();
            Log.i("AmoebaSdk", "cancel remove list: " + list.listId);
            if (notifyListResult(list, ResourceResult.RESOURCE_RESULT_FAIL_NETWORK)) {
                it.remove();
            }
        }
    }

    /**
     * Only discovered but unused devices (KNOW or AVAILABLE) expire, after more than 60000 ms
     * unseen; devices in any other state stay however old they are.
     */
    private void removeExpiredDevices() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, AmoebaDevice>> it = devices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, AmoebaDevice> entry = it.next();
            AmoebaDevice device = entry.getValue();
            if (device.getState() == DeviceState.DEVICE_STATE_KNOW
                    || device.getState() == DeviceState.DEVICE_STATE_AVAILABLE) {
                if (device.lastSeenTime < now - 60 * 1000) {
                    Log.i("AmoebaSdk", "timeout remove device: " + device);
                    it.remove();
                }
            }
        }
    }

    /**
     * Reposted first, so the next tick is due 1000 ms after this one starts, however long the rest
     * takes.
     */
    private void periodicUpdate() {
        AmoebaService.getWorkerHandler().postDelayed(tickTask, 1000);

        hotspotController.tick();

        broadcastManager.startDiscovery();

        if (hub != null) {
            hub.stopListening();
        }

        if (groupFormed) {
            // Example: with lastSyncTime at 0 and the clock at 20001 ms, the announcement is
            // resent and the 20-second wait starts again.
            if (System.currentTimeMillis() - lastSyncTime > 20 * 1000) {
                broadcastManager.sendViaBluetooth(localDevice);
                lastSyncTime = System.currentTimeMillis();
            }
        }

        for (Map.Entry<String, ResourceList> entry : resourceLists.entrySet()) {
            ResourceList list = entry.getValue();
            long prevProgress = 0;
            long currProgress = 0;
            long total = 0;

            // lastUpdateTime holds the previous tick's progress, not a time. Example: one file at
            // 300 bytes last tick and 500 now gives a delta of 200 and stores 500 for the next
            // tick.
            for (ResourceData data : list.files) {
                prevProgress += data.lastUpdateTime;
                currProgress += data.progress;
                total += data.length;
                data.lastUpdateTime = data.progress;
            }

            // bytes transferred since the previous tick
            int progress = (int) (currProgress - prevProgress);

            // Lists that have not moved any bytes yet are not reported to listeners, and the
            // notification is updated only for lists with a known total size.
            if (currProgress != 0) {
                for (TransferCallback listener : resourceListeners) {
                    listener.onProgress(list.payload, list, currProgress, total, progress);
                }
            }

            if (total != 0) {
                NotificationController.getInstance().updateProgress(total, currProgress);
            }
        }

        NotificationController.getInstance().refreshNotification();

        AppController.getInstance().checkLiveTimeout();
    }

    public void restartP2pDiscovery() {
        p2pController.startPeerDiscovery();
    }

    /**
     * Two name layouts are accepted; any other name, or one with the wrong field count, is
     * ignored. A new or DISCONNECTED entry is replaced by a fresh device that starts KNOW when
     * learned over Bluetooth and AVAILABLE otherwise. Listeners are notified only on a state
     * change or new credentials.
     */
    public void onWifiNameDiscovered(String name, DeviceType deviceType) {
        boolean notify = false;

        if (!wifiDiscoveryMode && HotspotNames.isAmoebaHotspot(name)) {
            Log.i("AmoebaSdk", deviceType + " get amoeba hotspot: " + name);
            // four '+'-separated fields: ssid (prefix_id_name), password, unused, packed info
            String[] amoebaInfo = name.split("\\+");
            // Example: PFX_42_Phone+secret+x+flags splits into four fields; its SSID PFX_42_Phone
            // splits into three, giving id 42 and name Phone.
            if (amoebaInfo.length == 4) {
                String ssid = amoebaInfo[0];
                String[] groupInfo = ssid.split("_");
                if (groupInfo.length == 3) {
                    String id = groupInfo[1];

                    AmoebaDevice device = devices.get(id);
                    if (device == null || device.getState() == DeviceState.DEVICE_STATE_DISCONNECTED) {
                        device = new AmoebaDevice();
                        DeviceState expectedState = deviceType == DeviceType.BLUETOOTH ? DeviceState.DEVICE_STATE_KNOW : DeviceState.DEVICE_STATE_AVAILABLE;
                        device.setState(expectedState);
                        notify = true;
                    } else if (device.getState() == DeviceState.DEVICE_STATE_INIT) {
                        device.setState(DeviceState.DEVICE_STATE_AVAILABLE);
                        notify = true;
                    }

                    if (!device.getSsid().equals(ssid) || !device.getPassword().equals(amoebaInfo[1])) {
                        notify = true;
                    }

                    device.setRole(DeviceRole.ROLE_OWNER);
                    device.setType(DeviceType.WIFI_HOTSPOT);
                    device.setWifiCredentials(ssid, amoebaInfo[1]);
                    device.setId(groupInfo[1]);
                    device.setName(groupInfo[2]);
                    device.setFlags(LocalDevice.unpackName(amoebaInfo[3]));

                    device.sessionId = name;
                    device.lastSeenTime = System.currentTimeMillis();

                    // Stored under the id taken from the SSID, replacing any disconnected entry
                    // under that id.
                    devices.put(groupInfo[1], device);
                }
            }
        } else if (name.startsWith("AndroidShare") || name.startsWith("DIRECT-")) {
            // In Wi-Fi-only discovery, names starting with AndroidShare are dropped, so only
            // DIRECT- groups remain.
            if (wifiDiscoveryMode && name.startsWith("AndroidShare")) {
                return;
            }

            Log.i("AmoebaSdk", deviceType + " get hotspot: " + name);
            // five '+'-separated fields: ssid, password, id, name, packed info
            String[] ss = name.split("\\+");
            if (ss.length == 5) {
                String netSsid = ss[0];
                String netPwd = ss[1];
                String id = ss[2];

                AmoebaDevice device = devices.get(id);
                if (device == null || device.getState() == DeviceState.DEVICE_STATE_DISCONNECTED) {
                    device = new AmoebaDevice();
                    DeviceState expectedState = deviceType == DeviceType.BLUETOOTH ? DeviceState.DEVICE_STATE_KNOW : DeviceState.DEVICE_STATE_AVAILABLE;
                    device.setState(expectedState);
                    notify = true;
                } else if (device.getState() == DeviceState.DEVICE_STATE_INIT
                        || (device.getState() == DeviceState.DEVICE_STATE_KNOW && deviceType == DeviceType.WIFI_DIRECT)) {
                    device.setState(DeviceState.DEVICE_STATE_AVAILABLE);
                    notify = true;
                }

                if (!device.getSsid().equals(netSsid) || !device.getPassword().equals(netPwd)) {
                    notify = true;
                }

                device.setRole(DeviceRole.ROLE_OWNER);
                // The type follows the prefix: AndroidShare means a hotspot, DIRECT- a Wi-Fi
                // Direct group.
                device.setType(name.startsWith("AndroidShare") ? DeviceType.WIFI_HOTSPOT : DeviceType.WIFI_DIRECT);
                device.setWifiCredentials(netSsid, netPwd);
                device.setId(id);
                device.setName(ss[3]);
                device.setFlags(LocalDevice.unpackName(ss[4]));

                device.sessionId = name;
                device.lastSeenTime = System.currentTimeMillis();

                devices.put(id, device);
            }
        }

        if (notify) {
            notifyDeviceListListeners();
        }
    }

    /**
     * Matches scan SSIDs against two name families. SSIDs with the listed prefixes split by
     * underscore into id and name; the AMNP and NP5G kinds need no password and start AVAILABLE,
     * and the rest start INIT. AndroidShare or DIRECT- SSIDs are keyed by the SSID itself and
     * start INIT. An empty result list promotes every KNOW device to AVAILABLE.
     */
    public void onScanResults(List<ScanResult> results) {
        boolean notify = false;

        if (results.size() > 0) {
            for (ScanResult result : results) {
                String ssid = result.SSID;
                boolean isAmoeba = ssid.startsWith("AMNP") || ssid.startsWith("NP5G");
                if (ssid.startsWith("QYAM") || ssid.startsWith("AM5G") || isAmoeba) {
                    Log.v("AmoebaSdk", "wifi scan get: " + ssid);
                    String[] amoebaInfo = ssid.split("_");
                    if (amoebaInfo.length != 3) {
                        return;
                    }
                    String id = amoebaInfo[1];

                    AmoebaDevice device = devices.get(id);
                    if (device == null || device.getState() == DeviceState.DEVICE_STATE_DISCONNECTED) {
                        device = new AmoebaDevice();
                        device.setState(isAmoeba ? DeviceState.DEVICE_STATE_AVAILABLE : DeviceState.DEVICE_STATE_INIT);
                    }

                    // An SSID new for this key triggers a list refresh; a state change from the
                    // password check below also does.
                    if (!device.getSsid().equals(ssid)) {
                        notify = true;
                    }

                    device.setRole(DeviceRole.ROLE_OWNER);
                    device.setSsid(ssid);
                    if (isAmoeba) {
                        device.setPassword("");
                    }
                    device.setId(amoebaInfo[1]);
                    device.setName(amoebaInfo[2]);
                    // A KNOW device becomes AVAILABLE once it needs no password or already has
                    // one, for example from a Bluetooth name.
                    if ((isAmoeba || device.getPassword().length() != 0)
                            && device.getState() == DeviceState.DEVICE_STATE_KNOW) {
                        device.setState(DeviceState.DEVICE_STATE_AVAILABLE);
                        notify = true;
                    }

                    device.lastSeenTime = System.currentTimeMillis();

                    devices.put(amoebaInfo[1], device);
                } else if (ssid.startsWith("AndroidShare") || ssid.startsWith("DIRECT-")) {
                    Log.v("AmoebaSdk", "wifi scan get: " + ssid);

                    AmoebaDevice device = devices.get(ssid);
                    if (device == null || device.getState() == DeviceState.DEVICE_STATE_DISCONNECTED) {
                        device = new AmoebaDevice();
                        device.setState(DeviceState.DEVICE_STATE_INIT);
                        device.setName(ssid);
                    }

                    if (!device.getSsid().equals(ssid)) {
                        notify = true;
                    }

                    device.setRole(DeviceRole.ROLE_OWNER);
                    device.setSsid(ssid);
                    device.setId(ssid);

                    // These SSIDs carry no password, so the device becomes connectable only if a
                    // password was learned earlier for this key.
                    if (device.getPassword().length() != 0) {
                        if (device.getState() == DeviceState.DEVICE_STATE_KNOW) {
                            device.setState(DeviceState.DEVICE_STATE_AVAILABLE);
                            notify = true;
                        }
                    }

                    device.lastSeenTime = System.currentTimeMillis();

                    devices.put(ssid, device);
                }
            }
        } else {
            for (Map.Entry<String, AmoebaDevice> entry : devices.entrySet()) {
                AmoebaDevice device = entry.getValue();
                if (device.getState() == DeviceState.DEVICE_STATE_KNOW) {
                    device.setState(DeviceState.DEVICE_STATE_AVAILABLE);
                    notify = true;
                }
            }
        }

        if (notify) {
            notifyDeviceListListeners();
        }
    }
}
