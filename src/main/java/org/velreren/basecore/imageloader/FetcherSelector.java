package org.velreren.basecore.imageloader;

import android.view.View;
import android.widget.ImageView;

import org.velreren.basecore.imageloader.fresco.FrescoImageLoader;

/**
 * fetcher选择器。负责根据view类型选择不同的fetcher来进行加载。
 */
public final class FetcherSelector {

    private ImageLoaderConfig config;

    private ImageFetcher diskFetcher;
    private ImageFetcher viewFetcher;
    private ImageFetcher defaultFetcher;

    private boolean legacyMode = false;

    public FetcherSelector(ImageLoaderConfig config) {
        this.config = config;
        // Decided once, when the selector is constructed.
        legacyMode = isLegacyDevice();
        // Fresco serves both the cached loads and the default.
        diskFetcher = new FrescoImageLoader();
        defaultFetcher = diskFetcher;
    }

    private boolean isSpecialView(View view) {
        return false;
    }

    private static boolean isLegacyDevice() {
        return false;
    }

    /**
     * Needs both caching enabled in the config and a disk fetcher present.
     */
    private boolean isDiskCacheAvailable() {
        return config.isCacheEnabled() && diskFetcher != null;
    }

    /**
     * The order depends on the view type. For SimpleDraweeView views, the disk fetcher beats
     * the special-view fetcher; for ImageView it is the reverse. Any other view throws unless it
     * is special. With no view, special is checked first, then disk. The fallback is
     * defaultFetcher, which may be null.
     */
    public ImageFetcher selectFetcher(ImageRequest request) {

        View view = request.getView();

        if (view != null) {
            if (view instanceof com.facebook.drawee.view.SimpleDraweeView) {
                if (isDiskCacheAvailable()) {
                    return diskFetcher;
                }

                if (isSpecialView(view)) {
                    return viewFetcher;
                }
            } else if (view instanceof ImageView) {
                if (isSpecialView(view)) {
                    return viewFetcher;
                }

                if (isDiskCacheAvailable()) {
                    return diskFetcher;
                }
            } else if (isSpecialView(view)) {
                return viewFetcher;
            } else {
                throw new IllegalStateException("unsupported view type=" + view.getClass().getName());
            }
        } else {
            if (isSpecialView(null)) {
                return viewFetcher;
            } else if (isDiskCacheAvailable()) {
                return diskFetcher;
            }
        }

        return defaultFetcher;
    }
}
