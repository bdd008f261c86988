/*
 * A player record; only "t" has its own setter, and other keys go through extraParam.
 */
package org.velreren.android.pingback.contract;

/** A player record: start, end, user action and play events. */
public class PlayerPingbackModel extends PingbackModel {

    public static PlayerPingbackModel obtain() {
        return new PlayerPingbackModel();
    }

    public PlayerPingbackModel t(String t) {
        put("t", t);
        return this;
    }
}
