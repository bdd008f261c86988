/*
 * Static Java front for a native ad library. The load methods bring in native libraries by path,
 * createCupid fills device identifiers into the init parameters and starts the native side, and
 * the other methods log and forward ad, creative and playback events, member status and delegate
 * registrations. Every jni call fails with UnsatisfiedLinkError until a library defining it is
 * loaded, and only createCupid, setMemberStatus and initCupidEpisode catch that error. initialise
 * must run before createCupid, which reads the stored context.
 */
package com.velreren.cupid;

import android.content.Context;
import android.util.Log;

import com.velreren.cupid.constant.CupidClientType;
import com.velreren.cupid.model.CupidEpisodeParam;
import com.velreren.cupid.model.CupidInitParam;
import com.velreren.cupid.model.CupidMemberParam;
import com.velreren.cupid.utils.DeviceInfo;

public class Cupid {
    private static final String TAG = "Cupid";
    private static final String JAR_VERSION = "003";
    /**
     * Prefix for most log lines here: "Cupid" followed by JAR_VERSION, giving "Cupid003".
     */
    private static String LOG_TAG = "Cupid" + JAR_VERSION;

    /**
     * Set only by initialise; createCupid passes it to DeviceInfo.
     */
    private static Context context_;

    public static void initialise(Context context) {
        context_ = context;
    }

    /**
     * A null path is rejected here with false; any other path goes to CupidJni, which also reports
     * failure as false instead of throwing.
     */
    public static boolean loadLibCupid(String libCupidPath) {
        if (libCupidPath == null) {
            Log.d(LOG_TAG, "error, lib cupid path is null");
            return false;
        }
        return CupidJni.loadLibCupid(libCupidPath);
    }

    public static boolean loadLibCurl(String libCurlPath) {
        if (libCurlPath == null) {
            Log.d(LOG_TAG, "error, lib curl path is null");
            return false;
        }
        return CupidJni.loadLibCurl(libCurlPath);
    }

    public static boolean loadOpenssl(String libOpensslPath) {
        if (libOpensslPath == null) {
            Log.d(LOG_TAG, "error, lib openssl path is null");
            return false;
        }
        return CupidJni.loadOpenssl(libOpensslPath);
    }

    public static boolean loadBaselib(String loadBaselibPath) {
        if (loadBaselibPath == null) {
            Log.d(LOG_TAG, "error, lib baselib path is null");
            return false;
        }
        return CupidJni.loadBaselib(loadBaselibPath);
    }

    /**
     * For client types other than GTV and TVSTICK, the IMEI, Android ID and MAC address are read
     * from context_. For those two types all three are set to empty strings, overwriting whatever
     * the param already held.
     */
    public static void createCupid(CupidInitParam cupidInitParam) {
        Log.d(LOG_TAG, "CreateCupid");

        String deviceId = "";
        String androidId = "";
        String macAddress = "";
        if (cupidInitParam.getClientType() != CupidClientType.CLIENT_TYPE_GTV.value() &&
                cupidInitParam.getClientType() != CupidClientType.CLIENT_TYPE_TVSTICK.value()) {
            deviceId = DeviceInfo.getImei(context_);
            androidId = DeviceInfo.getAndroidId(context_);
            macAddress = DeviceInfo.getMacAddress(context_);
        }

        cupidInitParam.setImei(deviceId);
        cupidInitParam.setAndroidId(androidId);
        cupidInitParam.setMacAddress(macAddress);

        try {
            CupidJni.jniCreateCupid(cupidInitParam);
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "createCupid called failed.");
            throw e;
        }
    }

    public static void destroyCupid() {
        Log.d(LOG_TAG, "DestroyCupid");
        CupidJni.jniDestroyCupid();
    }

    public static void onCreativeEvent(int adId,
                                       int errorCode,
                                       int playPos,
                                       String realUrl) {
        Log.d(LOG_TAG, "OnCreativeEvent(): ad id: " + adId + ", event: " + errorCode + ", request index: " + playPos + ", url: " + realUrl);
        CupidJni.jniOnCreativeEvent(adId, errorCode, playPos, realUrl);
    }

    public static void onAdEvent(int vvId, int eventType) {
        Log.d(LOG_TAG, "OnAdEvent(): ad id: " + vvId + ", event: " + eventType);
        CupidJni.jniOnAdEvent(vvId, eventType);
    }

    public static void onVVEvent(int vvId, int eventType) {
        Log.d(LOG_TAG, "OnAdEvent(): vv id: " + vvId + ", event: " + eventType);
        CupidJni.jniOnVVEvent(vvId, eventType);
    }

    public static void setSdkStatus(String statusJson) {
        Log.d(LOG_TAG, "SetSdkStatus(): status: " + statusJson);
        CupidJni.jniSetSdkStatus(statusJson);
    }

    /**
     * Returns false only when the native method cannot be linked; any other Throwable from the
     * native call propagates to the caller.
     */
    public static boolean setMemberStatus(CupidMemberParam param) {
        Log.d(LOG_TAG, "SetMemberStatus(): vip:" + param.getVip());

        boolean success = true;
        try {
            CupidJni.jniSetMemberStatus(
                    param.getVip(),
                    param.getPassportId(),
                    param.getPassportCookie());
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "setMemberStatus called failed.");
            success = false;
        }
        return success;
    }

    /**
     * The native call receives vvId first and slotType second, the reverse of this method's
     * parameter order; the other register and deregister methods make the same swap.
     */
    public static void registerJsonDelegate(int slotType,
                                            int vvId,
                                            IAdJsonDelegate delegate) {
        Log.d(LOG_TAG, "RegisterJsonDelegate(): vv id: " + vvId + ", slot type: " + slotType);
        CupidJni.jniRegisterJsonDelegate(vvId, slotType, delegate);
    }

    /**
     * Returns the native result, or 0 when the native method cannot be linked, so callers get 0 on
     * a link failure.
     */
    public static int initCupidEpisode(CupidEpisodeParam param) {
        Log.d(LOG_TAG, "InitCupidEpisode()");
        int vvId = 0;
        try {
            vvId = CupidJni.jniInitCupidEpisode(param);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "initCupidEpisode call failed.");
        }
        return vvId;
    }

    public static void shutDownCupidEpisode(int vvId) {
        Log.d(LOG_TAG, "ShutDownCupidEpisode(): vv id: " + vvId);
        CupidJni.jniShutDownCupidEpisode(vvId);
    }

    /**
     * No catch here: if the native library is not loaded yet, the link error reaches the caller.
     */
    public static String getSdkVersion() {
        return CupidJni.jniGetSdkVersion();
    }

    public static String getExportLog() {
        return CupidJni.jniGetExportLog();
    }

    public static void registerObjectAppDelegate(int slotType,
                                                 int vvId,
                                                 IAdObjectAppDelegate delegate) {
        Log.d(LOG_TAG, "registerObjectAppDelegate(): vv id: " + vvId + ", slot type: " + slotType);
        CupidJni.jniRegisterObjectAppDelegate(vvId, slotType, delegate);
    }

    public static void deregisterObjectAppDelegate(int slotType,
                                                   int vvId,
                                                   IAdObjectAppDelegate delegate) {
        Log.d(LOG_TAG, "deregisterObjectAppDelegate(): vv id: " + vvId + ", slot type: " + slotType);
        CupidJni.jniDeregisterObjectAppDelegate(vvId, slotType, delegate);
    }

    public static void deregisterJsonDelegate(int slotType,
                                              int vvId,
                                              IAdJsonDelegate delegate) {
        Log.d(LOG_TAG, "deregisterJsonDelegate(): vv id: " + vvId + ", slot type: " + slotType);
        CupidJni.jniDeregisterJsonDelegate(vvId, slotType, delegate);
    }

    public static String getAdExtraInfo(int key) {
        Log.d(LOG_TAG, "GetAdExtraInfo(): ad id: " + key);
        return CupidJni.jniGetAdExtraInfo(key);
    }

    public static void deleteOfflineAds(String tvId) {
        Log.d(LOG_TAG, "DeleteOfflineAds(): tv id: " + tvId);
        CupidJni.jniDeleteOfflineAds(tvId);
    }
}
