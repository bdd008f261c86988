package org.velreren.basecore.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import org.velreren.basecore.imageloader.fresco.cache.ImageCache;

/**
 * Base for fetchers; FetcherSelector picks one per request. The counters are static, so all
 * fetchers share them.
 */
public abstract class ImageFetcher {

    protected static volatile long totalFetchTime = 0;
    protected static volatile long fetchCount = 0;
    protected static volatile long failureCount = 0;

    protected ImageCache imageCache;
    protected ImageLoaderTracker tracker;

    /**
     * Read once when the class loads, from system resources rather than an app context.
     */
    protected static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public interface Callback {

        void onProgress(int progress);

        void onSuccess(Bitmap b, String url);
    }

    public interface Listener {

    }

    public enum FetchPolicy {

        /**
         * try to get image from all the caches and from network.
         */
        FULL_FETCH,

        /**
         * try to get image from all the disk caches.
         */
        DISK_CACHE,

        /**
         * only try to get encoded image from the ashmem cache.
         */
        ENCODED_MEMORY_CACHE,

        /**
         * only try to get bitmap from the heap memory cache.
         */
        BITMAP_MEMORY_CACHE,

        /**
         * force fetch directly from network.
         */
        NETWORK_ONLY,

        /**
         * fetch directly from network and then write to disk cache.
         */
        NETWORK_AND_CACHE
    }

    protected abstract void fetch(ImageRequest request);
}
