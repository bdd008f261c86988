/*
 * Returns whatever HotspotNames.getHotspotName gives for the context; nothing is cached or altered
 * here.
 */
package com.iqiyi.amoeba.common.device;

import android.content.Context;

import com.iqiyi.amoeba.util.HotspotNames;

/**
 * The name this device shows to others (its Bluetooth name until a connection key replaces it).
 */
public class DeviceNameBuilder {
    public static String buildName(Context context) {
        return HotspotNames.getHotspotName(context);
    }
}
