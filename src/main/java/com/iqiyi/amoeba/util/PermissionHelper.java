/*
 * Maps a bit mask onto a fixed permission list and asks Android only for the permissions still
 * missing. The caller gets true at once when nothing is missing. Otherwise the answer comes later
 * in the activity's onRequestPermissionsResult, under the mask as request code.
 */
package com.iqiyi.amoeba.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions named by a mask: bit n stands for PERMISSIONS[n].
 */
public class PermissionHelper {
    /**
     * The order is part of the mask contract: bit 0 is READ_PHONE_STATE and bit 3 is
     * ACCESS_FINE_LOCATION, and reordering changes what every mask means.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CHANGE_WIFI_STATE};

    /**
     * Requests those of the mask's permissions that are not granted yet (request code: the mask);
     * true when all are granted already.
     */
    public static boolean checkPermissions(Activity activity, int mask) {
        List<String> missing = new ArrayList<>();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // For example, mask 10 (binary 1010) selects WRITE_EXTERNAL_STORAGE and
            // ACCESS_FINE_LOCATION; bits above 7 select nothing.
            if ((mask & (1 << i)) != 0
                    && ContextCompat.checkSelfPermission(activity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                missing.add(PERMISSIONS[i]);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // With eight bits the mask is at most 255, within the range Android allows for request
        // codes.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), mask);
        return false;
    }
}
