/*
 * Plain mutable settings holder: a start flag, a port, server and client names, an auto-accept
 * switch and a live-session switch.
 */
package com.iqiyi.amoeba.sdk.device;

public class Settings2 {
    private boolean started = false;
    /**
     * By default auto-accept is on, live is off, the port is zero and both names are empty.
     */
    private boolean autoAccept = true;
    private int port = 0;
    private String serverName = "";
    private String clientName = "";
    private boolean liveActive = false;

    public void setPort(int value) {
        this.port = value;
    }

    public void setServerName(String name) {
        this.serverName = name;
    }

    public void setStarted(boolean flag) {
        this.started = flag;
    }

    public boolean getLiveActive() {
        return liveActive;
    }

    public void setClientName(String name) {
        this.clientName = name;
    }

    public void setLiveActive(boolean active) {
        this.liveActive = active;
    }

    public boolean getAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(boolean flag) {
        this.autoAccept = flag;
    }
}
