/*
 * Keeps one random 8-character id per process and builds from it what this device advertises:
 * initialize copies it into WifiDirectManager's local device, generateSsid joins it with a band
 * prefix and the device name, and flagsToString and unpackName encode and decode the flags field.
 * The address helpers walk java.net interfaces and always answer "" rather than null when nothing
 * fits. computeCrc and resolvePath serve file transfer: computeCrc gives a cheap fingerprint from
 * file metadata, and resolvePath gives the save path inside HotspotNames' receive folder.
 * initialize should run before anything reads the manager's local device id.
 */
package com.iqiyi.amoeba.sdk.util;

import com.iqiyi.amoeba.sdk.device.CommonDevice.DeviceRole;
import com.iqiyi.amoeba.sdk.device.ResourceData;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.util.HotspotNames;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.zip.CRC32;

/**
 * This device on the network: its 8-character id (the client id of every PeerMessage), its
 * addresses, the soft-AP name and password it offers, and where received files are saved.
 */
public class LocalDevice {
    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    /**
     * Must stay declared after random, because static fields initialize in order and an earlier
     * deviceId would find random still null. The id is drawn once and stays the same for the life
     * of the process.
     */
    private static final String deviceId = randomString(8);

    /**
     * Each of the length characters is drawn uniformly from the 36 in ID_CHARS by SecureRandom, so
     * 8 characters give 36^8, about 2.8 trillion, possible values.
     */
    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Gives the manager's local device this device's id; PeerMessage headers need its 8 bytes.
     */
    public static void initialize() {
        WifiDirectManager.getInstance().getLocalDevice().setId(deviceId);
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static DeviceRole getDefaultRole() {
        return DeviceRole.ROLE_NONE;
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or "".
     */
    public static String getLocalIp() {
        // Collections.list throws NullPointerException if getNetworkInterfaces returns null, which
        // is why that exception is caught along with SocketException; either way the result is "".
        // Interfaces are tried in system order, and one with only IPv6 addresses is skipped.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback()) {
                    String ip = ipv4Of(ni);
                    if (ip.length() > 0) {
                        return ip;
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        return "";
    }

    public static String getWifiIp() {
        return getInterfaceIp(new String[]{"wlan0"});
    }

    /**
     * The IPv4 address of the first named interface that has one, or "".
     */
    public static String getInterfaceIp(String[] names) {
        // A name whose interface is missing or throws SocketException is skipped, so the next name
        // still gets its chance; an empty array gives "".
        for (String name : names) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                if (ni != null) {
                    String ip = ipv4Of(ni);
                    if (ip.length() > 0) {
                        return ip;
                    }
                }
            } catch (SocketException ignored) {
            }
        }
        return "";
    }

    private static String ipv4Of(NetworkInterface ni) {
        // Only the first IPv4 address counts; IPv6 addresses are passed over even when listed
        // first.
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address.getHostAddress();
            }
        }
        return "";
    }

    /**
     * An address as WifiManager gives it (first octet in the low byte), e.g. 0x0100A8C0 gives
     * "192.168.0.1".
     */
    public static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >>> 24) & 0xff);
    }

    /**
     * prefix_id_name, the form WifiDirectManager.onScanResults reads: "QYAM" (2.4 GHz) or "AM5G"
     * (5 GHz) with a password, "AMNP" or "NP5G" for an open (reboot) network. At most 32 bytes.
     */
    public static String generateSsid(boolean reboot, boolean is5Ghz) {
        String prefix = reboot ? (is5Ghz ? "NP5G" : "AMNP") : (is5Ghz ? "AM5G" : "QYAM");
        // Underscores, plus signs and whitespace are stripped from the name, since "_" separates
        // the SSID's fields and "+" separates the fields of a connection key.
        String name = WifiDirectManager.getInstance().getLocalDevice().getName().replaceAll("[_+\\s]", "");
        String ssid = prefix + "_" + deviceId + "_" + name;
        // Drops one character at a time until the bytes in the default charset fit the 32-byte
        // SSID limit. The prefix, id and two underscores take 14 characters, so only the name is
        // ever cut; for example, a 20-letter ASCII name loses its last 2, and a name in multi-byte
        // characters keeps fewer characters.
        while (ssid.getBytes().length > 32) {
            ssid = ssid.substring(0, ssid.length() - 1);
        }
        return ssid;
    }

    public static String generatePassword() {
        // A fresh value from the same alphabet on each call, which nothing here stores; 8
        // characters is the shortest passphrase WPA2 accepts.
        return randomString(8);
    }

    /**
     * The device flags as the last field of a connection key; unpackName reads them back.
     */
    public static String flagsToString(int flags) {
        // Hex without leading zeros or sign: 26 gives "1a" and -1 gives "ffffffff".
        return Integer.toHexString(flags);
    }

    public static int unpackName(String packed) {
        try {
            // Parsed as a long and then narrowed, so "ffffffff" comes back as -1 and round-trips
            // with flagsToString; null, empty or non-hex text gives 0.
            return (int) Long.parseLong(packed, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Identifies a file by its path, size and time of change (reading whole videos would hold up
     * the worker thread).
     */
    public static long computeCrc(String path) {
        File file = new File(path);
        CRC32 crc = new CRC32();
        // A missing file has length 0 and time 0, so it gets one fixed value per path; resizing,
        // touching or renaming a file changes the value.
        crc.update((path + ":" + file.length() + ":" + file.lastModified()).getBytes());
        return crc.getValue();
    }

    /**
     * Where a received file is saved: its name inside the receive folder.
     */
    public static String resolvePath(ResourceData f) {
        // Only the last part of displayName is kept, so "dir/clip.mp4" is saved as clip.mp4
        // directly in the receive folder, and two files with the same last name map to the same
        // path.
        return new File(HotspotNames.getPath(), new File(f.displayName).getName()).getPath();
    }
}
