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
 * Each single-letter override forwards to a named final method. That method calls the superclass
 * method of the same signature and casts the result to this class, so chained calls keep the
 * subclass type.
 */
public final class FilePickerRequestOptions extends RequestOptions implements Cloneable{

    /**
     * Overrides must call the named methods, and the named methods must call super. If a named
     * method called this instead, it would re-enter the override until the stack overflows.
     */
    @Override
    public RequestOptions a(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions a(boolean flag) {
        return flag(flag);
    }

    @Override
    public RequestOptions a() {
        return copyOptions();
    }

    @Override
    public RequestOptions d() {
        return copyVariant1();
    }

    @Override
    public RequestOptions e() {
        return copyVariant2();
    }

    @Override
    public RequestOptions f() {
        return copyVariant3();
    }

    @Override
    public RequestOptions g() {
        return copyVariant4();
    }

    @Override
    public RequestOptions h() {
        return copyVariant5();
    }

    @Override
    public RequestOptions i() {
        return copyVariant6();
    }

    @Override
    public RequestOptions j() {
        return copyVariant7();
    }

    @Override
    public RequestOptions k() {
        return copyVariant8();
    }

    /**
     * Overloads of a and b differ only by parameter types. a(int) and b(int) reach different named
     * methods.
     */
    @Override
    public RequestOptions a(int width, int height) {
        return override(width, height);
    }

    @Override
    public RequestOptions a(int drawableResId) {
        return resourceId(drawableResId);
    }

    @Override
    public RequestOptions b(int drawableResId) {
        return alternateResourceId(drawableResId);
    }

    @Override
    public RequestOptions b(boolean flag) {
        return alternateFlag(flag);
    }

    @Override
    public RequestOptions a(DecodeFormat strategy) {
        return format(strategy);
    }

    @Override
    public RequestOptions a(DownsampleStrategy downsampleStrategy) {
        return downsample(downsampleStrategy);
    }

    @Override
    public RequestOptions a(Priority priority) {
        return priority(priority);
    }

    @Override
    public <T> RequestOptions a(Option<T> option, T value) {
        return set(option, value);
    }

    @Override
    public RequestOptions b(Key key) {
        return signature(key);
    }

    @Override
    public RequestOptions b(Class<?> resourceClass) {
        return decode(resourceClass);
    }

    @Override
    public RequestOptions a(Transformation<Bitmap> transformation) {
        return transformBitmap(transformation);
    }

    @Override
    public RequestOptions a(RequestOptions o) {
        return apply(o);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    /**
     * The cast succeeds only if the superclass copy is an instance of this class. Otherwise it
     * throws ClassCastException.
     */
    public final FilePickerRequestOptions copyOptions() {
        return (FilePickerRequestOptions) super.a();
    }

    /**
     * Returns the same result as copyOptions, so a clone is this class rather than a plain
     * RequestOptions.
     */
    @Override
    public Object clone() {
        return this.copyOptions();
    }

    public final FilePickerRequestOptions copyVariant1() {
        return (FilePickerRequestOptions) super.d();
    }

    public final FilePickerRequestOptions copyVariant2() {
        return (FilePickerRequestOptions) super.e();
    }

    public final FilePickerRequestOptions copyVariant3() {
        return (FilePickerRequestOptions) super.f();
    }

    public final FilePickerRequestOptions copyVariant4() {
        return (FilePickerRequestOptions) super.g();
    }

    public final FilePickerRequestOptions copyVariant5() {
        return (FilePickerRequestOptions) super.h();
    }

    public final FilePickerRequestOptions copyVariant6() {
        return (FilePickerRequestOptions) super.i();
    }

    public final FilePickerRequestOptions copyVariant7() {
        return (FilePickerRequestOptions) super.j();
    }

    public final FilePickerRequestOptions copyVariant8() {
        return (FilePickerRequestOptions) super.k();
    }

    /**
     * The remaining wrappers follow the same pattern: the superclass result, cast to this class.
     */
    public final FilePickerRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (FilePickerRequestOptions) super.a(sizeMultiplier);
    }

    public final FilePickerRequestOptions flag(boolean flag) {
        return (FilePickerRequestOptions) super.a(flag);
    }

    public final FilePickerRequestOptions override(int width, int height) {
        return (FilePickerRequestOptions) super.a(width, height);
    }

    public final FilePickerRequestOptions resourceId(int drawableResId) {
        return (FilePickerRequestOptions) super.a(drawableResId);
    }

    public final FilePickerRequestOptions alternateResourceId(int drawableResId) {
        return (FilePickerRequestOptions) super.b(drawableResId);
    }

    public final FilePickerRequestOptions alternateFlag(boolean flag) {
        return (FilePickerRequestOptions) super.b(flag);
    }

    public final FilePickerRequestOptions format(DecodeFormat strategy) {
        return (FilePickerRequestOptions) super.a(strategy);
    }

    public final  FilePickerRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (FilePickerRequestOptions) super.a(downsampleStrategy);
    }

    public final FilePickerRequestOptions priority(Priority priority) {
        return (FilePickerRequestOptions) super.a(priority);
    }

    public final <T> FilePickerRequestOptions set(Option<T> option, T value) {
        return (FilePickerRequestOptions) super.a(option, value);
    }

    public final FilePickerRequestOptions signature(Key key) {
        return (FilePickerRequestOptions) super.b(key);
    }

    public final FilePickerRequestOptions decode(Class<?> resourceClass) {
        return (FilePickerRequestOptions) super.b(resourceClass);
    }

    public final FilePickerRequestOptions transformBitmap(Transformation<Bitmap> transformation) {
        return (FilePickerRequestOptions) super.a(transformation);
    }

    public final FilePickerRequestOptions apply(RequestOptions o) {
        return (FilePickerRequestOptions) super.a(o);
    }

    public final FilePickerRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (FilePickerRequestOptions) super.b(strategy);
    }
}
