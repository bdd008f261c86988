/*
 * Static entry point that turns an ImageView or a ready request into a load.
 * displayWithPlaceholder builds an ImageRequest from the view and its String tag, and load passes
 * it to the fetcher that FetcherSelector picks. The selector is created on the first load from
 * that request's context and is reused for every later request.
 */
package org.velreren.basecore.imageloader;

import android.content.Context;
import android.widget.ImageView;

import org.velreren.basecore.imageloader.fresco.FrescoImageLoader;

public class ImageLoader {

    private static FetcherSelector selector;

    public static final ImageLoaderTracker tracker = new ImageLoaderTracker();

    @Deprecated
    public static void init(Context context) {
        ImageLoaderConfig config = new ImageLoaderConfig.Builder(context)
                .setCacheEnabled(true)
                .build();
        if (config.isCacheEnabled()) {
            FrescoImageLoader.init(context, OkHttpClientFactory.createClient(config), null);
        }
    }

    public static void display(ImageView imageView) {
        // -1 is not above 0, so no placeholder image is set before loading.
        displayWithPlaceholder(imageView, -1);
    }

    public static void displayWithPlaceholder(ImageView imageView, int placeholder) {

        if (imageView == null) {
            return;
        }
        if (placeholder > 0) {
            imageView.setImageResource(placeholder);
        }

        // A tag that is missing or not a String becomes an empty string, which setTag ignores, so
        // the builder keeps its empty default.
        String tag = imageView.getTag() instanceof String ? (String) imageView.getTag() : "";

        ImageRequest request = new ImageRequest.Builder()
                .setContext(imageView.getContext())
                .setTag(tag)
                .setCallback(null)
                .setFadeIn(false)
                .setPlaceholderResId(placeholder)
                .setView(imageView)
                .build();

        load(request);
    }

    public static void load(ImageRequest request) {
        if (selector == null) {
            ImageLoaderConfig config = new ImageLoaderConfig.Builder(request.getContext())
                    .setCacheEnabled(true)
                    .build();

            selector = new FetcherSelector(config);
        }

        ImageFetcher fetcher = selector.selectFetcher(request);

        // When the selector returns null, the request is dropped and no callback runs.
        if (fetcher != null) {
            fetcher.fetch(request);
        }
    }
}
