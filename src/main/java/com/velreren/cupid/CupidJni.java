/*
 * Declares the native entry points of the ad library and the loaders that bring native libraries
 * in by absolute path. Each loader turns any Throwable from System.load into a false result.
 * loadLibCupid also probes one entry point to confirm that the loaded library defines these
 * methods.
 */
package com.velreren.cupid;

import android.util.Log;

import com.velreren.cupid.model.CupidEpisodeParam;
import com.velreren.cupid.model.CupidInitParam;

public class CupidJni {
    public static native void jniDeleteOfflineAds(String key);

    public static native void jniDeregisterObjectAppDelegate(int vvId, int slotType, IAdObjectAppDelegate adObjectApp);

    public static native void jniDeregisterJsonDelegate(int vvId, int slotType, IAdJsonDelegate adObjectApp);

    public static native void jniCreateCupid(CupidInitParam genericParam);

    public static native void jniDestroyCupid();

    public static native void jniOnCreativeEvent(int adId,
                                                 int errorCode,
                                                 int playPos,
                                                 String realUrl);

    public static native void jniOnAdEvent(int adId, int event);

    public static native void jniOnVVEvent(int vvId, int event);

    public static native void jniSetSdkStatus(String paramString);

    /**
     * Cupid.setMemberStatus passes CupidMemberParam.getVip here, along with the passport ID and
     * cookie.
     */
    public static native void jniSetMemberStatus(short paramShort, String passportId, String passportCookie);

    public static native void jniRegisterObjectAppDelegate(int vvId, int slotType, IAdObjectAppDelegate adObjectApp);

    public static native void jniRegisterJsonDelegate(int vvId, int slotType, IAdJsonDelegate adObjectApp);

    /**
     * Its result is what Cupid calls the vvId, which it later passes to shutDownCupidEpisode.
     */
    public static native int jniInitCupidEpisode(CupidEpisodeParam recommendSlotParam);

    public static native void jniShutDownCupidEpisode(int vvId);

    public static native String jniGetAdExtraInfo(int key);

    public static native String jniGetSdkVersion();

    public static native String jniGetExportLog();

    /**
     * System.load needs an absolute file path; a null path throws inside the try and is caught
     * too, giving false.
     */
    public static boolean loadLibCupid(String libCupidPath) {
        boolean isLoadSuccess = true;
        try {
            System.load(libCupidPath);
        } catch (Throwable throwable) {
            Log.e("CupidJni", "loadLibCupid: load cupid failed.");
            isLoadSuccess = false;
        }
        if (isLoadSuccess) {
            // probe a native entry point to verify the library exports the expected symbols
            try {
                // This is a real native call with status 0 and an empty passport ID and cookie. If
                // the symbol is missing, the UnsatisfiedLinkError is caught and false is returned
                // even though System.load succeeded.
                jniSetMemberStatus((short) 0, "", "");
            } catch (Throwable throwable) {
                Log.e("CupidJni", "loadLibCupid: set member status can not be found.");
                isLoadSuccess = false;
            }
        }
        return isLoadSuccess;
    }

    /**
     * Unlike loadLibCupid, success here means only that System.load returned; no symbol is checked
     * and failures are not logged.
     */
    public static boolean loadLibCurl(String libCupidPath) {
        boolean isLoadSuccess = true;
        try {
            System.load(libCupidPath);
        } catch (Throwable throwable) {
            isLoadSuccess = false;
        }
        if (isLoadSuccess)
            Log.d("CupidJni", "load lib curl successful.");
        return isLoadSuccess;
    }

    public static boolean loadOpenssl(String libCupidPath) {
        boolean isLoadSuccess = true;
        try {
            System.load(libCupidPath);
        } catch (Throwable throwable) {
            isLoadSuccess = false;
        }
        if (isLoadSuccess)
            Log.d("CupidJni", "load lib open ssl successful.");
        return isLoadSuccess;
    }

    public static boolean loadBaselib(String libCupidPath) {
        boolean isLoadSuccess = true;
        try {
            System.load(libCupidPath);
        } catch (Throwable throwable) {
            isLoadSuccess = false;
        }
        if (isLoadSuccess)
            Log.d("CupidJni", "load lib baselib successful.");

        return isLoadSuccess;
    }
}
