/*
 * Glide request manager whose as(Class) creates FilePickerRequestBuilder instances and whose
 * setRequestOptions stores options only as FilePickerRequestOptions. Builders and options reached
 * through FilePickerGlide therefore keep the file-picker types.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class FilePickerRequestManager extends RequestManager{

    public FilePickerRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * These casts hold only when the base class builds its builders through as(Class) below.
     */
    @Override
    public FilePickerRequestBuilder<Bitmap> asBitmap() {
        return (FilePickerRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public FilePickerRequestBuilder<Drawable> asDrawable() {
        return (FilePickerRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public FilePickerRequestBuilder<Drawable> load(String string) {
        // Glide builds this request through asDrawable, hence the Drawable type argument.
        return (FilePickerRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    public <ResourceType> FilePickerRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new FilePickerRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options of the subclass are stored as given; anything else is copied onto a fresh
        // FilePickerRequestOptions through apply, so the stored options are always the subclass.
        if (requestOptions instanceof FilePickerRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new FilePickerRequestOptions().apply(requestOptions));
        }
    }
}
