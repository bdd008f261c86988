/*
 * Keeps the agent's global configuration in static fields, so every caller in the process shares
 * one copy and no instance is needed. Almost all values keep their initializers and are exposed
 * through getters. setQosHost is the only setter. The nested NetworkTypeReceiver is the only code
 * here that rewrites a field at runtime: each broadcast it receives stores a numeric network-type
 * code, as a string, in networkType. Session and trace ids are read under the class lock, while
 * the other getters read without locking.
 */
package com.velreren.qyapm.agent.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * 全局配置类
 */

public class AgentConfig {

    private static String protocol = "http";

    private static boolean agentEnabled = false;

    private static boolean sampleEnabled = true;
    private static boolean urlFilterEnabled = false;
    private static boolean networkMonitorEnabled = false;
    private static boolean httpErrorEnabled = false;

    private static int eventBatchSize = 100;

    /**
     * If it is counted in seconds as its name says, 1200 is 20 minutes.
     */
    private static int dataIntervalSeconds = 1200;

    private static Context appContext;

    /**
     * Copy-on-write lists let threads iterate the URL patterns while others add to them, without a
     * ConcurrentModificationException. Each add copies the whole backing array, which suits small
     * pattern sets that rarely change.
     */
    private static List<Pattern> excludePatterns = new CopyOnWriteArrayList<Pattern>();
    private static List<Pattern> includePatterns = new CopyOnWriteArrayList<Pattern>();

    /**
     * 30 * 60 * 1000 is evaluated in int arithmetic to 1,800,000, which is 30 minutes in
     * milliseconds and well below int overflow, and is then widened to long.
     */
    private static long sessionTimeoutMillis = 30 * 60 * 1000;
    private static boolean sessionActive = false;

    private static int flushIntervalMillis = 10000;
    private static int retryCount = 1;

    private static int requestTimeoutMillis = 10000;
    private static int maxConcurrentUploads = 1;
    private static int uploadQueueSize = 100;
    private static boolean secureTransport = false;
    private static boolean debugEnabled = false;
    private static boolean offlineEnabled = false;

    private static NetworkTypeReceiver networkReceiver;
    private static float sampleRatio = 0.9f;
    private static int priority = 1;
    private static int bufferSize = 100;
    private static int traceBatchSize = 100;
    private static int maxTraceCount = 100;
    private static int maxEventCount = 100;
    private static int maxCacheSize = 100;
    private static boolean compressionEnabled = false;
    private static boolean reportEnabled;

    private static int minLogLevel = 1;

    private static boolean anrEnabled = false;
    private static boolean crashReportEnabled = false;
    private static int errorCount = 0;

    private static String appId = "";
    private static String appVersion = "";
    private static String deviceId = "";
    private static String osVersion = "";
    private static String carrier = "";
    private static String model = "";
    private static String manufacturer = "";
    private static String brand = "";
    private static String uuid = "";
    /**
     * networkType starts as "0", the same code the receiver stores for no usable network or a
     * failed lookup, so readers cannot tell "not yet measured" from "offline".
     */
    private static String networkType = "0";
    private static String networkSubtype = "0";

    private static int maxStackDepth = 100;
    private static int maxBreadcrumbs = 26;
    private static int maxAttributes = 28;

    private static int threadPoolSize = 1;

    private static String sessionId = "";
    private static String traceId = "";
    private static boolean sessionStarted = false;

    /**
     * This is the default host, used until setQosHost replaces it.
     */
    private static String qosHost = "msg.qy.net";
    private static String platformId = "";
    private static String userId = "";
    private static String piduId = "";
    private static String machineKey = "";
    private static String sdkVersion = "";
    private static String pchVersion = "";
    private static String uaModel = "";
    private static String osBuild = "";
    private static String cpuAbi = "";
    private static String deviceBoard = "";


    public static String getProtocol(){

        return protocol;
    }


    public static boolean isAgentEnabled(){

        return agentEnabled;
    }

    public static boolean isSampleEnabled(){

        return sampleEnabled;
    }

    public static boolean isUrlFilterEnabled(){

        return urlFilterEnabled;
    }

    /**
     * Returns the live shared list, not a copy, so a caller that adds or removes patterns changes
     * them for every other caller.
     */
    public static List<Pattern> getIncludePatterns(){

        return includePatterns;
    }


    public static String getAppId(){

        return appId;
    }

    public static String getAppVersion(){

        return appVersion;
    }

    public static String getDeviceId(){

        return deviceId;
    }

    public static String getOsVersion(){

        return osVersion;
    }

    public static String getCarrier(){

        return carrier;
    }

    public static String getModel(){

        return model;
    }

    public static String getManufacturer(){

        return manufacturer;
    }

    public static String getNetworkType(){

        return networkType;
    }

    public static String getBrand(){

        return brand;
    }

    public static String getUuid(){

        return uuid;
    }

    public static String getNetworkSubtype(){

        return networkSubtype;
    }

    /**
     * Synchronized on the AgentConfig class, so a read waits for any other static synchronized
     * method of this class that holds the lock.
     */
    public static synchronized String getSessionId(){

        return sessionId;
    }

    public static synchronized String getTraceId(){

        return traceId;
    }

    /** Host (and port) of the QoS endpoint. */
    public static String getQosHost(){

        return qosHost;
    }

    /**
     * Replaces the host for all callers at once, without validation, so a null or empty host is
     * stored as given.
     */
    public static void setQosHost(String host){

        qosHost = host;
    }

    public static String getPlatformId(){

        return platformId;
    }

    public static String getUserId(){

        return userId;
    }

    public static String getPiduId(){

        return piduId;
    }

    public static String getMachineKey(){

        return machineKey;
    }

    public static String getSdkVersion(){

        return sdkVersion;
    }

    public static String getPchVersion(){

        return pchVersion;
    }

    public static String getUaModel(){

        return uaModel;
    }

    public static String getOsBuild(){

        return osBuild;
    }

    public static String getCpuAbi(){

        return cpuAbi;
    }

    public static String getDeviceBoard(){

        return deviceBoard;
    }


    /*********************** 内部类：网络监听 ************************/
    public static class NetworkTypeReceiver extends BroadcastReceiver {

        /**
         * Maps the currently active network to a string code and stores it in
         * AgentConfig.networkType. Wi-Fi gives "1". The listed mobile radio types give "2" to "12"
         * or "14", and any other mobile type gives "-1". No available network, or any exception,
         * gives "0".
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // If either system service is unavailable, the resulting NullPointerException is
                // caught below and the code falls back to "0".
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
                String type = "0";
                // A null or unavailable active network skips both branches, so type stays "0" and
                // is stored. For example, airplane mode with Wi-Fi off yields "0".
                if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        type = "1"; // wifi
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // getNetworkType reports the radio technology of the mobile connection.
                        // For example, NETWORK_TYPE_LTE maps to "14", while a type absent from the
                        // switch maps to "-1".
                        int newType = tm.getNetworkType();
                        switch (newType) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                type = "2";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                type = "3";
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                                type = "4";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                                type = "5";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                type = "6";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                type = "7";
                                break;
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                type = "8";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                type = "9";
                                break;
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                type = "10";
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                type = "11";
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                type = "12";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                type = "14";
                                break;
                            default:
                                type = "-1"; // Unknown
                                break;
                        }
                    } else {
                        // Any other connection type, such as Ethernet or Bluetooth, returns
                        // without writing, so networkType keeps its previous code.
                        return;
                    }
                }
                AgentConfig.networkType = type;
            } catch (Exception exception) {
                // Any failure resets the shared code to "0" rather than leaving a stale value.
                AgentConfig.networkType = "0";
            }
        }
    }
}
