/*
 * Models a peer device as mutable name, role, connection state, an int of flags and a string-keyed
 * map of shared items. A device starts as ROLE_NONE, DEVICE_STATE_AVAILABLE and named
 * "UnSpecified" until setters change it. Because equals and hashCode both rest on name and flags,
 * calling setName or setFlags while the device is a key in a hash collection would leave it in the
 * wrong bucket.
 */
package com.iqiyi.amoeba.sdk.device;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class CommonDevice {
    protected DeviceRole role = DeviceRole.ROLE_NONE;
    protected DeviceState state = DeviceState.DEVICE_STATE_AVAILABLE;
    protected String deviceName = "UnSpecified";
    protected int flags = 0;
    /**
     * getResources hands out this same map, so any caller's additions or removals change the
     * device's own resources.
     */
    protected Map<String, ShareItem> resources = new HashMap<>();

    public void setState(DeviceState state) {
        this.state = state;
    }

    public void setRole(DeviceRole role) {
        this.role = role;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setName(String name) {
        deviceName = name;
    }

    /**
     * Unlike toString, which yields only the name, this adds role and state; flags and resources
     * are left out.
     */
    public String describe() {
        return "CommonDevice{" +
                "name='" + deviceName + '\'' +
                ", role=" + role +
                ", state=" + state +
                '}';
    }

    public DeviceRole getRole() {
        return role;
    }

    public DeviceState getState() {
        return state;
    }

    public String getName() {
        return deviceName;
    }

    public int getFlags() {
        return flags;
    }

    public Map<String, ShareItem> getResources() {
        return resources;
    }

    @Override
    public String toString() {
        return deviceName;
    }

    /**
     * Devices with the same name and flags are equal; role, state and resources change over time
     * and are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain CommonDevice, even with the same name and flags.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CommonDevice other = (CommonDevice) obj;
        return flags == other.flags && Objects.equals(deviceName, other.deviceName);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts a null name.
        return Objects.hash(deviceName, flags);
    }

    public enum DeviceType {
        WIFI_DIRECT,
        WIFI_HOTSPOT,
        BLUETOOTH,
    }

    public enum DeviceRole {
        ROLE_NONE,
        ROLE_OWNER,
        ROLE_CLIENT,
        ROLE_NEARBY,
    }

    public enum DeviceState {
        DEVICE_STATE_INIT,
        DEVICE_STATE_KNOW,
        DEVICE_STATE_AVAILABLE,
        DEVICE_STATE_INVITED,
        DEVICE_STATE_CONNECTING,
        DEVICE_STATE_BT_CONNECTED,
        DEVICE_STATE_CONNECTED,
        DEVICE_STATE_DISCONNECTED,
    }


}
