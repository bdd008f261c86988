/*
 * App-wide Glide module that puts ApkModelLoaderFactory ahead of the built-in loaders for String
 * models decoded to Drawable, so string models reach that loader first.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.iqiyi.amoeba.filepicker.image.apk.ApkModelLoaderFactory;

public class FilePickerGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        registry.prepend(String.class, Drawable.class, new ApkModelLoaderFactory(context.getPackageManager()));
    }
}
