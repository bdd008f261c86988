package com.iqiyi.amoeba.sdk.manager;

import static org.junit.Assert.assertEquals;

import com.iqiyi.amoeba.sdk.device.AmoebaDevice;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceState;
import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The key a device advertises (Bluetooth name, DNS-SD instance, invite "connectInfo") and what a
 * peer rebuilds from it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionKeyTest {

    @Test
    public void wifiDirectKeyCarriesCredentialsIdNameAndFlags() {
        AmoebaDevice found = roundTrip("DIRECT-ab-Phone", "pa55word", "dev00001", "Phone", 0x1a);
        assertEquals("DIRECT-ab-Phone", found.getSsid());
        assertEquals("pa55word", found.getPassword());
        assertEquals("Phone", found.getName());
        assertEquals(0x1a, found.getFlags());
        assertEquals(DeviceType.WIFI_DIRECT, found.getType());
        assertEquals(DeviceState.DEVICE_STATE_AVAILABLE, found.getState());
        assertEquals(device("DIRECT-ab-Phone", "pa55word", "dev00001", "Phone", 0x1a), found);
    }

    @Test
    public void ownHotspotKeyTakesIdAndNameFromTheSsid() {
        AmoebaDevice found = roundTrip("QYAM_dev00002_Tab", "12345678", "dev00002", "Tab", 3);
        assertEquals("QYAM_dev00002_Tab", found.getSsid());
        assertEquals("12345678", found.getPassword());
        assertEquals("Tab", found.getName());
        assertEquals(3, found.getFlags());
        assertEquals(DeviceType.WIFI_HOTSPOT, found.getType());
    }

    @Test
    public void withoutANetworkTheKeyIsTheName() {
        AmoebaDevice device = new AmoebaDevice();
        device.setName("Lonely");
        assertEquals("Lonely", device.getConnectionKey());
    }

    private static AmoebaDevice device(String ssid, String password, String id, String name, int flags) {
        AmoebaDevice device = new AmoebaDevice();
        device.setWifiCredentials(ssid, password);
        device.setId(id);
        device.setName(name);
        device.setFlags(flags);
        return device;
    }

    private static AmoebaDevice roundTrip(String ssid, String password, String id, String name, int flags) {
        AmoebaDevice device = device(ssid, password, id, name, flags);
        WifiDirectManager manager = WifiDirectManager.getInstance();
        manager.onWifiNameDiscovered(device.getConnectionKey(), DeviceType.WIFI_DIRECT);
        return manager.getDevices().get(id);
    }
}
