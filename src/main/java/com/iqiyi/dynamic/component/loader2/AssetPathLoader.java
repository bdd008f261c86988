/*
 * Calls AssetManager's addAssetPath method through reflection for the given assets and path,
 * returning its int result, or 0 when the lookup or the call throws.
 */
package com.iqiyi.dynamic.component.loader2;

import android.content.res.AssetManager;

import java.lang.reflect.Method;

public class AssetPathLoader {
    public static int addAssetPath(AssetManager assets, String assetPath) {
        int res = 0;
        try {
            Method addAssetPathMethod = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPathMethod.setAccessible(true);
            res = (int) addAssetPathMethod.invoke(assets, assetPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
