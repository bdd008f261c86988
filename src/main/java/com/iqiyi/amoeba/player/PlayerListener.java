/*
 * Callbacks that PlayerController's EventHandler delivers on its Looper thread: player errors and
 * raw state codes.
 */
package com.iqiyi.amoeba.player;

public interface PlayerListener {
    void onPlayerError(int errorCode, String path, String errinfo);

    void onPlayerState(int state);
}
