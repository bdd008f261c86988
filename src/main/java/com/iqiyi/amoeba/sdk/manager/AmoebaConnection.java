/*
 * Single entry point through which app code starts, stops and drives the SDK's background service.
 * startService starts and binds AmoebaService; when the binding connects, onServiceConnected posts
 * initServices, which starts WifiDirectManager and BluetoothController. Most public operations are
 * wrapped in a Runnable and passed to dispatch, which waits in 500 ms steps until both managers
 * report started and then hands the task to AmoebaService.post2. The private static helpers each
 * forward to WifiDirectManager, BluetoothController or NotificationController, so calls made
 * before setup finishes are delayed instead of running against managers that have not started.
 */
package com.iqiyi.amoeba.sdk.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.iqiyi.amoeba.util.HotspotNames;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.callback.TransferCallback;
import com.iqiyi.amoeba.sdk.callback.WifiP2pListener;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.ResourceList;
import com.iqiyi.amoeba.sdk.device.ShareItem;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.util.List;

public class AmoebaConnection implements ServiceConnection {
    /**
     * Eagerly created singleton. The private constructor keeps it the only instance, and it is the
     * ServiceConnection passed to both bindService and unbindService.
     */
    private static final AmoebaConnection instance = new AmoebaConnection();
    /**
     * Read only by initServices when the service connects; startService overwrites it on every
     * call, even when no start happens.
     */
    private boolean keepAlive;
    /**
     * True while this object holds a binding from bindService; stopService unbinds only when it is
     * set.
     */
    private boolean bound = false;
    /**
     * True from a successful bind until onServiceConnected or stopService. It lets dispatch keep
     * retrying before AmoebaService reports running, and it stops startService from starting and
     * binding a second time.
     */
    private boolean starting = false;

    private AmoebaConnection() {
    }

    public static AmoebaConnection getInstance() {
        return instance;
    }

    /**
     * Runs after connection; BluetoothController.startBluetooth sets the started flag that
     * dispatch checks together with WifiDirectManager.isStarted.
     */
    private void initServices() {
        WifiDirectManager.getInstance().startManager(keepAlive);
        BluetoothController.getInstance().startBluetooth();
    }

    /**
     * Only records keepAlive when a start is already pending or the service is running. On Android
     * O and later, startService can throw IllegalStateException while the app may not start
     * background services, so the code falls back to startForegroundService.
     */
    public void startService(Context context, boolean keepAlive) {
        if (!starting && !AmoebaService.isRunning()) {
            Log.i("AmoebaSdk", "Amoeba Service Start");
            Intent intent = new Intent(context, AmoebaService.class);
            intent.setAction("com.iqiyi.amoeba.sdk.service.START");
            try {
                context.startService(intent);
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.i("AmoebaSdk", "Amoeba Foreground Service Start");
                    context.startForegroundService(intent);
                } else {
                    Log.i("AmoebaSdk", "Amoeba Service Start Fail");
                }
            }
            // Binds even if the start failed before O. BIND_AUTO_CREATE creates the service for
            // the binding. starting is set only if the bind succeeded, and stays true until
            // onServiceConnected or stopService.
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            starting = bound;
        }

        this.keepAlive = keepAlive;
    }

    /**
     * Acts only if AmoebaService reports running; a service that is still starting is left alone,
     * and starting stays true.
     */
    public void stopService(Context context) {
        if (AmoebaService.isRunning()) {
            Log.i("AmoebaSdk", "Amoeba Service Stop");

            AmoebaService.shutdown();

            // Any exception from unbindService is ignored, so the flags are still cleared and the
            // stop intent is still sent.
            if (bound) {
                try {
                    context.unbindService(this);
                } catch (Exception ignore) {
                }

                bound = false;
                starting = false;
            }

            Intent intent = new Intent(context, AmoebaService.class);
            context.stopService(intent);
        }
    }

    // Runs the task once both managers are up; retries every 500 ms while the service is starting.
    private void dispatch(Runnable runnable) {
        // Example: submitTask called before connection finds the managers not started while
        // starting is true. It is reposted to the worker handler every 500 ms, with no retry
        // limit, until both flags are true. If the service is neither starting nor running, the
        // task is dropped with only a log line.
        if (!WifiDirectManager.isStarted() || !BluetoothController.isStarted()) {
            if (!starting && !AmoebaService.isRunning()) {
                Log.i("AmoebaSdk", "service stopped!! message lost");
            } else {
                AmoebaService.getWorkerHandler().postDelayed(() -> {
                    dispatch(runnable);
                }, 500);
            }
        } else {
            // A call made now runs at once, while earlier waiting tasks still wait for their next
            // 500 ms retry, so execution order is not strictly call order.
            AmoebaService.post2(runnable);
        }
    }

    /**
     * Thin wrapper over dispatch; every deferred public method goes through it.
     */
    private void runWhenReady(Runnable runnable) {
        dispatch(runnable);
    }

    public void startNotification(Intent intent) {
        runWhenReady(() -> startNotificationInternal(intent));
    }

    public void stopNotificationTransfer() {
        runWhenReady(AmoebaConnection::stopNotificationTask);
    }

    public void startTransferNotification(Intent startIntent) {
        runWhenReady(() -> startTransferNotificationInternal(startIntent));
    }

    public void connectToDevice(AmoebaDevice device, StatusListener callback) {
        // Rejected on the caller's thread when the connection key is null or empty; the callback
        // is not invoked in that case.
        if (device.getConnectionKey() == null || device.getConnectionKey().length() == 0) {
            Log.i("AmoebaSdk", "device have no ssid info");
            return;
        }

        runWhenReady(() -> connectDeviceInternal(device, callback));
    }

    public String sendMessage(List<ShareItem> targetDevices, String service, Object message) {
        // The id is generated before dispatch and returned at once, so the caller has it even if
        // the message is later dropped because the service stopped.
        String m_id = HotspotNames.generateId();
        runWhenReady(() -> sendPeerMessage(targetDevices, service, message, m_id));
        return m_id;
    }

    public void submitTask(ResourceList resources) {
        runWhenReady(() -> submitTaskInternal(resources));
    }

    public void registerCallback(TransferCallback listener) {
        runWhenReady(() -> addCallback(listener));
    }

    public void unregisterCallback(TransferCallback listener) {
        runWhenReady(() -> removeCallback(listener));
    }

    public void registerWifiListener(WifiP2pListener callback) {
        runWhenReady(() -> addWifiListener(callback));
    }

    public void unregisterWifiListener(WifiP2pListener callback) {
        runWhenReady(() -> removeWifiListener(callback));
    }

    /**
     * Not deferred: runs on the caller's thread directly against WifiDirectManager, whether or not
     * the managers have started.
     */
    public void setPeerPriority(String key, int value) {
        WifiDirectManager.getInstance().setLocalInfo(key, value);
    }

    public void subscribePeer(String peer, StatusListener callback) {
        runWhenReady(() -> addPeerListener(peer, callback));
    }

    /**
     * Forwarded through addResourceListener to WifiDirectManager.cancelListDownload with the same
     * id and result value.
     */
    public void subscribeResource(String id, TransferCallback.ResourceResult callback) {
        runWhenReady(() -> addResourceListener(id, callback));
    }

    /**
     * Forwarded through sendProperty to WifiDirectManager.onResourceRegistered.
     */
    public void putProperty(String key, Object value) {
        runWhenReady(() -> sendProperty(key, value));
    }

    /**
     * Forwarded through removeProperty to WifiDirectManager.onListRegistered.
     */
    public void removePropertyValue(String key, Object value) {
        runWhenReady(() -> removeProperty(key, value));
    }

    public void discoverWifiGroup(boolean usingWifi, boolean usingBle, StatusListener callback) {
        runWhenReady(() -> discoverWifiGroupInternal(usingWifi, usingBle, callback));
    }

    /**
     * Calls WifiDirectManager.disconnectAll, then BluetoothController.cancelDiscovery, which in
     * turn calls disconnectAll on its BluetoothNetwork.
     */
    public void stopAllServicesNow() {
        runWhenReady(AmoebaConnection::stopAllServices);
    }

    /**
     * Runs WifiDirectManager.refreshDevices; WifiDirectManager.stopDiscovery is what
     * disconnectWifi runs.
     */
    public void stopDiscovery() {
        runWhenReady(AmoebaConnection::stopWifiDiscovery);
    }

    public void disconnectWifi() {
        runWhenReady(AmoebaConnection::stopWifiInternal);
    }

    public void resetWifi() {
        runWhenReady(AmoebaConnection::resetWifiInternal);
    }

    public void createWifiGroup(int connectMode, int transMode, StatusListener callback) {
        Log.i("AmoebaSdk", "createWifiGroup " + connectMode + " flag: " + transMode + " by: " + callback);

        Runnable dispatchTask;
        // connectMode is read as bit flags, and bit 1 is checked first. A value of 1 or 3 takes
        // the createGroup path and 2 takes the hotspot path. A value with neither bit set, such as
        // 0 or 4, returns without dispatching anything and without calling the callback.
        if ((connectMode & 1) == 1) {
            dispatchTask = () -> connectWifiGroup(transMode, callback);
        } else if ((connectMode & 2) == 2) {
            dispatchTask = () -> startWifiGroup(transMode, callback);
        } else {
            return;
        }

        runWhenReady(dispatchTask);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.i("AmoebaSdk", "service connected");

        // starting is cleared before initServices has run, so in that gap dispatch keeps waiting
        // only if AmoebaService.isRunning already returns true; otherwise calls made then are
        // dropped.
        starting = false;
        AmoebaService.post2(this::initServices);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs: bound and starting keep their values, and the managers are not stopped.
        Log.i("AmoebaSdk", "service disconnected");
    }

    private static void startNotificationInternal(Intent contentIntent) {
        NotificationController.getInstance().startTask(contentIntent);
    }

    private static void stopNotificationTask() {
        NotificationController.getInstance().stopTask();
    }

    private static void startTransferNotificationInternal(Intent startIntent) {
        NotificationController.getInstance().startTransferNotification(startIntent);
    }

    private static void connectDeviceInternal(AmoebaDevice device, StatusListener callback) {
        WifiDirectManager.getInstance().connectDevice(device, callback);
    }

    private static void sendPeerMessage(List<ShareItem> targetDevices, String service, Object message, String m_id) {
        WifiDirectManager.getInstance().sendFileList(targetDevices, service, message, m_id);
    }

    private static void submitTaskInternal(ResourceList resources) {
        WifiDirectManager.getInstance().downloadFileList(resources);
    }

    private static void addCallback(TransferCallback listener) {
        WifiDirectManager.getInstance().registerResourceListener(listener);
    }

    private static void removeCallback(TransferCallback listener) {
        WifiDirectManager.getInstance().unregisterResourceListener(listener);
    }

    private static void addWifiListener(WifiP2pListener callback) {
        WifiDirectManager.getInstance().registerListener(callback);
    }

    private static void removeWifiListener(WifiP2pListener callback) {
        WifiDirectManager.getInstance().unregisterListener(callback);
    }

    private static void addPeerListener(String peer, StatusListener callback) {
        WifiDirectManager.getInstance().connectToDevice(peer, callback);
    }

    private static void addResourceListener(String id, TransferCallback.ResourceResult callback) {
        WifiDirectManager.getInstance().cancelListDownload(id, callback);
    }

    private static void sendProperty(String key, Object value) {
        WifiDirectManager.getInstance().onResourceRegistered(key, value);
    }

    private static void removeProperty(String key, Object value) {
        WifiDirectManager.getInstance().onListRegistered(key, value);
    }

    private static void discoverWifiGroupInternal(boolean usingWifi, boolean usingBle, StatusListener callback) {
        WifiDirectManager.getInstance().startDiscovery(usingWifi, usingBle, callback);
    }

    private static void stopAllServices() {
        WifiDirectManager.getInstance().disconnectAll();
        BluetoothController.getInstance().cancelDiscovery();
    }

    private static void stopWifiDiscovery() {
        WifiDirectManager.getInstance().refreshDevices();
    }

    private static void stopWifiInternal() {
        WifiDirectManager.getInstance().stopDiscovery();
    }

    private static void resetWifiInternal() {
        WifiDirectManager.getInstance().dismissGroup();
        WifiDirectManager.getInstance().stopWifiHotspot();
    }

    /**
     * Both group helpers first dismiss any group and stop the hotspot, so each request tears down
     * the previous setup before creating its own.
     */
    private static void connectWifiGroup(int transMode, StatusListener callback) {
        WifiDirectManager.getInstance().dismissGroup();
        WifiDirectManager.getInstance().stopWifiHotspot();
        // Bit 2 of transMode becomes createGroup's boolean. Example: transMode 6 gives true, and 5
        // gives false.
        WifiDirectManager.getInstance().createGroup((transMode & 2) != 0, callback);
    }

    private static void startWifiGroup(int transMode, StatusListener callback) {
        WifiDirectManager.getInstance().dismissGroup();
        WifiDirectManager.getInstance().stopWifiHotspot();
        // Bits 1 and 4 of transMode become the two booleans. Example: transMode 5 gives true,
        // true, and transMode 2 gives false, false.
        WifiDirectManager.getInstance().startWifiHotspot((transMode & 1) != 0,
                (transMode & 4) != 0, callback);
    }
}
