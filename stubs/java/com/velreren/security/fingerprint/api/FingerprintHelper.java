/*
 * Stand-in for the device fingerprint service's client (com.velreren.security.fingerprint), a
 * service of the app's maker that cannot be had. requestDfp makes a local fingerprint: the MD5 of
 * the package name and ANDROID_ID, kept in memory; getDfp returns it ("" before any request).
 */
package com.velreren.security.fingerprint.api;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;

public final class FingerprintHelper {
    /** Told when the fingerprint is ready. */
    public interface Callback {
        void onResult(String dfp);
    }

    private static volatile String sDfp = "";

    private FingerprintHelper() {
    }

    public static void requestDfp(Context context, Callback callback) {
        try {
            String seed = context.getPackageName() + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
            sDfp = String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            sDfp = "";
        }
        if (callback != null) {
            callback.onResult(sDfp);
        }
    }

    public static String getDfp(Context context) {
        return sDfp;
    }
}
