/*
 * Eager singleton over one SharedPreferences that stores the device name, the avatar id, the
 * receive-page red dot and position, and one-time flags for bubbles and permission prompts.
 * setPrefs has to run first: only the getters that test prefs for null fall back to defaults,
 * while the setters, the mark methods and getAvatarId use prefs directly. Writes use apply, so
 * they are queued instead of being written before the method returns.
 */
package com.iqiyi.amoeba.prefs;

import android.content.SharedPreferences;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.util.HotspotNames;

import java.util.Random;

public class AppPreferences {
    private static final AppPreferences instance = new AppPreferences();

    private SharedPreferences prefs;

    public static AppPreferences getInstance() {
        return instance;
    }

    private AppPreferences() {
    }

    public void setPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * On first use, derives a name from the hotspot name and stores it, so later calls return that
     * stored name unchanged.
     */
    public String getDeviceName() {
        String name = prefs != null ? prefs.getString("pref_device_name", null) : null;
        if (name == null || name.isEmpty()) {
            String hotspotName = HotspotNames.getHotspotName(AppContext.getContext());
            // 'default' counts as no usable name; the fallback is NEW plus up to four digits, e.g.
            // nextInt 123456789 gives 6789 and NEW6789.
            if ("default".equals(hotspotName)) {
                hotspotName = "NEW" + (Math.abs(new Random().nextInt()) % 10000);
            }

            hotspotName = hotspotName.replace("+", "-");
            hotspotName = hotspotName.replace("_", "-");
            // Caps the name at 10 characters: 'My_Phone+Home' becomes 'My-Phone-Home' after the
            // replaces, then 'My-Phone-H'.
            name = hotspotName.length() > 10 ? hotspotName.substring(0, 10) : hotspotName;

            setDeviceName(name);
        }
        return name;
    }

    public void setDeviceName(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_device_name", name);
        editor.apply();
    }

    public int getAvatarId() {
        // Defaults to 0, which AvatarRegistry maps to avatar_0.
        return prefs.getInt("pref_avatar_id", 0);
    }

    public void setAvatarId(int avatarId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_avatar_id", avatarId);
        editor.apply();
    }

    public void setShowReceiveRedDot(boolean show) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_show_receive_red_dot", show);
        editor.apply();
    }

    public boolean isShowReceiveRedDot() {
        return prefs != null ? prefs.getBoolean("pref_show_receive_red_dot", false) : false;
    }

    public int getReceivePagePosition() {
        // -1 means no position has been stored yet, or prefs has not been set.
        return prefs != null ? prefs.getInt("pref_receive_page_position", -1) : -1;
    }

    public void markReceivePagePositionChanged() {
        // With the default -1 nothing is written, so the change flag is set only once a real
        // position exists.
        if (getReceivePagePosition() >= 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_receive_page_position_change", true);
            editor.apply();
        }
    }

    public void setReceivePagePosition(int position) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pref_receive_page_position", position);
        editor.apply();
    }

    public boolean isMainPageBubblePopped() {
        // These flags are one-way: the mark methods only write true, and nothing here clears them.
        return prefs != null ? prefs.getBoolean("pref_main_page_bubble_popuped", false) : false;
    }

    public void markMainPageBubblePopped() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_main_page_bubble_popuped", true);
        editor.apply();
    }

    public boolean isSendPageBubblePopped() {
        return prefs != null ? prefs.getBoolean("pref_send_page_bubble_popuped", false) : false;
    }

    public void markSendPageBubblePopped() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_send_page_bubble_popuped", true);
        editor.apply();
    }

    public boolean isLocationPermissionAsked() {
        return prefs != null ? prefs.getBoolean("pref_location_permission_asked", false) : false;
    }

    public void markLocationPermissionAsked() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_location_permission_asked", true);
        editor.apply();
    }

    public boolean isStoragePermissionAsked() {
        return prefs != null ? prefs.getBoolean("pref_storage_permission_asked", false) : false;
    }

    public void markStoragePermissionAsked() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_storage_permission_asked", true);
        editor.apply();
    }
}
