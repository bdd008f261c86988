/*
 * Glide factory that wraps the PackageManager given at construction. Each build call returns a new
 * ApkModelLoader; the multi-model factory is ignored, and teardown has nothing to release.
 */
package com.iqiyi.amoeba.filepicker.image.apk;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class ApkModelLoaderFactory implements ModelLoaderFactory<String, Drawable> {

    private PackageManager packageManager;
    public ApkModelLoaderFactory(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public ModelLoader<String, Drawable> build(MultiModelLoaderFactory multiFactory) {
        return new ApkModelLoader(packageManager);
    }

    @Override
    public void teardown() {
    }
}
