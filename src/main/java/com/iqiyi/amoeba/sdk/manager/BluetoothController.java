/*
 * Lazily created singleton that owns one BluetoothNetwork built from the AmoebaService context.
 * startBluetooth creates and starts that network and sets the static started flag that
 * AmoebaConnection.dispatch waits for. The other methods forward discovery, discoverability and
 * peer-message calls to the network.
 */
package com.iqiyi.amoeba.sdk.manager;

import android.util.Log;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.kcp.BluetoothNetwork;
import com.iqiyi.amoeba.sdk.message.PeerMessage;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

class BluetoothController {
    private static volatile BluetoothController instance;
    /**
     * Static and not volatile; changed only by startBluetooth and stopBluetooth.
     */
    private static boolean started = false;

    private BluetoothController() {
    }

    /**
     * Double-checked locking: instance is volatile, so a thread reading outside the lock never
     * sees a partly built object.
     */
    static BluetoothController getInstance() {
        if (null == instance) {
            synchronized (BluetoothController.class) {
                if (null == instance) {
                    instance = new BluetoothController();
                }
            }
        }

        return instance;
    }

    static boolean isStarted() {
        return started;
    }

    /**
     * Null until startBluetooth. Methods that skip the started check, such as addListener,
     * connectPeer and cancelDiscovery, need startBluetooth to have run first.
     */
    private BluetoothNetwork manager = null;

    void sendViaBluetooth(AmoebaDevice device) {
        if (started) {
            manager.startDiscoverable(device.getConnectionKey(), 30);
        }
    }

    public void addListener(PeerMessage callback) {
        manager.broadcast(callback);
    }

    void discoverPeers(boolean resetSession) {
        Log.i("AmoebaSdk", "Bluetooth discoveryPeer");
        if (started) {
            manager.startDiscovery2(resetSession);
        }
    }

    public boolean connectPeer(String device, PeerMessage callback) {
        return manager.send(device, callback);
    }

    /**
     * Guarded by started, so repeated calls keep the first network; after stopBluetooth, the next
     * call builds a new BluetoothNetwork.
     */
    void startBluetooth() {
        if (!started) {
            Log.i("AmoebaSdk", "BluetoothManager start");
            manager = new BluetoothNetwork(AmoebaService.getContext());
            manager.start();
            started = true;
        }
    }

    void stopBluetooth() {
        if (started) {
            Log.i("AmoebaSdk", "BluetoothManager stop");
            manager.stop();
            started = false;
        }
    }

    void pauseBluetooth() {
        if (started) {
            manager.stopDiscoverable();
        }
    }

    void resumeBluetooth() {
        manager.cancelDiscovery();
    }

    void cancelDiscovery() {
        manager.disconnectAll();
    }

    void startDiscovery() {
        manager.checkDiscovery();
    }
}
