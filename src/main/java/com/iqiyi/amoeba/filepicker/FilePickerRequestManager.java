package com.iqiyi.amoeba.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager whose builders and options are the file picker subclasses.
 */
public class FilePickerRequestManager extends RequestManager{

    public FilePickerRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * These casts hold only when the base class builds its builders through a(Class) below.
     */
    @Override
    public FilePickerRequestBuilder<Bitmap> f() {
        return (FilePickerRequestBuilder<Bitmap>) super.f();
    }

    @Override
    public FilePickerRequestBuilder<Drawable> g() {
        return (FilePickerRequestBuilder<Drawable>) super.g();
    }

    @Override
    public FilePickerRequestBuilder<Drawable> a(String string) {
        return (FilePickerRequestBuilder<Drawable>) super.a(string);
    }

    @Override
    public <ResourceType> FilePickerRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        // Every builder made here is a FilePickerRequestBuilder, whatever the resource class.
        return new FilePickerRequestBuilder<>(a, this, resourceClass, b);
    }

    @Override
    protected void a(RequestOptions requestOptions) {
        // Options that are not already the subclass are copied into a new
        // FilePickerRequestOptions, so the base class always receives that type from here.
        if (requestOptions instanceof FilePickerRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new FilePickerRequestOptions().apply(requestOptions));
        }
    }
}
