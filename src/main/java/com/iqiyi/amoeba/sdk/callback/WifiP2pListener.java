/*
 * Receives Wi-Fi P2P on/off changes with the group owner, lists of found peers, and the settings
 * passed once the manager is ready.
 */
package com.iqiyi.amoeba.sdk.callback;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.Settings2;

import java.util.ArrayList;

public interface WifiP2pListener {
    enum P2pState {
        WIFI_P2P_STATE_DISABLED,
        WIFI_P2P_STATE_ENABLED
    }

    void onStateChanged(P2pState state, AmoebaDevice groupOwner);

    void onPeersFound(ArrayList<AmoebaDevice> availableDevices);

    void onManagerReady(Settings2 settings);
}
