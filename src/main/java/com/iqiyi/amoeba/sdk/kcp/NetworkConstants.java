/*
 * Holds mutable static tuning values for the package, and only chunkSize can be reached from
 * outside the package.
 */
package com.iqiyi.amoeba.sdk.kcp;

public class NetworkConstants {
    static int pendingLimit;
    static int maxPeers = 40;
    static int sequence;
    static int retryCount = 2;
    static int sendInterval = 200;
    static int connectTimeout = 10000;
    static int packetSize = 1400;
    static int bufferSize = 1024;
    static boolean enabled = true;
    public static int chunkSize = 1024;
}
