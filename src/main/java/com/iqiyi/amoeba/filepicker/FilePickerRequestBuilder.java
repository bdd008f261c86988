/*
 * Glide request builder whose overrides call the base method and cast the result back, so chains
 * keep this type all the way to applyCopyVariant4. That method swaps the options for a fitCenter
 * copy typed as FilePickerRequestOptions. Instances come from FilePickerRequestManager.as.
 */
package com.iqiyi.amoeba.filepicker;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class FilePickerRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only this package can create builders; FilePickerRequestManager.as does
     * so for each resource class.
     */
    FilePickerRequestBuilder(Glide glide, RequestManager requestManager,
                             Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> clone() {
        // Object.clone underneath keeps the runtime class, so the cast holds for any builder of
        // this type.
        return (FilePickerRequestBuilder<TranscodeType>) super.clone();
    }

    /**
     * Each cast below holds because the base methods return this builder itself, as Glide's fluent
     * calls do.
     */
    @Override
    public FilePickerRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> listener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.listener(listener);
    }

    /**
     * Both load overloads are overridden so that either argument type returns the subclass.
     */
    @Override
    public FilePickerRequestBuilder<TranscodeType> load(Object model) {
        return (FilePickerRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> load(String model) {
        return (FilePickerRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (FilePickerRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (FilePickerRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @Override
    public FilePickerRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        return (FilePickerRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    /**
     * Reaches the same superclass method as listener(RequestListener), under a readable name.
     */
    public FilePickerRequestBuilder<TranscodeType> requestListener(RequestListener<TranscodeType> requestListener) {
        return (FilePickerRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    // Wraps the current options as FilePickerRequestOptions if needed before applying the variant.
    public FilePickerRequestBuilder<TranscodeType> applyCopyVariant4() {
        // Field requestOptions is replaced with the variant result. The builder itself is returned so calls can
        // chain.
        requestOptions = (getMutableOptions() instanceof FilePickerRequestOptions
            ?  (FilePickerRequestOptions) getMutableOptions() :
            new FilePickerRequestOptions().apply(requestOptions)).copyVariant4();
        return this;
    }
}
