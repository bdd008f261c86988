/*
 * Reads three device identifiers through Android system services, each in its own static method.
 * Each method starts from an empty string, logs any exception under the Cupid tag, and returns
 * that default instead of throwing.
 */
package com.velreren.cupid.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * 设备信息工具类
 */
public class DeviceInfo {

    private static final String TAG = "Cupid";

    /**
     * 获取IMEI号
     * @param ctx Context
     * @return imei
     */
    public static String getImei(Context ctx) {
        String imei = "";

        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The value is assigned straight from the platform, so the result is null whenever
            // getDeviceId returns null. The empty default survives only when the lookup throws,
            // for example a SecurityException without phone-state permission, or a
            // NullPointerException when no telephony manager exists.
            imei = tm.getDeviceId();

        } catch (Exception e) {
            Log.e(TAG, "get imei error", e);
        }

        return imei;
    }

    /**
     * 获取androidId
     * @param ctx Context
     * @return androidId
     */
    public static String getAndroidId(Context ctx) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        } catch (Exception e) {
            Log.e(TAG, "get android id error", e);
        }

        return androidId;
    }

    /**
     * 获取当前的macAddress
     * @param ctx Context
     * @return macAddress
     */
    public static String getMacAddress(Context ctx) {

        String macAddress = "";

        try {
            WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
            // Unlike getImei, this method checks for a missing WifiManager or missing connection
            // info explicitly, and either case leaves the empty string in place.
            if (null != wifiManager) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    macAddress = connectionInfo.getMacAddress();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "get mac address error", e);
        }

        return macAddress;
    }
}
