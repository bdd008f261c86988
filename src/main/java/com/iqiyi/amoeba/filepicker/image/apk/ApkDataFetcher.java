package com.iqiyi.amoeba.filepicker.image.apk;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

/**
 * Produces an APK file's icon as a Drawable read straight from the file path, so there is nothing
 * to clean up or cancel.
 */
public class ApkDataFetcher implements DataFetcher<Drawable> {

    private PackageManager packageManager;
    private String apkPath;

    public ApkDataFetcher(PackageManager packageManager, String modelPath) {
        this.packageManager = packageManager;
        apkPath = modelPath;
    }

    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Drawable> callback) {
        // Flags 0 asks for no extra package data, because only the application info is needed for
        // the icon.
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null) {
            callback.onLoadFailed(new Exception("Unable to parse APK archive: " + apkPath));
            return;
        }
        // point the archive's application info at the file so its icon can be loaded
        packageInfo.applicationInfo.sourceDir = apkPath;
        packageInfo.applicationInfo.publicSourceDir = apkPath;
        // The icon is delivered on the calling thread, and this fetcher reports a failure through
        // the callback only when the archive cannot be parsed.
        callback.onDataReady(packageInfo.applicationInfo.loadIcon(packageManager));
    }
}
