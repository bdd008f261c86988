/*
 * Runs the Bluetooth side of peer discovery and messaging, acting as the receiver for adapter
 * broadcasts about found devices, name changes, adapter state and discovery end. start() must run
 * first: it fetches the adapter, registers this receiver, sets the adapter name and enables the
 * adapter, and stop() unregisters the receiver. Discovered devices are stored in devices under
 * their Bluetooth name, and send() opens a BtMessageThread for an entry on first use. Accepted
 * sockets wait in connections until bindConnection files them under the sender's client id.
 * startDiscovery2 sets a step in discoveryStep, and onReceive (on adapter state broadcasts) or
 * checkDiscovery (on elapsed time) moves it from adapter-off to adapter-on to discovering.
 */
package com.iqiyi.amoeba.sdk.kcp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.iqiyi.amoeba.common.device.DeviceNameBuilder;
import com.iqiyi.amoeba.sdk.app.AppController;
import com.iqiyi.amoeba.sdk.bluetooth.BtListenThread;
import com.iqiyi.amoeba.sdk.bluetooth.BtMessageThread;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.DataMessage;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BluetoothNetwork extends BroadcastReceiver {

    private final Context context;
    private BluetoothAdapter adapter;
    private BtListenThread discoverThread;
    /**
     * Set by startDiscoverable and cleared by stopDiscoverable; onReceive reads it to restart the
     * listen thread after an adapter off/on cycle has closed it.
     */
    private boolean discoverable = false;

    /**
     * Holds "name\naddress" strings for unbonded devices seen during discovery; it is only read
     * for the count logged when discovery finishes.
     */
    private ArrayList<String> foundDevices = new ArrayList<>();
    private String deviceName = "default";
    /**
     * Keyed by Bluetooth name for discovered devices and by client id for bound inbound
     * connections, so an entry may have only a device or only a connection.
     */
    Map<String, DeviceEntry> devices = new HashMap<>();
    /**
     * Inbound message threads whose peer has not yet been filed in devices by bindConnection;
     * broadcast and disconnectAll also reach these.
     */
    Set<BtMessageThread> connections = new HashSet<>();
    // 0: idle, 1: adapter turned off, 2: adapter turning on, 3: discovering
    private int discoveryStep = 0;
    /**
     * Time in milliseconds when the current discovery step began; checkDiscovery compares it with
     * 4000 ms for step 1 and 10000 ms for step 2.
     */
    private long stepStartTime = 0;

    class DeviceEntry {
        BluetoothDevice device;
        BtMessageThread connection;
    }

    private static void postMessage(JsonPeerMessage msg) {
        AppController.getInstance().handlePeerMessage(msg);
    }

    public BluetoothNetwork(Context ctx) {
        context = ctx;
    }

    /**
     * WifiDirectManager is told about every sighting, but only the first BluetoothDevice seen
     * under a name is stored; later devices reporting the same name do not replace it.
     */
    private void addDevice(String name, BluetoothDevice device) {
        WifiDirectManager.getInstance().onBluetoothDiscovered(name);
        DeviceEntry entry = devices.get(name);
        if (entry == null) {
            entry = new DeviceEntry();
            entry.device = device;
            devices.put(name, entry);
        }
    }

    public void start() {
        Log.i("AmoebaSdkBtNetwork", "++ ON START ++");
        // With no adapter the method returns before registering the receiver, and every later
        // adapter-based method checks adapter for null.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.i("AmoebaSdkBtNetwork", "BLUETOOTH is not available");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(this, filter);

        deviceName = DeviceNameBuilder.buildName(AmoebaService.getContext());
        adapter.setName(deviceName);
        Log.i("AmoebaSdkBtNetwork", "BLUETOOTH set name: " + deviceName);

        if (!adapter.isEnabled()) {
            Log.i("AmoebaSdkBtNetwork", "BLUETOOTH is not enabled");
            // enable() only requests the switch-on, so a true result does not mean the adapter is
            // already on.
            boolean enable_success = adapter.enable();
            if (enable_success) {
                Log.i("AmoebaSdkBtNetwork", "BLUETOOTH is enabled success");
            }
        } else {
            Log.i("AmoebaSdkBtNetwork", "bluetooth is enabled");
        }

        // Closes the threads of entries already in devices, but leaves the entries and their
        // connection fields in the map.
        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            BtMessageThread db = entry.getValue().connection;
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * Wraps an inbound socket in a started message thread and parks it in connections until
     * bindConnection learns which client it belongs to.
     */
    public void onConnected(BluetoothSocket socket) {
        Log.i("AmoebaSdkBtNetwork", "connected: " + socket);
        BtMessageThread db = new BtMessageThread(this, socket);
        db.start();
        connections.add(db);
    }

    /**
     * Removes every devices entry that points at this thread, using the iterator's remove so the
     * map can be changed while it is walked, then drops the thread from the unbound set.
     */
    public void removeConnection(BtMessageThread db) {
        for (Iterator<Map.Entry<String, DeviceEntry>> it = devices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, DeviceEntry> entry = it.next();
            if (entry.getValue().connection == db) {
                Log.i("AmoebaSdkBtNetwork", "remove from map: " + entry.getKey());
                it.remove();
            }
        }
        if (connections.contains(db)) {
            Log.i("AmoebaSdkBtNetwork", "remove from set: " + db);
            connections.remove(db);
        }
    }

    /**
     * Only when no entry exists for the client id is the thread filed under it and taken out of
     * connections; if one exists, that entry is left unchanged and the thread stays in the unbound
     * set. The message goes to WifiDirectManager in both cases.
     */
    public void bindConnection(BtMessageThread db, DataMessage msg) {
        DeviceEntry entry = devices.get(msg.clientId);
        if (entry == null) {
            entry = new DeviceEntry();
            entry.connection = db;
            devices.put(msg.clientId, entry);
            connections.remove(db);
        }

        WifiDirectManager.getInstance().onDataMessage(msg);
    }

    /**
     * Handling is handed to AmoebaService.post2, which then passes the message to AppController
     * through postMessage.
     */
    public void handleMessage(BtMessageThread db, JsonPeerMessage msg) {
        Log.i("AmoebaSdkBtNetwork", "onJsonMsg: " + msg.msg);
        AmoebaService.post2(() -> postMessage(msg));
    }

    public void broadcast(PeerMessage msg) {
        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            BtMessageThread db = entry.getValue().connection;
            if (db != null) {
                db.enqueue(msg);
            }
        }
        for (BtMessageThread db : connections) {
            db.enqueue(msg);
        }
    }

    /**
     * Turns on discoverable mode: marks the flag, requests the adapter on, starts one listen
     * thread if none is running and sets the advertised name. Scan mode is changed only when the
     * adapter is not already connectable and discoverable.
     */
    public void startDiscoverable(String name, int timeout) {
        if (adapter == null) return;

        discoverable = true;
        if (!adapter.isEnabled()) {
            adapter.enable();
            Log.d("AmoebaSdkBtNetwork", "startDiscoverable, open bluetooth");
        }
        if (discoverThread == null) {
            discoverThread = new BtListenThread(this, adapter);
            discoverThread.start();
        }

        Log.d("AmoebaSdkBtNetwork", "ensure discoverable: " + name);
        adapter.setName(name);
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {

            // setDiscoverableTimeout and setScanMode are looked up by reflection and given the
            // same timeout, so a timeout of 120 yields setDiscoverableTimeout(120) and
            // setScanMode(CONNECTABLE_DISCOVERABLE, 120); a missing method or failed call is only
            // printed.
            try {
                Log.i("AmoebaSdkBtNetwork", "Bluetooth reflect");
                Class<? extends BluetoothAdapter> cBluetoothAdapter = adapter.getClass();
                Method setDiscoverableTimeout;
                setDiscoverableTimeout = cBluetoothAdapter.getMethod("setDiscoverableTimeout", int.class);
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = cBluetoothAdapter.getMethod("setScanMode", int.class, int.class);
                setScanMode.setAccessible(true);
                try {
                    setDiscoverableTimeout.invoke(adapter, timeout);
                    setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, timeout);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With updateName the adapter is cycled: if it is on, the listen thread is closed and the
     * adapter disabled (step 1, waiting for STATE_OFF); if off, it is enabled (step 2). Without
     * updateName an enabled adapter restarts discovery at once (step 3), and a disabled one is
     * enabled (step 2).
     */
    public void startDiscovery2(boolean updateName) {
        if (adapter == null) return;

        if (updateName) {
            if (adapter.isEnabled()) {
                if (discoverThread != null) {
                    discoverThread.close2();
                    discoverThread = null;
                }
                adapter.disable();
                discoveryStep = 1;
                Log.d("AmoebaSdkBtNetwork", "startDiscovery(), step 1");
            } else {
                adapter.enable();
                discoveryStep = 2;
                Log.d("AmoebaSdkBtNetwork", "startDiscovery(), step 2");
            }

        } else {
            if (adapter.isEnabled()) {
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                adapter.startDiscovery();
                discoveryStep = 3;
                Log.d("AmoebaSdkBtNetwork", "startDiscovery(), step 3");
                // Step 3 is reached here directly, so no start time is stamped and checkDiscovery
                // has nothing to time out.
                return;
            } else {
                adapter.enable();
                discoveryStep = 2;
                Log.d("AmoebaSdkBtNetwork", "startDiscovery(), step 2");
            }
        }

        // Stamps the start of step 1 or 2 so checkDiscovery can advance it if the expected state
        // broadcast never arrives.
        stepStartTime = System.currentTimeMillis();
    }

    /**
     * Returns false for an unknown device; otherwise it opens an outgoing thread to the stored
     * BluetoothDevice on first use and queues the message. Entries created by bindConnection
     * already have a connection, so they never reach the creation step.
     */
    public boolean send(String dev, PeerMessage msg) {
        DeviceEntry entry = devices.get(dev);
        if (entry == null) {
            Log.i("AmoebaSdkBtNetwork", "send not found in device map: " + dev);
            return false;
        } else {
            if (entry.connection == null) {
                BtMessageThread db = new BtMessageThread(this, entry.device);
                db.start();
                entry.connection = db;
            }
            entry.connection.enqueue(msg);
            return true;
        }
    }

    /**
     * Only unregisters the receiver; connections, the listen thread and scan mode are left as they
     * are.
     */
    public void stop() {
        context.unregisterReceiver(this);
    }

    public void cancelDiscovery() {
        // Resetting the step to 0 stops onReceive and checkDiscovery from advancing a cycle that
        // is still in progress.
        discoveryStep = 0;
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                Log.d("AmoebaSdkBtNetwork", "cancelDiscovery");
                adapter.cancelDiscovery();
            }
        }
    }

    /**
     * Restores the name set in start(), and if the adapter is discoverable, switches it back to
     * connectable only through the same reflective calls with a timeout of 1, then closes the
     * listen thread.
     */
    public void stopDiscoverable() {
        if (adapter == null) return;

        discoverable = false;
        adapter.setName(deviceName);

        Log.d("AmoebaSdkBtNetwork", "bluetooth stopDiscoverable: " + deviceName);
        if (adapter.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            try {
                Log.i("AmoebaSdkBtNetwork", "Bluetooth reflect");
                Class<? extends BluetoothAdapter> cBluetoothAdapter = adapter.getClass();
                Method setDiscoverableTimeout;
                setDiscoverableTimeout = cBluetoothAdapter.getMethod("setDiscoverableTimeout", int.class);
                setDiscoverableTimeout.setAccessible(true);
                Method setScanMode = cBluetoothAdapter.getMethod("setScanMode", int.class, int.class);
                setScanMode.setAccessible(true);
                try {
                    setDiscoverableTimeout.invoke(adapter, 1);
                    setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (discoverThread != null) {
            discoverThread.close2();
            discoverThread = null;
        }
    }

    /**
     * Closes every bound and unbound thread, but only the unbound set is cleared; entries in
     * devices stay in place.
     */
    public void disconnectAll() {
        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            BtMessageThread db = entry.getValue().connection;
            if (db != null) {
                db.close();
            }
        }
        for (BtMessageThread db : connections) {
            db.close();
        }
        connections.clear();
    }

    /**
     * Time-based fallback for the discovery steps. Example: disable at t=0 and no STATE_OFF
     * broadcast; a call at t=4100 enables the adapter and restamps, and a call at t=14200 with the
     * adapter on starts discovery. While the adapter stays off after 10000 ms, each call requests
     * enable again without restamping.
     */
    public void checkDiscovery() {
        if (discoveryStep == 1 && System.currentTimeMillis() - stepStartTime > 4000) {
            adapter.enable();
            discoveryStep = 2;
            stepStartTime = System.currentTimeMillis();

            Log.d("AmoebaSdkBtNetwork", "startDiscovery() update to step 2");

        } else if (discoveryStep == 2 && System.currentTimeMillis() - stepStartTime > 10000) {
            if (!adapter.isEnabled()) {
                adapter.enable();
                Log.d("AmoebaSdkBtNetwork", "startDiscovery() step 2 enable again");
            } else {
                // Unlike the STATE_ON path in onReceive, this step-2 to step-3 move does not
                // restart the listen thread.
                discoveryStep = 3;
                Log.i("AmoebaSdkBtNetwork", "startDiscovery() update to step 3");
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                adapter.startDiscovery();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices are skipped, and the name-plus-address key stops duplicates; a device
            // with a null name is recorded as "null" plus its address.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED && !foundDevices.contains(device.getName() + "\n" + device.getAddress())) {
                foundDevices.add(device.getName() + "\n" + device.getAddress());
            }

            final String name = device.getName();

            // Devices with no name are never added to devices, because devices is keyed by name.
            if (name != null) {
                AmoebaService.post2(() -> {
                    addDevice(name, device);
                });
            }
        } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Log.i("AmoebaSdkBtNetwork", "ACTION_NAME_CHANGED: " + device + device.getName());
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.i("AmoebaSdkBtNetwork", "STATE: " + state);
            // Only the expected transition for the current step is acted on: OFF during step 1
            // leads to enable and step 2, and ON during step 2 leads to step 3; any other state
            // only gets logged.
            if (discoveryStep == 1 && state == BluetoothAdapter.STATE_OFF) {
                Log.i("AmoebaSdkBtNetwork", "startDiscovery() step 2");
                discoveryStep = 2;
                stepStartTime = System.currentTimeMillis();
                adapter.enable();
            } else if (discoveryStep == 2 && state == BluetoothAdapter.STATE_ON) {
                Log.i("AmoebaSdkBtNetwork", "startDiscovery() step 3");
                // Recreates the listen thread that startDiscovery2 closed before disabling, but
                // only while discoverable mode is on.
                if (discoverable && discoverThread == null) {
                    discoverThread = new BtListenThread(this, adapter);
                    discoverThread.start();
                }
                discoveryStep = 3;
                stepStartTime = System.currentTimeMillis();
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }
                adapter.startDiscovery();
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            Log.i("AmoebaSdkBtNetwork", "dicovery finished: " + foundDevices.size());
        }
    }

}
