/*
 * Drives the Wi-Fi radio for peer links in three modes: joining a given network as a client,
 * bringing up an access point, and periodic scanning for discovery. Before Android O the access
 * point goes through reflective setWifiApEnabled calls with a config built here; from O on it is a
 * local-only hotspot whose SSID and key the system chooses. The object registers itself as a
 * broadcast receiver, and onReceive updates the shared fields and forwards results to
 * WifiDirectManager. Timing comes from one-second self-rescheduling waits on the AmoebaService
 * worker handler and from the public tick(), which the owner must call repeatedly for timeouts and
 * retries to advance; both branch on the single state field. A request's StatusListener is held in
 * callback, and every path that reports through it clears it right after, so later timeouts stay
 * silent.
 */
package com.iqiyi.amoeba.sdk.kcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WifiNetwork extends BroadcastReceiver {
    /**
     * Values of connectState, which tracks a client join apart from state; they share numbers with
     * some WIFI_* constants but connectState is only compared with CONNECTING.
     */
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;

    /**
     * Codes passed to StatusListener.onError; FAIL_NO_FINE is also raised on the first N_MR1
     * hotspot attempt in startHotspot.
     */
    private static final int FAIL_WIFI = 1;
    private static final int FAIL_HOTSPOT = 2;
    private static final int FAIL_EXCEPTION = 3;
    private static final int FAIL_ALLOW = 4;
    private static final int FAIL_NO_FINE = 5;

    /**
     * Main state machine value, one of the WIFI_* constants; tick() switches on it and the async
     * waits stop once it leaves the state they expect.
     */
    int state = WIFI_IDLE;
    Context context;
    WifiManager wifiManager;
    WifiConfiguration connectConfig = null;
    /**
     * connectTime marks when connect() began the join; tick ends the join 50 s after it.
     */
    long connectStartTime, connectTime;
    /**
     * Base of tick's retry interval; onReceive moves it 7 s back to pull the next retry forward.
     */
    long lastRetryTime;

    /**
     * Set after the first N_MR1 attempt so a later attempt checks the address instead of failing
     * again.
     */
    boolean apRetried = false;
    /**
     * stateTime starts the AP_DISCONNECTING window, hotspotRetryTime the latest local-hotspot
     * retry; startAp resets both.
     */
    long stateTime, hotspotRetryTime;
    int apRetryCount, localHotspotRetryCount;
    boolean apReceiverRegistered = false;
    private int connectState = WIFI_DISCONNECTED;
    /**
     * Non-empty scan results since startDiscovery; scanWifi stops after two.
     */
    private int scanResultCount = 0;
    private int lastState = -1;
    /**
     * Id returned by addNetwork; 0 means none of ours is saved, and a positive id is removed on
     * the next connect() or in disconnect().
     */
    int networkId = 0;
    int retryCount;
    /**
     * State values. DISCONNECTING means the AP has been requested and is awaited, AP_DISCONNECTING
     * means it is waiting for a matching address, and GROUP_DISCOVER_COMPLETE means waiting for
     * Wi-Fi and AP to turn off before startHotspot runs again.
     */
    private static final int WIFI_IDLE = 7;
    private static final int WIFI_GROUP_DISCOVERING = 1;
    private static final int WIFI_GROUP_DISCOVER_COMPLETE = 2;
    private static final int WIFI_CONNECTING = 5;
    private static final int WIFI_CONNECTED = 6;
    private static final int WIFI_DISCONNECTING = 3;
    private static final int WIFI_AP_DISCONNECTING = 4;
    private static final int WIFI_DISCONNECTED = 0;
    /**
     * After connect() these hold the quoted forms from connectConfig; after startAp the generated
     * values, replaced on O+ by the system-chosen ones in onStarted. onReceive matches the current
     * network against ssid.
     */
    String ssid = "";
    String password = "";
    /**
     * 0 or 1, written by reflection into the AP config's apBand field.
     */
    int apBand = 0;
    /**
     * Recomputed on each network-state broadcast; retryConnect and tick's join cases read it.
     */
    boolean connectedToOurSsid = false;
    StatusListener callback = null;

    /**
     * Set by an AP-failed broadcast or the local hotspot's onFailed; tick retries the hotspot on
     * it from O on.
     */
    boolean hotspotFailed = false;
    boolean hotspotStarted = false;
    WifiConfiguration apConfig = null;
    /**
     * Raw value of the latest AP-state broadcast; it is always read modulo 10.
     */
    int apState = 0;
    WifiManager.LocalOnlyHotspotReservation hotspotReservation = null;
    /**
     * Closed reservations are kept here, and tick empties the list once it holds more than 100.
     */
    ArrayList<WifiManager.LocalOnlyHotspotReservation> closedReservations = new ArrayList<>();

    boolean is5GhzSupported = false;

    long nextBandCheckTime = 0;

    /**
     * Set for one device model in the constructor; it forces open reboot-style APs, skips the band
     * probe and adds an extra enable call on N_MR1.
     */
    boolean redmi3Hack = false;

    /**
     * Registers for network, scan and supplicant broadcasts at once, so stop() is needed to
     * unregister. If Wi-Fi is already joined to a named network, that network is reported to
     * WifiDirectManager right away.
     */
    public WifiNetwork(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(this, intentFilter);
        if ("Redmi 3".equals(android.os.Build.MODEL)) {
            Log.i("AmoebaSdkWifiNetwork", "Redmi 3 hack enable");
            redmi3Hack = true;
        }
        check5GhzSupport();
        // Without 5 GHz support the probe is repeated from tick, first after 5 s, then every 60 s.
        if (!is5GhzSupported) {
            nextBandCheckTime = System.currentTimeMillis() + 5000;
        }
        Log.i("AmoebaSdkWifiNetwork", "5ghz support: " + is5GhzSupported);
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wi = wifiManager.getConnectionInfo();
            // "<unknown ssid>" is what the platform reports when no SSID is available, so only a
            // named network is announced.
            if (wi != null && !wi.getSSID().equals("<unknown ssid>")) {
                WifiDirectManager.getInstance().onOtherWifiConnected(wi.getSSID(),
                        LocalDevice.intToIp(wi.getIpAddress()),
                        LocalDevice.intToIp(wifiManager.getDhcpInfo().gateway));
            }
        }
    }

    /**
     * Polls once a second while a pre-O AP comes up: the posted scheduleHotspotWait calls back
     * with seconds minus one, so starting at 25 gives about 25 s. An enabled AP hands over to
     * checkWifiIp; reaching zero reports FAIL_WIFI.
     */
    private void waitForHotspot(final int seconds) {
        // Ends the chain once the state has moved on or the listener has already been answered.
        if (state != WIFI_DISCONNECTING || callback == null) {
            return;
        }
        if (hotspotFailed) {
            if (callback != null) {
                callback.onError(FAIL_HOTSPOT);
                callback = null;
            }
        }
        // AP state modulo 10 follows the WIFI_STATE_* values
        if (isApEnabled() && apState % 10 == WifiManager.WIFI_STATE_ENABLED) {
            checkWifiIp();
            return;
        }
        if (seconds <= 0) {
            if (callback != null) {
                callback.onError(FAIL_WIFI);
                callback = null;
            }
            return;
        }
        // Re-issues the enable request at seconds 21, 16, 11, 6 and 1 while the AP reports
        // disabled; client Wi-Fi is switched off first, as startHotspot also does before enabling.
        if (apState % 10 == WifiManager.WIFI_STATE_DISABLED && seconds % 5 == 1 && apConfig != null) {
            try {
                Method m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                        boolean.class);
                if (wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(false);
                }
                boolean ret = (Boolean) m.invoke(wifiManager, apConfig, true);
                Log.i("AmoebaSdkWifiNetwork", "retry setWifiApEnabled true return: " + ret);
            } catch (Exception e) {
                Log.i("AmoebaSdkWifiNetwork", "retry setWifiApEnabled true got exception: " + e.getMessage());
            }
        }
        AmoebaService.getWorkerHandler().postDelayed(() -> scheduleHotspotWait(seconds), 1000);
    }

    /**
     * Completes a pending connect() and gives WifiDirectManager the joined SSID, BSSID, address
     * and gateway.
     */
    private void onConnected(WifiInfo info, String ip, String gateway) {
        if (callback != null) {
            callback.onComplete();
            callback = null;
        }
        WifiDirectManager.getInstance().onWifiConnected(info.getSSID(), info.getBSSID(), ip, gateway);
    }

    /**
     * Publishes the running AP's ssid, password and address to WifiDirectManager and the local
     * device record, then completes the startAp listener; reached from checkWifiIp once the AP has
     * a matching address.
     */
    private void reportConnectError(String ip) {
        WifiDirectManager.getInstance().onHotspotCreated(ssid, password, ip);
        WifiDirectManager.getInstance().getLocalDevice().setWifiCredentials(ssid, password);
        WifiDirectManager.getInstance().notifyWifiP2pState();
        if (callback != null) {
            callback.onComplete();
            callback = null;
        }
    }

    private static void notifyConnection(String ssid, String ip, String gateway) {
        WifiDirectManager.getInstance().onOtherWifiConnected(ssid, ip, gateway);
    }

    private static void notifyScanResults(List<ScanResult> configs) {
        WifiDirectManager.getInstance().onScanResults(configs);
    }

    /**
     * Polls once a second for the local-only hotspot on O+: the posted scheduleConnectWait calls
     * back with i minus one, so 25 gives about 25 s. It ends when onStarted has run and the AP
     * reports enabled, when the state leaves DISCONNECTING, or at zero with FAIL_WIFI and IDLE.
     */
    private void waitForConnect(int i) {
        if (state == WIFI_DISCONNECTING && callback != null) {
            if (hotspotStarted && apState % 10 == WifiManager.WIFI_STATE_ENABLED) {
                checkWifiIp();
            } else if (i > 0) {
                AmoebaService.getWorkerHandler().postDelayed(() -> scheduleConnectWait(i), 1000);
            } else {
                callback.onError(FAIL_WIFI);
                callback = null;
                state = WIFI_IDLE;
            }
        }
    }

    private void ignoreFlag(boolean on) {
    }

    /**
     * The first call from startDiscovery passes 5 and runs at once; later ones wait 6 s. With
     * scanWifi counting down, scans run at 0, 6, 12, 18, 24 and 30 s, six in all, unless two
     * non-empty results or a state change stop them earlier.
     */
    private void scheduleScan(final int seconds) {
        long delay = 6000;
        if (seconds == 5) {
            delay = 0;
        }
        AmoebaService.getWorkerHandler().postDelayed(() -> scanWifi(seconds), delay);
    }

    private void scanWifi(final int seconds) {
        if (scanResultCount >= 2) { // after two success scan, don't scan again
            return;
        }
        if (state != WIFI_GROUP_DISCOVERING) {
            return;
        }
        // An active AP is shut and the client radio turned on before scanning.
        if (isApEnabled()) {
            closeHotspot();
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        boolean ok = wifiManager.startScan();
        Log.i("AmoebaSdkWifiNetwork", ok ? "start scan success" : "start scan failed");
        if (seconds > 0) {
            scheduleScan(seconds - 1);
        }
    }

    /**
     * One second has passed, so the next poll gets one fewer.
     */
    private void scheduleConnectWait(int i) {
        waitForConnect(i - 1);
    }

    private void scheduleHotspotWait(int i) {
        waitForHotspot(i - 1);
    }

    /**
     * Called from tick while joining. Each call bumps retryCount and the sixth reports FAIL_WIFI;
     * otherwise it restarts the radio with resetWifi, re-enables our network and restarts the
     * retry interval.
     */
    private void retryConnect() {
        if (connectState != CONNECTING) {
            return;
        }
        if (connectedToOurSsid) {
            return;
        }
        if (callback == null) {
            return;
        }
        retryCount++;
        if (retryCount > 5) {
            callback.onError(FAIL_WIFI);
            callback = null;
            return;
        }
        resetWifi();
        lastRetryTime = System.currentTimeMillis();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        wifiManager.startScan();
        Log.i("AmoebaSdkWifiNetwork", "retry " + retryCount + " connect to: " + networkId);
    }

    /**
     * Entered from startAp and retried from tick. If Wi-Fi or the AP is on, both are turned off
     * and the state parks in GROUP_DISCOVER_COMPLETE, so each later tick calls this again until
     * both are off. Otherwise it enters DISCONNECTING and starts the AP the way the platform
     * version allows.
     */
    private void startHotspot() {
        if (isApEnabled() || wifiManager.isWifiEnabled()) {
            Log.i("AmoebaSdkWifiNetwork", "wifi or ap enabled, closing");
            closeHotspot();
            if (!wifiManager.setWifiEnabled(false)) {
                Log.i("AmoebaSdkWifiNetwork", "setWifiEnabled return false");
            }
            state = WIFI_GROUP_DISCOVER_COMPLETE; // wait wifi disabled
            return;
        }
        state = WIFI_DISCONNECTING;
        hotspotFailed = false;
        boolean ok = false;
        // Before Android O the AP config is built here and applied through the reflective
        // setWifiApEnabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Log.i("AmoebaSdkWifiNetwork", "create wifi ap");
            apConfig = new WifiConfiguration();
            apConfig.SSID = ssid;
            apConfig.preSharedKey = password;
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // An empty password gives an open AP, which is what startAp produces in reboot mode.
            if (apConfig.preSharedKey != null && apConfig.preSharedKey.length() > 0) {
                apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            try {
                // If the apBand field is missing, the exception is printed and the config keeps
                // its default band.
                Field f = WifiConfiguration.class.getField("apBand");
                f.setInt(apConfig, apBand);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On N_MR1 the config is pushed with setWifiApEnabled(config, false). The first
            // attempt reports FAIL_NO_FINE and waits in AP_DISCONNECTING, where tick keeps calling
            // checkWifiIp without a time limit; a later attempt, with apRetried set, checks the
            // address at once.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                // Under the device-model flag the config is first applied with true.
                if (redmi3Hack) {
                    try {
                        Method m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                                boolean.class);
                        boolean ret = (Boolean) m.invoke(wifiManager, apConfig, true);
                        Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled true for update return: " + ret);
                    } catch (Exception e) {
                        Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled got exception: " + e.getMessage());
                    }
                }
                try {
                    Method m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                            boolean.class);
                    ok = (Boolean) m.invoke(wifiManager, apConfig, false);
                    if (!apRetried) {
                        if (callback != null) {
                            callback.onError(FAIL_NO_FINE);
                            callback = null;
                        }
                        apRetried = true;
                        state = WIFI_AP_DISCONNECTING;
                    } else {
                        checkWifiIp();
                    }
                    Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled false for update return: " + ok);
                } catch (Exception e) {
                    Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled got exception: " + e.getMessage());
                }
            } else {
                try {
                    Method m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                            boolean.class);
                    ok = (Boolean) m.invoke(wifiManager, apConfig, true);
                    Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled true return: " + ok);
                } catch (Exception e) {
                    Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled got exception: " + e.getMessage());
                }
            }
            // Both pre-O paths then poll for about 25 s.
            waitForHotspot(25);
        } else {
            Log.i("AmoebaSdkWifiNetwork", "create local hotspot");
            // Callbacks run on the worker handler passed below, one handler with the polling
            // waits.
            try {
                hotspotStarted = false;
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        // The system-chosen credentials replace ssid and password, so
                        // reportConnectError later publishes these.
                        WifiConfiguration config = reservation.getWifiConfiguration();
                        hotspotReservation = reservation;
                        Log.d("AmoebaSdkWifiNetwork", "Wifi Hotspot is on now " + config);
                        ssid = config.SSID;
                        password = config.preSharedKey;
                        hotspotStarted = true;
                    }

                    @Override
                    public void onStopped() {
                        // Each reservation is closed and moved to closedReservations before the
                        // field is cleared.
                        if (hotspotReservation != null) {
                            hotspotReservation.close();
                            closedReservations.add(hotspotReservation);
                            hotspotReservation = null;
                        }
                        Log.d("AmoebaSdkWifiNetwork", "Wifi Hotspot is stopped ");
                        AmoebaService.post2(() -> WifiDirectManager.getInstance().onHotspotDisconnected());
                    }

                    @Override
                    public void onFailed(int reason) {
                        Log.d("AmoebaSdkWifiNetwork", "Wifi Hotspot onFailed: " + reason);
                        if (hotspotReservation != null) {
                            hotspotReservation.close();
                            closedReservations.add(hotspotReservation);
                            hotspotReservation = null;
                        }
                        // A policy refusal is final and reported as FAIL_ALLOW; any other reason
                        // sets hotspotFailed, so tick retries the hotspot after 5 s.
                        if (reason == WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED) {
                            if (callback != null) {
                                callback.onError(FAIL_ALLOW);
                                callback = null;
                                state = WIFI_IDLE;
                            }
                            return;
                        }
                        hotspotFailed = true;
                    }
                }, AmoebaService.getWorkerHandler());
                // ok is set right after the request, so the FAIL_HOTSPOT report below only fires
                // on the pre-O paths; failures here arrive later through onFailed.
                waitForConnect(25);
                ok = true;
            } catch (Exception e) {
                Log.i("AmoebaSdkWifiNetwork", "local hotspot exception");
                e.printStackTrace();
                if (callback != null) {
                    callback.onError(FAIL_EXCEPTION);
                    callback = null;
                    return;
                }
            }
        }
        // On pre-O, ok is false when the reflective call threw or returned false; on N_MR1 it is
        // the result of the disable call.
        if (!ok) {
            if (callback != null) {
                callback.onError(FAIL_HOTSPOT);
                callback = null;
            }
        }
    }

    /**
     * Finds the AP's address: the connection info first, then LocalDevice.getWifiIp, then the ap0
     * or softap0 interface. An address without the expected prefix leaves the state in
     * AP_DISCONNECTING for tick to retry; a match sets IDLE and posts reportConnectError.
     */
    private void checkWifiIp() {
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        String ip = LocalDevice.intToIp(ipAddress);
        if (ipAddress == 0) {
            ip = LocalDevice.getWifiIp();
            Log.i("AmoebaSdkWifiNetwork", "get wifi ip: " + ip);
            if (ip.length() == 0) {
                ip = LocalDevice.getInterfaceIp(new String[]{"ap0", "softap0"});
                Log.i("AmoebaSdkWifiNetwork", "get wifi ap ip: " + ip);
            }
        }
        if (ip.length() == 0 || !ip.startsWith("192.168.43")) {
            Log.i("AmoebaSdkWifiNetwork", "no wifi ip now");
            // stateTime is only set on entering the state, so tick's 15 s limit counts from the
            // first miss.
            if (state != WIFI_AP_DISCONNECTING) {
                state = WIFI_AP_DISCONNECTING;
                stateTime = System.currentTimeMillis();
            }
            return;
        }
        // IDLE stops tick and the polling waits before the result is posted.
        state = WIFI_IDLE;
        String finalIp = ip;
        AmoebaService.post2(() -> reportConnectError(finalIp));
    }

    /**
     * Queries isWifiApEnabled by reflection before Android O; from O on, and on any reflection
     * error, it returns false, so the O+ paths look at hotspotReservation and apState instead.
     */
    private boolean isApEnabled() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                ret = (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
            } catch (Exception e) {
                Log.i("AmoebaSdkWifiNetwork", "isWifiApEnabled got exception");
            }
        }
        return ret;
    }

    /**
     * Adds the AP-state broadcast to this same receiver once per object; stop() removes every
     * registration of it.
     */
    private void registerApReceiver() {
        if (!apReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
            context.registerReceiver(this, intentFilter);
            apReceiverRegistered = true;
        }
    }

    /**
     * Uses is5GHzBandSupported from Lollipop on and falls back to a reflective
     * isDualBandSupported; below Lollipop only the fallback is tried. A positive result is
     * announced through onGroupFormed. Under the device-model flag nothing is probed and support
     * stays false.
     */
    private void check5GhzSupport() {
        if (redmi3Hack) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            is5GhzSupported = wifiManager.is5GHzBandSupported();
            if (!is5GhzSupported) {
                try {
                    Method m = wifiManager.getClass().getMethod("isDualBandSupported");
                    is5GhzSupported = (Boolean) m.invoke(wifiManager);
                } catch (Exception e) {
                    Log.i("AmoebaSdkWifiNetwork", "cannot use isDualBandSupported");
                }
            }
        } else {
            try {
                Method m = wifiManager.getClass().getMethod("isDualBandSupported");
                is5GhzSupported = (Boolean) m.invoke(wifiManager);
            } catch (Exception e) {
                Log.i("AmoebaSdkWifiNetwork", "cannot use isDualBandSupported");
            }
        }
        if (is5GhzSupported) {
            WifiDirectManager.getInstance().onGroupFormed();
        }
    }

    /**
     * Unregisters this receiver, so it must come last: registering is done only in the constructor
     * and registerApReceiver, and unregistering an unregistered receiver throws.
     */
    public void stop() {
        state = WIFI_IDLE;
        context.unregisterReceiver(this);
    }

    /**
     * Adds a network for the given SSID and asks the system to join it; the outcome arrives later
     * through onReceive on success or tick on timeouts and retries. A network added by a previous
     * call is removed first.
     */
    public void connect(String ssid, String password, StatusListener callback) {
        long t0 = System.currentTimeMillis();

        this.callback = callback;
        connectStartTime = t0;
        connectConfig = new WifiConfiguration();
        // The platform expects a quoted SSID and key, so abc is stored as "abc"; the quoted form
        // is also kept in ssid for matching in onReceive.
        connectConfig.SSID = String.format("\"%s\"", ssid);
        if (password.length() > 0) {
            connectConfig.preSharedKey = String.format("\"%s\"", password);
        } else {
            // No password means an open network, with no key set.
            connectConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        Log.i("AmoebaSdkWifiNetwork", "WiFi will connect to: " + ssid);
        if (networkId > 0) {
            wifiManager.removeNetwork(networkId);
        }
        networkId = wifiManager.addNetwork(connectConfig);
        // addNetwork returns -1 on refusal; saved entries with the same SSID are logged before
        // FAIL_HOTSPOT is reported.
        if (networkId == -1) {
            Log.i("AmoebaSdkWifiNetwork", "addNetwork fail: " + connectConfig);
            List<WifiConfiguration> available = wifiManager.getConfiguredNetworks();
            if (available != null) {
                for (WifiConfiguration conf : available) {
                    if (conf.SSID != null && conf.SSID.equals("\"" + ssid + "\"")) {
                        Log.i("AmoebaSdkWifiNetwork", "have saved: " + conf);
                    }
                }
            }
            if (callback != null) {
                this.callback.onError(FAIL_HOTSPOT);
                this.callback = null;
                return;
            }
        }
        this.ssid = connectConfig.SSID;
        this.password = connectConfig.preSharedKey;
        Log.i("AmoebaSdkWifiNetwork", "our WiFi netId: " + networkId);
        setWifiEnabled(true);
        // Dropping the current link and calling enableNetwork with true, which disables the other
        // saved networks, makes the system join ours.
        wifiManager.disconnect();
        wifiManager.enableNetwork(networkId, true);
        wifiManager.reconnect();
        wifiManager.startScan();
        Log.i("AmoebaSdkWifiNetwork", "connect to: " + networkId);
        // Arms tick's WIFI_CONNECTING case: 50 s overall, retries spaced from lastRetryTime.
        connectState = CONNECTING;
        state = WIFI_CONNECTING;
        retryCount = 0;
        connectTime = System.currentTimeMillis();
        lastRetryTime = System.currentTimeMillis();
    }

    public void setWifiEnabled(boolean enable) {
        if (wifiManager.isWifiEnabled() != enable) {
            wifiManager.setWifiEnabled(enable);
        }
    }

    /**
     * reboot selects an open AP with an empty password and is forced under the device-model flag;
     * is5Ghz picks apBand 1 instead of 0. The AP retry counters and timers read by tick are reset
     * before startHotspot runs.
     */
    public void startAp(boolean reboot, boolean is5Ghz, StatusListener callback) {
        if (redmi3Hack) {
            reboot = true;
        }
        this.callback = callback;
        connectStartTime = System.currentTimeMillis();
        ssid = LocalDevice.generateSsid(reboot, is5Ghz);
        password = reboot ? "" : LocalDevice.generatePassword();
        if (is5Ghz) {
            apBand = 1;
        } else {
            apBand = 0;
        }
        registerApReceiver();
        apRetryCount = localHotspotRetryCount = 0;
        stateTime = hotspotRetryTime = System.currentTimeMillis();
        apRetried = false;
        startHotspot();
    }

    /**
     * Clears the listener first so nothing reports after it; join states drop to IDLE while
     * hotspot and discovery states are kept. A saved network of ours is disabled, removed and the
     * configuration saved.
     */
    public void disconnect() {
        Log.i("AmoebaSdkWifiNetwork", "disconnect to: " + networkId);
        callback = null;
        if (state == WIFI_CONNECTING || state == WIFI_CONNECTED) {
            state = WIFI_IDLE;
        }
        if (networkId > 0) {
            wifiManager.disableNetwork(networkId);
            wifiManager.removeNetwork(networkId);
            wifiManager.saveConfiguration();
        }
        networkId = 0;
        ssid = "";
        password = "";
    }

    /**
     * Turning Wi-Fi off and on restarts the client radio after any AP is closed; retryConnect uses
     * it between attempts.
     */
    public void resetWifi() {
        closeHotspot();
        wifiManager.setWifiEnabled(false);
        wifiManager.setWifiEnabled(true);
        wifiManager.startScan();
    }

    /**
     * Only the AP start states are reset, so a pending join or scan keeps its state.
     */
    public void stopHotspot() {
        if (state == WIFI_GROUP_DISCOVER_COMPLETE || state == WIFI_DISCONNECTING) {
            state = WIFI_IDLE;
        }
        Log.i("AmoebaSdkWifiNetwork", "stop wifi hotspot");
        closeHotspot();
    }

    /**
     * Pre-O disables the AP with a blank config when it reports enabled; from O on the held
     * reservation is closed, if there is one.
     */
    void closeHotspot() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                if (isApEnabled()) {
                    Method m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
                            boolean.class);
                    WifiConfiguration config = new WifiConfiguration();
                    boolean ret = (Boolean) m.invoke(wifiManager, config, false);
                    Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled false return: " + ret);
                }
            } catch (Exception e) {
                Log.i("AmoebaSdkWifiNetwork", "setWifiApEnabled false got exception: " + e.getMessage());
            }
        } else {
            if (hotspotReservation != null) {
                Log.i("AmoebaSdkWifiNetwork", "wifi hotspot close start");
                hotspotReservation.close();
                Log.i("AmoebaSdkWifiNetwork", "wifi hotspot close end");
                closedReservations.add(hotspotReservation);
                hotspotReservation = null;
            }
        }
    }

    /**
     * DISCOVERING is what scanWifi checks on each run; the count is reset so two new non-empty
     * results are needed to end the chain.
     */
    public void startDiscovery() {
        state = WIFI_GROUP_DISCOVERING;
        Log.i("AmoebaSdkWifiNetwork", "start scanning");
        ignoreFlag(true);
        scheduleScan(5);
        scanResultCount = 0;
    }

    @Override
    protected void finalize() {
        ignoreFlag(false);
    }

    /**
     * Only leaves the discovery state; a pending scan then exits on its own state check.
     */
    public void stopDiscovery() {
        Log.i("AmoebaSdkWifiNetwork", "stopDiscovery");
        if (state == WIFI_GROUP_DISCOVERING) {
            state = WIFI_IDLE;
        }
    }

    /**
     * Advances timeouts and retries for the active state. Limits are wall-clock times except in
     * GROUP_DISCOVER_COMPLETE, which counts calls. Afterwards it trims closedReservations and
     * repeats the 5 GHz probe when due.
     */
    public void tick() {
        switch (state) {
            case WIFI_AP_DISCONNECTING:
                // On N_MR1 the address is polled with no limit; elsewhere for 15 s after
                // stateTime, then FAIL_WIFI and IDLE.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1
                        || System.currentTimeMillis() - stateTime <= 15000) {
                    checkWifiIp();
                    break;
                }
                if (callback != null) {
                    callback.onError(FAIL_WIFI);
                    callback = null;
                }
                state = WIFI_IDLE;
                break;
            case WIFI_DISCONNECTING:
                // Only local-hotspot failures on O+ act here: a retry once 5 s have passed since
                // hotspotRetryTime, FAIL_HOTSPOT on the sixth retry, and FAIL_WIFI when more than
                // 25 s have passed since hotspotRetryTime.
                if (hotspotFailed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (System.currentTimeMillis() - hotspotRetryTime > 25000) {
                        if (callback != null) {
                            callback.onError(FAIL_WIFI);
                            callback = null;
                        }
                        state = WIFI_IDLE;
                        break;
                    }
                    if (System.currentTimeMillis() - hotspotRetryTime > 5000) {
                        localHotspotRetryCount++;
                        if (localHotspotRetryCount > 5) {
                            if (callback != null) {
                                callback.onError(FAIL_HOTSPOT);
                                callback = null;
                            }
                            state = WIFI_IDLE;
                            break;
                        }
                        Log.i("AmoebaSdkWifiNetwork", "Retry start local hotspot");
                        hotspotRetryTime = System.currentTimeMillis();
                        startHotspot();
                        break;
                    }
                }
                break;
            case WIFI_IDLE:
                break;
            case WIFI_GROUP_DISCOVERING:
                break;
            case WIFI_GROUP_DISCOVER_COMPLETE:
                // Counts ticks: the 16th reports FAIL_WIFI, earlier ones call startHotspot, which
                // either goes on or parks here again.
                apRetryCount++;
                if (apRetryCount > 15) {
                    if (callback != null) {
                        callback.onError(FAIL_WIFI);
                        callback = null;
                    }
                    state = WIFI_IDLE;
                    break;
                }
                Log.i("AmoebaSdkWifiNetwork", "Retry start hotspot");
                startHotspot();
                break;
            case WIFI_CONNECTING:
                // The retry interval grows by 3 s per retry: 10 s, 13 s, 16 s, up to 25 s once
                // retryCount is 5.
                double conntectWait = 10000 + retryCount * 3000;
                // After 50 s the join ends, with FAIL_WIFI and disconnect() when our SSID never
                // matched; either way the state ends in IDLE.
                if (System.currentTimeMillis() - connectTime > 50000) {
                    if (connectedToOurSsid) {
                        state = WIFI_CONNECTED;
                    } else {
                        if (callback != null) {
                            callback.onError(FAIL_WIFI);
                            callback = null;
                        }
                        disconnect();
                    }
                    state = WIFI_IDLE;
                } else if (System.currentTimeMillis() - lastRetryTime > conntectWait) {
                    retryConnect();
                }
                break;
            case WIFI_CONNECTED:
                // Fails when the link is no longer ours or 40 s have passed since connect().
                if (!connectedToOurSsid || System.currentTimeMillis() - connectTime > 40000) {
                    if (callback != null) {
                        callback.onError(FAIL_WIFI);
                        callback = null;
                    }
                    disconnect();
                    state = WIFI_IDLE;
                }
                break;
        }
        if (closedReservations.size() > 100) {
            closedReservations.clear();
        }
        // Repeats the 5 GHz probe at most once a minute after the first 5 s check, and stops once
        // support is found.
        if (!is5GhzSupported && nextBandCheckTime != 0 && System.currentTimeMillis() > nextBandCheckTime) {
            check5GhzSupport();
            if (!is5GhzSupported) {
                nextBandCheckTime = System.currentTimeMillis() + 60000;
            }
        }
    }

    /**
     * Handles four broadcasts: network state (matched against ssid and reported), scan results, AP
     * state, and supplicant state, which is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // Reset on every network broadcast, so it is true only while the newest broadcast
            // names our network.
            connectedToOurSsid = false;
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            String currentSSID = "";
            if (netInfo == null) {
                return;
            }
            Log.i("AmoebaSdkWifiNetwork", "NetworkInfo: " + netInfo);
            String localIp = "";
            WifiInfo wi = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            // SSID sources in order: the broadcast's WifiInfo, the current connection info, then
            // the NetworkInfo extra info.
            if (wi == null || wi.getSSID().length() == 0 || wi.getSSID().equals("<unknown ssid>")) {
                wi = wifiManager.getConnectionInfo();
            }
            if (wi != null && wi.getSSID().length() > 0 && !wi.getSSID().equals("<unknown ssid>")) {
                currentSSID = wi.getSSID();
            }
            if (currentSSID.length() == 0) {
                if (netInfo.getExtraInfo() != null && !netInfo.getExtraInfo().equals("<unknown ssid>")) {
                    currentSSID = netInfo.getExtraInfo();
                }
            }
            Log.i("AmoebaSdkWifiNetwork", "currentSSID: " + currentSSID + "  WifiInfo : " + wi);
            // A match marks the link as ours and takes its address from the WifiInfo.
            if (ssid.length() > 0 && currentSSID.length() > 0 && ssid.contains(currentSSID)) {
                connectedToOurSsid = true;
                if (wi != null) {
                    localIp = LocalDevice.intToIp(wi.getIpAddress());
                }
            }
            if (netInfo.isConnected()) {
                // A connected event without an SSID cannot be matched, so it is dropped.
                if (currentSSID.length() == 0) {
                    Log.i("AmoebaSdkWifiNetwork", "Connected but no ssid info");
                    return;
                }
                if (localIp.length() == 0) {
                    localIp = LocalDevice.getWifiIp();
                }
                if (connectedToOurSsid) {
                    Log.i("AmoebaSdkWifiNetwork", "Connected : " + ssid + " " + localIp);
                    connectState = CONNECTED;
                    // Only join states are cleared; hotspot and discovery states stay.
                    if (state == WIFI_CONNECTING || state == WIFI_CONNECTED) {
                        state = WIFI_IDLE;
                    }
                    String gateway = LocalDevice.intToIp(wifiManager.getDhcpInfo().gateway);
                    WifiInfo info = wi;
                    String ip = localIp;
                    AmoebaService.post2(() -> {
                        onConnected(info, ip, gateway);
                    });
                    return;
                }
                // Joined to another network while ours is pending: taking 7 s off lastRetryTime
                // pulls the retry forward, e.g. a 10 s interval with 4 s elapsed now reads as 11 s
                // and tick retries on its next call.
                if (networkId > 0) {
                    lastRetryTime -= 7000;
                    Log.i("AmoebaSdkWifiNetwork", "connect to other wifi faster retry");
                }
                String gateway = LocalDevice.intToIp(wifiManager.getDhcpInfo().gateway);
                String ssid = currentSSID;
                String ip = localIp;
                AmoebaService.post2(() -> {
                    notifyConnection(ssid, ip, gateway);
                });
                return;
            }
            // Broadcasts for a link still coming up are ignored; only a link that is fully down
            // reports onWifiDisconnected.
            if (netInfo.isConnectedOrConnecting()) {
                return;
            }
            connectedToOurSsid = false;
            AmoebaService.post2(() -> {
                notifyWifiEnabled();
            });
            return;
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
            boolean success = true;
            // From Android M, EXTRA_RESULTS_UPDATED false means no fresh results; those are
            // dropped and not counted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                Log.i("AmoebaSdkWifiNetwork", "wifi scan result success");
            }
            if (!success) {
                Log.i("AmoebaSdkWifiNetwork", "wifi scan result failed");
                return;
            }
            List<ScanResult> configs = wifiManager.getScanResults();
            // Only non-empty results count toward the two-result stop in scanWifi.
            if (configs.size() > 0) {
                scanResultCount++;
            }
            Log.i("AmoebaSdkWifiNetwork", "wifi scan get result: " + configs.size());
            AmoebaService.post2(() -> {
                notifyScanResults(configs);
            });
            return;
        } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            // This local state shadows the field; this.state is the state machine.
            int state = intent.getIntExtra("wifi_state", 0);
            Log.i("AmoebaSdkWifiNetwork", "receive ap state: " + state);
            apState = state;
            // AP state modulo 10: 1 is disabled, 4 is failed
            if (state % 10 == WifiManager.WIFI_STATE_DISABLED && this.state != WIFI_DISCONNECTING) {
                // In AP_DISCONNECTING a disabled AP is left to checkWifiIp and tick, since the
                // N_MR1 path itself calls setWifiApEnabled with false before entering it.
                if (this.state == WIFI_AP_DISCONNECTING) {
                    return;
                }
                // Outside the start sequence a stopped AP turns client Wi-Fi back on and
                // WifiDirectManager is told the hotspot is gone.
                wifiManager.setWifiEnabled(true);
                AmoebaService.post2(() -> {
                    onHotspotStopped();
                });
            } else if (state % 10 == 4) {
                // Read by waitForHotspot and by tick on O+.
                hotspotFailed = true;
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            SupplicantState newState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
            String errorReason = intent.getStringExtra("supplicantErrorReason");
            Log.i("AmoebaSdkWifiNetwork", "SUPPLICANT_STATE_CHANGED_ACTION: " + newState + " wifi error: " + error + " " + errorReason);
        }
    }

    private static void onHotspotStopped() {
        WifiDirectManager.getInstance().onHotspotDisconnected();
    }

    /**
     * Posted from onReceive once the link is fully down.
     */
    private static void notifyWifiEnabled() {
        WifiDirectManager.getInstance().onWifiDisconnected();
    }
}
