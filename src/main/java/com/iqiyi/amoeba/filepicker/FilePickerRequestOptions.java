/*
 * RequestOptions subclass for file-picker image loads in which the overridden option methods
 * delegate to final counterparts under other names, such as flag for skipMemoryCache or
 * copyVariant4 for fitCenter. FilePickerRequestManager converts default options into this type,
 * and FilePickerRequestBuilder.applyCopyVariant4 relies on that conversion to call copyVariant4.
 */
package com.iqiyi.amoeba.filepicker;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each override forwards to a final method, or is that method where the names agree. That method
 * calls the superclass method of the same signature and casts the result to this class, so chained
 * calls keep the subclass type.
 */
public final class FilePickerRequestOptions extends RequestOptions implements Cloneable{

    /**
     * flag calls super.skipMemoryCache, not skipMemoryCache; without the super prefix the two
     * methods would call each other until the stack overflows. The same holds for every renamed
     * pair below.
     */
    @Override
    public RequestOptions skipMemoryCache(boolean flag) {
        return flag(flag);
    }

    /**
     * Object.clone underneath keeps the runtime class, so the cast in copyOptions holds and clones
     * stay this type.
     */
    @Override
    public FilePickerRequestOptions clone() {
        return copyOptions();
    }

    /**
     * The eight scaling overrides map in order: optionalCenterCrop to copyVariant1, centerCrop 2,
     * optionalFitCenter 3, fitCenter 4, optionalCenterInside 5, centerInside 6, optionalCircleCrop
     * 7, circleCrop 8.
     */
    @Override
    public RequestOptions optionalCenterCrop() {
        return copyVariant1();
    }

    @Override
    public RequestOptions centerCrop() {
        return copyVariant2();
    }

    @Override
    public RequestOptions optionalFitCenter() {
        return copyVariant3();
    }

    @Override
    public RequestOptions fitCenter() {
        return copyVariant4();
    }

    @Override
    public RequestOptions optionalCenterInside() {
        return copyVariant5();
    }

    @Override
    public RequestOptions centerInside() {
        return copyVariant6();
    }

    @Override
    public RequestOptions optionalCircleCrop() {
        return copyVariant7();
    }

    @Override
    public RequestOptions circleCrop() {
        return copyVariant8();
    }

    /**
     * placeholder(int) maps to resourceId, error(int) to alternateResourceId and
     * onlyRetrieveFromCache to alternateFlag.
     */
    @Override
    public RequestOptions placeholder(int drawableResId) {
        return resourceId(drawableResId);
    }

    @Override
    public RequestOptions error(int drawableResId) {
        return alternateResourceId(drawableResId);
    }

    @Override
    public RequestOptions onlyRetrieveFromCache(boolean flag) {
        return alternateFlag(flag);
    }

    /**
     * Only the single Bitmap transformation overload is routed this way, through transformBitmap.
     */
    @Override
    public RequestOptions transform(Transformation<Bitmap> transformation) {
        return transformBitmap(transformation);
    }

    /**
     * The casts in these final methods hold only while the superclass method returns this object
     * or a clone of it.
     */
    public final FilePickerRequestOptions copyOptions() {
        return (FilePickerRequestOptions) super.clone();
    }

    public final FilePickerRequestOptions copyVariant1() {
        return (FilePickerRequestOptions) super.optionalCenterCrop();
    }

    public final FilePickerRequestOptions copyVariant2() {
        return (FilePickerRequestOptions) super.centerCrop();
    }

    public final FilePickerRequestOptions copyVariant3() {
        return (FilePickerRequestOptions) super.optionalFitCenter();
    }

    public final FilePickerRequestOptions copyVariant4() {
        return (FilePickerRequestOptions) super.fitCenter();
    }

    public final FilePickerRequestOptions copyVariant5() {
        return (FilePickerRequestOptions) super.optionalCenterInside();
    }

    public final FilePickerRequestOptions copyVariant6() {
        return (FilePickerRequestOptions) super.centerInside();
    }

    public final FilePickerRequestOptions copyVariant7() {
        return (FilePickerRequestOptions) super.optionalCircleCrop();
    }

    public final FilePickerRequestOptions copyVariant8() {
        return (FilePickerRequestOptions) super.circleCrop();
    }

    /**
     * From here on the final methods keep the superclass signatures, so they override the base
     * methods directly, and a call through a plain RequestOptions reference lands here too.
     */
    public final FilePickerRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (FilePickerRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final FilePickerRequestOptions flag(boolean flag) {
        return (FilePickerRequestOptions) super.skipMemoryCache(flag);
    }

    public final FilePickerRequestOptions override(int width, int height) {
        return (FilePickerRequestOptions) super.override(width, height);
    }

    public final FilePickerRequestOptions resourceId(int drawableResId) {
        return (FilePickerRequestOptions) super.placeholder(drawableResId);
    }

    public final FilePickerRequestOptions alternateResourceId(int drawableResId) {
        return (FilePickerRequestOptions) super.error(drawableResId);
    }

    public final FilePickerRequestOptions alternateFlag(boolean flag) {
        return (FilePickerRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    public final FilePickerRequestOptions format(DecodeFormat strategy) {
        return (FilePickerRequestOptions) super.format(strategy);
    }

    public final  FilePickerRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (FilePickerRequestOptions) super.downsample(downsampleStrategy);
    }

    public final FilePickerRequestOptions priority(Priority priority) {
        return (FilePickerRequestOptions) super.priority(priority);
    }

    public final <T> FilePickerRequestOptions set(Option<T> option, T value) {
        return (FilePickerRequestOptions) super.set(option, value);
    }

    public final FilePickerRequestOptions signature(Key key) {
        return (FilePickerRequestOptions) super.signature(key);
    }

    public final FilePickerRequestOptions decode(Class<?> resourceClass) {
        return (FilePickerRequestOptions) super.decode(resourceClass);
    }

    public final FilePickerRequestOptions transformBitmap(Transformation<Bitmap> transformation) {
        return (FilePickerRequestOptions) super.transform(transformation);
    }

    /**
     * Merges o into this object through the base apply; the manager and the builder call it on a
     * fresh instance to convert plain options into this type.
     */
    public final FilePickerRequestOptions apply(RequestOptions o) {
        return (FilePickerRequestOptions) super.apply(o);
    }

    public final FilePickerRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (FilePickerRequestOptions) super.diskCacheStrategy(strategy);
    }
}
