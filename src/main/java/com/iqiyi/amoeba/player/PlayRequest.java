/*
 * Mutable playback request; PlayerController writes state and duration into it as playback
 * proceeds.
 */
package com.iqiyi.amoeba.player;

public class PlayRequest {
    public String path = "";
    public int startTime = 0;
    public int duration = 0;
    public int state = 0;
    public int codecType = 0;

    public PlayRequest() {

    }
}
