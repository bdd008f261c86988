/*
 * Loads a native library through SoLoader, and if that throws anything, it logs the error and
 * retries with System.loadLibrary; a LinkageError from the retry is printed, not rethrown.
 */
package com.facebook.j;

import com.facebook.soloader.SoLoader;

public class a_2 {
    public static void a(String libName) {
        try {
            SoLoader.loadLibrary(libName);
        } catch (Throwable e) {
            // SoLoader failed, fall back to System.loadLibrary
            com.facebook.common.logging.FLog.w("SoLoaderWrapper", "SoLoader.loadLibrary Error, use System.loadLibrary as workaround, " + e.getClass().getName() + ": " + e.getMessage());
            try {
                System.loadLibrary(libName);
            } catch (LinkageError err) {
                err.printStackTrace();
            }
        }
    }
}
