/*
 * Glide model loader that turns a file path string into a Drawable. The path itself is the cache
 * key, and ApkDataFetcher does the fetch with the given PackageManager; width, height and options
 * are ignored.
 */
package com.iqiyi.amoeba.filepicker.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class ApkModelLoader implements ModelLoader<String, Drawable> {
    private PackageManager packageManager;

    public ApkModelLoader(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public LoadData<Drawable> buildLoadData(String model, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(model), new ApkDataFetcher(packageManager, model));
    }

    @Override
    public boolean handles(String model) {
        // Compares the last four characters in lower case, so "/sdcard/App.APK" gives ".apk" and
        // is handled.
        return model.substring(model.length() - 4, model.length()).toLowerCase().equals(".apk");
    }
}
