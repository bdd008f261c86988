/*
 * Fixed description of one image load: context, tag, target view, callback, listener, placeholder
 * and error resources, cache-skip flags, priority, fade-in, clear-before-load, auto-rotate and
 * fetch policy. The constructor is package-private, so code outside this package gets requests
 * only from Builder.build. The Builder fills in defaults first, and its setters cover only some of
 * the fields.
 */
package org.velreren.basecore.imageloader;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class ImageRequest {

    private final Context context;
    private final String tag;
    private final View view;

    private final ImageFetcher.Callback callback;
    private final ImageFetcher.Listener listener;

    private final int placeholderResId;
    private final int errorResId;

    private final boolean skipMemoryCache;
    private final boolean skipDiskCache;

    private final int priority;

    private final boolean fadeIn;

    private final boolean clearBeforeLoad;

    private final boolean autoRotate;

    private final ImageFetcher.FetchPolicy policy;

    /**
     * Copies each Builder value into a final field, so changing the Builder afterwards does not
     * affect a request already built.
     */
    ImageRequest(ImageRequest.Builder builder) {
        context = builder.context;

        tag = builder.tag;
        view = builder.view;

        callback = builder.callback;

        placeholderResId = builder.placeholderResId;
        errorResId = builder.errorResId;

        skipMemoryCache = builder.skipMemoryCache;
        skipDiskCache = builder.skipDiskCache;

        priority = builder.priority;

        fadeIn = builder.fadeIn;

        clearBeforeLoad = builder.clearBeforeLoad;

        autoRotate = builder.autoRotate;

        policy = builder.policy;

        listener = builder.listener;
    }

    public Context getContext() {
        return context;
    }

    public ImageFetcher.Callback getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public int getPlaceholderResId() {
        return placeholderResId;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public ImageFetcher.FetchPolicy getPolicy() {
        return policy;
    }

    public static class Builder {
        private Context context;
        private String tag;
        private View view;

        private ImageFetcher.Callback callback;
        private ImageFetcher.Listener listener;

        private int placeholderResId;
        private int errorResId;

        private boolean skipMemoryCache;
        private boolean skipDiskCache;

        private int priority;

        private boolean fadeIn;

        private boolean clearBeforeLoad;

        private boolean autoRotate;

        private ImageFetcher.FetchPolicy policy;

        /**
         * Defaults: an empty tag, -1 for both resource ids (ImageLoader's placeholder > 0 check
         * treats -1 as no placeholder), no cache skipping, priority 0, no fade-in, no clearing or
         * rotation, and FULL_FETCH. Context, view, callback and listener start as null.
         */
        public Builder() {
            tag = "";
            placeholderResId = -1;
            errorResId = -1;

            skipMemoryCache = false;
            skipDiskCache = false;

            priority = 0;

            fadeIn = false;

            clearBeforeLoad = false;

            autoRotate = false;

            policy = ImageFetcher.FetchPolicy.FULL_FETCH;
        }

        public ImageRequest.Builder setPlaceholderResId(int placeholderResId) {
            this.placeholderResId = placeholderResId;

            return  this;
        }

        public ImageRequest.Builder setContext(Context context) {
            this.context = context;

            return this;
        }

        public ImageRequest.Builder setView(View view) {
            this.view = view;

            return this;
        }

        public ImageRequest.Builder setTag(String tag) {
            // A null or empty tag is ignored and the earlier value stays, so the tag is never
            // null.
            if (!TextUtils.isEmpty(tag)) {
                this.tag = tag;
            }

            return this;
        }

        public ImageRequest.Builder setCallback(ImageFetcher.Callback callback) {
            this.callback = callback;

            return this;
        }

        public ImageRequest.Builder setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;

            return this;
        }

        /**
         * One Builder can build several requests; each copies the Builder's values at the time
         * build is called.
         */
        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
