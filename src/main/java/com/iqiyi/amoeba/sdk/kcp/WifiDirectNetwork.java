/*
 * Drives Android Wi-Fi Direct for the SDK: it discovers nearby peers that advertise the
 * _amoeba_p2p._tcp DNS-SD service, creates a local group as group owner, and reports the outcomes
 * to the WifiDirectManager singleton. start must run first, because it obtains the WifiP2pManager
 * and channel the other calls use and registers this object for P2P broadcasts. Each framework
 * call is asynchronous, so steps are chained through ActionListener callbacks, and discovery
 * failures re-enter through scheduleRetry, which shares the started flag and retryCount. A
 * connected broadcast leads to requestConnectionInfo, then requestGroupInfo, and ends in
 * onGroupInfoAvailable, which publishes the group credentials and, when advertising, the local
 * service.
 */
package com.iqiyi.amoeba.sdk.kcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;
import android.util.Log;

import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives P2P broadcasts and serves as the callback for connection info, group info and peer list
 * requests made on the channel.
 */
public class WifiDirectNetwork extends BroadcastReceiver
        implements WifiP2pManager.ConnectionInfoListener,
        WifiP2pManager.GroupInfoListener,
        WifiP2pManager.PeerListListener {

    private final Context context;
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;

    /**
     * Credentials of the last group taken in onGroupInfoAvailable, with empty strings meaning none
     * cached. They are cleared before each group creation and after resetGroup, so the next group
     * info is stored as new.
     */
    private String networkName = "";
    private String passphrase = "";
    /**
     * Reflects the last connection broadcast, true after a connected NetworkInfo and false after a
     * disconnect, and is passed through to onGroupInfo.
     */
    private boolean groupConnected = false;
    /**
     * Looper on which the channel delivers its callbacks, handed to initialize in start.
     */
    private final Looper looper;
    /**
     * While true, scheduleRetry reschedules discovery without limit and each successful service
     * discovery schedules another pass after 10 seconds; createLocalGroup and stop set it false to
     * end that loop.
     */
    private boolean started = false;

    /**
     * Set by startGroupOwner; when true, onGroupInfoAvailable registers a local service named
     * after the local device's connection key.
     */
    private boolean advertise = false;
    /**
     * One-shot listener shared by group creation and service discovery: whichever event comes
     * first (group created, creation retries used up, or a matching service found) invokes it and
     * sets it to null, so later events skip it.
     */
    private StatusListener callback = null;
    /**
     * Counts scheduled discovery retries; when not started it caps retries below 20. Only stop
     * resets it.
     */
    private int retryCount = 0;
    /**
     * Phase of the discovery chain; DiscoverService makes onReceive ignore peer list changes.
     */
    private DiscoveryState state = DiscoveryState.NONE;

    /**
     * Name last passed to addLocalService; it blocks re-adding the same name and is set back to
     * null whenever local services are cleared.
     */
    private String localServiceName = null;

    public WifiDirectNetwork(Context context, Looper mainLooper) {
        this.context = context;
        looper = mainLooper;
    }

    /**
     * Removes any existing group, then creates a new one, retrying a failed creation after 2
     * seconds with one fewer retry. With startGroupOwner's 5, attempts run with retries 5, 4, 3,
     * 2, 1, 0, so up to six tries, and only a failure at 0 reports onError(1).
     */
    private void createLocalGroup(int retries) {
        // Ends the periodic discovery loop, so scheduleRetry only keeps its capped 1-second path.
        started = false;
        WifiDirectManager.getInstance().setHotspotEnabled(true);

        // Captured for the inner listeners; it shadows the discovery retry counter field, which
        // this method leaves alone.
        final int retryCount = retries;
        // A failed removeGroup does not stop creation: both outcomes go on to createGroup.
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i("AmoebaSdkWFDNetwork", "createGroup removeGroup success");
                createGroup();
            }

            @Override
            public void onFailure(int reason) {
                createGroup();
            }

            void createGroup() {
                // Drops cached credentials so the new group's info in onGroupInfoAvailable is
                // stored rather than matched against the old group.
                clearNetworkInfo();
                manager.createGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("AmoebaSdkWFDNetwork", "Creating Local Group ");

                        if (callback != null) {
                            callback.onComplete();
                            callback = null;
                        }
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i("AmoebaSdkWFDNetwork", "Local Group failed, error code " + describeError(reason));

                        if (retryCount > 0) {
                            int retries = retryCount;
                            // Each retry goes back through createLocalGroup, so any group is
                            // removed again before the next creation.
                            AmoebaService.postDelayed2(() -> retryCreateLocalGroup(retries), 2000L);
                        } else if (callback != null) {
                            callback.onError(1);
                            callback = null;
                        }
                    }

                    private void retryCreateLocalGroup(int retries) {
                        createLocalGroup(retries - 1);
                    }
                });
            }
        });
    }

    /**
     * Registers a DNS-SD service of type _amoeba_p2p._tcp whose instance name peers receive in
     * their response listener. A name equal to the one already registered is skipped.
     */
    private void addLocalService(String name) {
        if (name.equals(localServiceName)) {
            return;
        }

        Map<String, String> txtMap = new HashMap<>();
        txtMap.put("available", "visible");
        WifiP2pDnsSdServiceInfo service = WifiP2pDnsSdServiceInfo.newInstance(name,
                "_amoeba_p2p._tcp", txtMap);
        Log.i("AmoebaSdkWFDNetwork", "Add local service: " + name);
        manager.addLocalService(channel, service, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i("AmoebaSdkWFDNetwork", "Add local service success!");
            }

            @Override
            public void onFailure(int reason) {
                Log.i("AmoebaSdkWFDNetwork", "Add local service failed, error code " + describeError(reason));
            }
        });

        // Recorded as soon as the request is issued, before the framework answers, so even a
        // failed add blocks the same name until localServiceName is reset.
        localServiceName = name;
    }

    /**
     * Posts restartDiscovery after retryAfter seconds. While started it always posts; otherwise
     * only 1-second retries are posted while the counter stays below 20, so the nineteenth such
     * call posts one and the twentieth does not.
     */
    private void scheduleRetry(int retryAfter) {
        retryCount++;

        if (started || (retryAfter == 1 && retryCount < 20) ) {
            WifiDirectNetwork wifiDirect = this;
            AmoebaService.postDelayed2(() -> wifiDirect.restartDiscovery(), retryAfter * 1000);
        }
    }

    /**
     * Maps a WifiP2pManager failure reason to a log message; any other code yields Unknown error.
     */
    private String describeError(int errorCode) {
        if (errorCode == WifiP2pManager.BUSY) {
            return "System busy. Try again";
        }

        if (errorCode == WifiP2pManager.ERROR) {
            return "Internal error occurred";
        }

        if (errorCode == WifiP2pManager.P2P_UNSUPPORTED) {
            return "Device does not support Wifi Direct";
        }

        return "Unknown error";
    }

    private void clearNetworkInfo() {
        networkName = "";
        passphrase = "";
    }

    private void restartDiscovery() {
        startPeerDiscovery();
    }

    /**
     * Pairs with the registration in start; Android throws IllegalArgumentException when
     * unregistering a receiver that is not registered.
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * Sets up the manager and channel, registers for P2P broadcasts and installs the DNS-SD
     * response listener. When started is true, discovery begins after one second via
     * scheduleRetry, which also counts toward retryCount.
     */
    public void start(boolean started) {
        this.started = started;
        manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = manager.initialize(context, looper, null);

        // Indicates a change in the Wi-Fi P2P status.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

        // Indicates the state of Wi-Fi P2P connectivity has changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        // Indicates a change in the discovery state and in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

        // Indicates this device's details have changed.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        context.registerReceiver(this, intentFilter);

        // Runs for each DNS-SD response; the type is matched by prefix, so a type with a trailing
        // domain still matches.
        WifiP2pManager.DnsSdServiceResponseListener servListener = new WifiP2pManager.DnsSdServiceResponseListener() {
            @Override
            public void onDnsSdServiceAvailable(String instanceName, String registrationType,
                                                WifiP2pDevice resourceType) {

                Log.v("AmoebaSdkWFDNetwork", "Get service " + instanceName);

                if (registrationType.startsWith("_amoeba_p2p._tcp")) {
                    // The instance name is what the advertising device passed to addLocalService,
                    // its connection key in this code.
                    WifiDirectManager.getInstance().onWifiNameDiscovered(instanceName, CommonDevice.DeviceType.WIFI_DIRECT);

                    if (callback != null) {
                        callback.onComplete();
                        callback = null;
                    }
                }
            }
        };

        // Only the service response listener is set; TXT record responses are not delivered here.
        manager.setDnsSdResponseListeners(channel, servListener, null);

        if (this.started) {
            scheduleRetry(1);
        }
    }

    /**
     * Holds callback until group creation succeeds or gives up, or a matching service is found,
     * whichever comes first.
     */
    public void startGroupOwner(boolean advertise, StatusListener callback) {

        this.advertise = advertise;
        this.callback = callback;

        createLocalGroup(5);
    }

    /**
     * Resets the discovery retry budget, ends the periodic discovery loop and stops peer and
     * service discovery.
     */
    public void stop() {
        retryCount = 0;
        started = false;
        stopServiceDiscovery();
    }

    /**
     * Stops any running peer scan, then starts a new one and on success chains into
     * discoverServices. Any failure goes to scheduleRetry(1). Before start has set manager, it
     * does nothing.
     */
    public void startPeerDiscovery() {
        if (manager == null) {
            return;
        }

        manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        // Set before discoverServices, so peer list changes are handled until
                        // service discovery begins.
                        state = DiscoveryState.DiscoverPeer;
                        Log.i("AmoebaSdkWFDNetwork", "Discovery peers Initiated");
                        discoverServices();
                    }

                    @Override
                    public void onFailure(int reason) {
                        Log.i("AmoebaSdkWFDNetwork", "Discovery Failed : " + describeError(reason) + " will retry");
                        scheduleRetry(1);
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                Log.i("AmoebaSdkWFDNetwork", "stopPeerDiscovery Failed : " + describeError(reason) + " will retry");
                scheduleRetry(1);
            }
        });


    }

    /**
     * Replaces existing service requests with one for _amoeba_p2p._tcp and starts service
     * discovery; matches arrive at the listener set in start. Requires start to have run first.
     */
    public void discoverServices() {
        Log.i("AmoebaSdkWFDNetwork", "Discovery service Initiated");
        manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                WifiP2pDnsSdServiceRequest serviceRequest = WifiP2pDnsSdServiceRequest.newInstance("_amoeba_p2p._tcp");
                manager.addServiceRequest(channel, serviceRequest,
                        new WifiP2pManager.ActionListener() {
                            @Override
                            public void onSuccess() {
                                Log.i("AmoebaSdkWFDNetwork", "Added service request");

                                manager.discoverServices(channel,
                                        new WifiP2pManager.ActionListener() {
                                            @Override
                                            public void onSuccess() {
                                                Log.i("AmoebaSdkWFDNetwork", "Started service discovery");
                                                state = DiscoveryState.DiscoverService;

                                                // While started, the whole peer and service
                                                // discovery chain repeats every 10 seconds.
                                                if (started) {
                                                    scheduleRetry(10);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int errorCode) {
                                                Log.i("AmoebaSdkWFDNetwork", "Starting service discovery failed, error code " + describeError(errorCode));
                                                scheduleRetry(1);
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                Log.i("AmoebaSdkWFDNetwork", "Adding service request failed, error code " + describeError(errorCode));
                                scheduleRetry(1);
                            }
                        });

            }

            @Override
            public void onFailure(int reason) {
                Log.i("AmoebaSdkWFDNetwork", "clearServiceRequests Failed : " + describeError(reason) + " will retry");
                scheduleRetry(1);
            }
        });
    }

    /**
     * Stops peer discovery, then clears service requests whether the stop succeeded or not.
     * Requires start to have run first.
     */
    public void stopServiceDiscovery() {
        manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                clearRequests();
            }

            @Override
            public void onFailure(int reason) {
                Log.i("AmoebaSdkWFDNetwork", "stopPeerDiscovery Failed : " + describeError(reason) + " will retry");

                clearRequests();
            }

            void clearRequests() {
                manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("AmoebaSdkWFDNetwork", "Cleared service requests");
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Log.i("AmoebaSdkWFDNetwork", "Clearing service requests failed, " + describeError(errorCode));
                    }
                });
            }
        });
    }

    /**
     * Removes the group, then clears local services, service requests and cached credentials in
     * sequence, each step going ahead whether or not the previous clear succeeded. If removeGroup
     * fails, none of these are cleared.
     */
    public void resetGroup() {
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i("AmoebaSdkWFDNetwork", "RemoveGroup success");

                // Reset so the next addLocalService registers again, even under the same name.
                localServiceName = null;
                manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onFailure(int i) {
                        Log.i("AmoebaSdkWFDNetwork","clearLocalServices failure Reason : " + describeError(i));

                        clearRequests();
                    }

                    @Override
                    public void onSuccess() {
                        Log.i("AmoebaSdkWFDNetwork","clearLocalServices success");
                        clearRequests();
                    }

                    void clearRequests() {
                        manager.clearServiceRequests(channel, new WifiP2pManager.ActionListener() {
                            @Override
                            public void onFailure(int i) {
                                Log.i("AmoebaSdkWFDNetwork","clearServiceRequests failure Reason : " + describeError(i));
                                clearNetworkInfo();
                            }

                            @Override
                            public void onSuccess() {
                                Log.i("AmoebaSdkWFDNetwork","clearServiceRequests success");
                                clearNetworkInfo();
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(int reason) {
                Log.i("AmoebaSdkWFDNetwork","RemoveGroup failed. Reason: " + describeError(reason));
            }
        });
    }

    /**
     * Forwards formed-group info to WifiDirectManager, then always requests group details, which
     * continue in onGroupInfoAvailable.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info.groupFormed) {
            WifiDirectManager.getInstance().onConnectionInfo(info);
        } else {
            Log.i("AmoebaSdkWFDNetwork", "onConnectionInfoAvailable not groupFormed");
        }

        manager.requestGroupInfo(channel, this);
    }

    /**
     * Caches the group's credentials, stops discovery, stores the credentials on the local device,
     * reports the group and, when advertising, publishes the local service. A null group ends here
     * with none of that.
     */
    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if(group == null) {
            return;
        }

        Collection<WifiP2pDevice> deviceList = group.getClientList();

        int count = 0;

        // Even when invalid, the rest still runs, so setWifiCredentials may receive nulls and
        // onGroupInfo receives valid as false.
        boolean valid = (group.getNetworkName() != null && group.getPassphrase() != null);
        for (WifiP2pDevice peer : deviceList) {
            count++;
            Log.i("AmoebaSdkWFDNetwork", "Client " + count + " : " + peer.deviceName + " " + peer.deviceAddress);
        }

        if (!valid) {
            String description = "Empty network name or passphrase detected";
            Log.i("AmoebaSdkWFDNetwork", description);
        } else if (networkName.equals(group.getNetworkName()) &&
                passphrase.equals(group.getPassphrase())) {
            String description = "Already have local service for " + networkName + " ," + passphrase;
            Log.i("AmoebaSdkWFDNetwork", description);
        } else {
            // Reached only when both values are non-null and differ from the cache, such as the
            // first info after createLocalGroup cleared it.
            networkName = group.getNetworkName();
            passphrase = group.getPassphrase();
        }

        AmoebaDevice device = WifiDirectManager.getInstance().getLocalDevice();

        // Discovery is stopped on every group info delivered here.
        stopServiceDiscovery();
        device.setWifiCredentials(group.getNetworkName(), group.getPassphrase());

        // Passes the last connection state, credential validity, client count and true; the
        // disconnect path passes false, false, 0, false instead.
        WifiDirectManager.getInstance().onGroupInfo(groupConnected, valid, deviceList.size(), true);

        if (advertise) {
            // addLocalService skips this if the same key is already registered.
            addLocalService(device.getConnectionKey());
        }

        WifiDirectManager.getInstance().notifyWifiP2pState();
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList deviceList) {
        WifiDirectManager.getInstance().onPeersChanged(deviceList);
    }

    /**
     * Dispatches the five P2P broadcast actions registered in start.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Determine if Wifi P2P mode is enabled or not and
            // report it to the manager.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            // A missing extra gives -1, which is reported as not enabled below.
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Log.i("AmoebaSdkWFDNetwork", "Wi-Fi p2p is enabled");
            } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                Log.i("AmoebaSdkWFDNetwork", "Wi-Fi p2p is disabled.");
            }

            WifiDirectManager.getInstance().setWifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Ignores connection broadcasts that arrive before start has created manager.
            if (manager == null) {
                return;
            }

            NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            if (networkInfo.isConnected()) {
                Log.i("AmoebaSdkWFDNetwork", "We are connected, will check info now");
                groupConnected = true;
                // Starts the chain through onConnectionInfoAvailable and onGroupInfoAvailable.
                manager.requestConnectionInfo(channel, this);
            } else {
                // It's a disconnect
                Log.i("AmoebaSdkWFDNetwork", "We are disconnected");
                groupConnected = false;
                WifiDirectManager.getInstance().onGroupInfo(false, false, 0, false);

                // Reset together with clearing local services, so advertising registers afresh on
                // the next group.
                localServiceName = null;
                manager.clearLocalServices(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Log.i("AmoebaSdkWFDNetwork","Clear local service success!");
                    }

                    @Override
                    public void onFailure(int i) {
                        Log.i("AmoebaSdkWFDNetwork","Clear local service failed, " + describeError(i));
                    }
                });
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Peer lists are not requested during the service phase; they resume once
            // discoverPeers succeeds again and sets DiscoverPeer.
            if (manager == null || state == DiscoveryState.DiscoverService) {
                return;
            }

            manager.requestPeers(channel, this);
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            Log.i("AmoebaSdkWFDNetwork", "Local device: " + device.deviceName + " " + device.deviceAddress);

            WifiDirectManager.getInstance().onThisDeviceChanged(device);
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
            String description = "";
            // Only logged; this local int shadows the DiscoveryState field of the same name.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                description = "Discovery state changed to " + "Started.";
            } else if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
                description = "Discovery state changed to " + "Stopped.";
            } else {
                description = "Discovery state changed to unknown  " + state;
            }

            Log.i("AmoebaSdkWFDNetwork", description);
        }
    }

    /**
     * Phases of the chain in startPeerDiscovery and discoverServices; NONE is the initial value.
     */
    private enum DiscoveryState {
        NONE,
        DiscoverPeer,
        DiscoverService,
    }
}
