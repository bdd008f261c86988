package com.iqiyi.amoeba.filepicker;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Overrides cast the superclass result back to this class, so chained calls keep the file picker
 * type. Each cast throws ClassCastException if the superclass returns another type.
 */
public class FilePickerRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    FilePickerRequestBuilder(Glide glide, RequestManager requestManager,
                             Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> b() {
        return (FilePickerRequestBuilder<TranscodeType>) super.b();
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> b(RequestListener<TranscodeType> listener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.b(listener);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(RequestListener<TranscodeType> listener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(listener);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(Object model) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(model);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(String model) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(model);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(RequestOptions requestOptions) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> a(float sizeMultiplier) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    /**
     * Reaches the same superclass method as a(RequestListener), under a readable name.
     */
    public FilePickerRequestBuilder<TranscodeType> requestListener(RequestListener<TranscodeType> requestListener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    /**
     * Makes the same call as b(), so clone and b() return the same kind of copy.
     */
    @Override
    public FilePickerRequestBuilder<TranscodeType> clone() {
        return (FilePickerRequestBuilder<TranscodeType>) super.b();
    }

    // Wraps the current options as FilePickerRequestOptions if needed before applying the variant.
    public FilePickerRequestBuilder<TranscodeType> applyCopyVariant4() {
        // Field b is replaced with the variant result. The builder itself is returned so calls can
        // chain.
        b = (a() instanceof FilePickerRequestOptions
            ?  (FilePickerRequestOptions) a() :
            new FilePickerRequestOptions().apply(b)).copyVariant4();
        return this;
    }
}
