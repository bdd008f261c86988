/*
 * One playback-speed entry for the speed list; SpeedListAdapter shows desc and mirrors selected
 * onto the row's selected state. index is only written through its setter and printed by toString.
 */
package com.iqiyi.amoeba.player;

public class PlayerSpeedInfo {

    private int index;

    private String desc;

    private boolean selected;

    public String getDesc() {
        return desc;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return "PlayerSpeedInfo{" +
                "index=" + index +
                ", desc='" + desc + '\'' +
                ", isSelect=" + selected +
                '}';
    }
}
