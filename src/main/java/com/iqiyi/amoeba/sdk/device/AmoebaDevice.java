/*
 * A peer device reached over Wi-Fi, adding network address, Wi-Fi credentials, ids and timing
 * fields to the name, role, state and resource map of CommonDevice. setIp keeps the address string
 * and its resolved InetAddress together. refreshResourceUrls rewrites each shared resource's
 * clientId into a download URL on that address. getConnectionKey builds one string from the SSID,
 * password, id, name and flags.
 */
package com.iqiyi.amoeba.sdk.device;

import com.iqiyi.amoeba.sdk.util.LocalDevice;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class AmoebaDevice extends CommonDevice {
    private DeviceType type = DeviceType.WIFI_DIRECT;
    private String id = "";
    private int supportService = 0;
    private String ip = "";
    private String mac = "";
    private InetAddress address;
    private String ssid = "";
    private String password = "";
    private String extraInfo = "";
    private int tcpPort = 9455;
    public String sessionId = "";
    /**
     * Both timestamps default to construction time in milliseconds, and retryCount starts at zero.
     */
    public long createdTime = System.currentTimeMillis();
    public int retryCount = 0;
    public long lastSeenTime = System.currentTimeMillis();

    public DeviceType getType() {
        return type;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWifiCredentials(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getSsid() {
        return ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The string is always stored; if resolution throws, address keeps its previous value, which
     * is null on a new object.
     */
    public void setIp(String ip) {
        this.ip = ip;
        try {
            this.address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public String getIp() {
        return ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public InetAddress getAddress() {
        return address;
    }

    /**
     * The icon value is kept in the inherited flags field, so getFlags and getConnectionKey report
     * it.
     */
    public void setIcon(int icon) {
        this.flags = icon;
    }

    public void setExtraInfo(String argString) {
        extraInfo = argString;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    @Override
    public String describe() {
        return super.describe() + ", AmoebaDevice{" +
                "type=" + type +
                ", id='" + id + '\'' +
                ", supportService=" + supportService +
                ", ip='" + ip + '\'' +
                ", mac='" + mac + '\'' +
                ", address=" + address +
                ", SSID='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", tcpPort=" + tcpPort +
                '}';
    }

    public void refreshResourceUrls() {
        for (Map.Entry<String, ShareItem> entry : resources.entrySet()) {
            ShareItem item = entry.getValue();
            item.clientId = "http://" + getIp() + ":8080/amoeba_share/" + item.resourceId;
        }
    }

    /**
     * Without an SSID the key is just the device name. SSIDs starting with "AndroidShare" or
     * "DIRECT-" also include the id: "DIRECT-ab", "pw" and "d1" give "DIRECT-ab+pw+d1+", then the
     * name, "+" and the flags string. Other SSIDs leave out the id.
     */
    public String getConnectionKey() {
        if (ssid == null || ssid.length() == 0) {
            return getName();
        }
        String key;
        if (ssid.startsWith("AndroidShare") || ssid.startsWith("DIRECT-")) {
            key = ssid + "+" + password + "+" + id;
        } else {
            key = ssid + "+" + password;
        }

        return key + "+" + deviceName + "+" + LocalDevice.flagsToString(flags);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals an AmoebaDevice.
        if (getClass() != obj.getClass()) {
            return false;
        }

        if (!super.equals(obj)) {
            return false;
        }

        AmoebaDevice other = (AmoebaDevice) obj;

        if (!id.equals(other.id) ||
                supportService != other.supportService ||
                !ip.equals(other.ip) ||
                !mac.equals(other.mac) ||
                !ssid.equals(other.ssid) ||
                !password.equals(other.password)) {
            return false;
        }

        return true;
    }
}
