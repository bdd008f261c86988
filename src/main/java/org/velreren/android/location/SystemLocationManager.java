/*
 * Keeps one lazily created instance, built under the class lock, that reads a saved location from
 * preferences.
 */
package org.velreren.android.location;

import android.content.Context;

import org.velreren.basecore.prefs.PrefsHelper;

public class SystemLocationManager {
    private static SystemLocationManager instance = null;
    private String tag;

    private SystemLocationManager() {
        this.tag = "SystemLocationManager";
    }

    public static SystemLocationManager getInstance() {
        SystemLocationManager systemLocationManager;
        synchronized (SystemLocationManager.class) {
            if (instance == null) {
                instance = new SystemLocationManager();
            }
            systemLocationManager = instance;
        }
        return systemLocationManager;
    }

    /**
     * Returns {latitude, longitude} as stored strings, with an empty string for each missing
     * value; a null context gives two empty strings without reading preferences.
     */
    public String[] getSavedLocation(Context context) {
        if (context == null) {
            return new String[]{"", ""};
        }
        return new String[]{PrefsHelper.getString(context, "key_system_location_latitude", ""), PrefsHelper.getString(context, "key_system_location_longitude", "")};
    }
}
