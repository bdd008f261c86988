/*
 * Keeps decoded bitmaps in memory, keyed by url.
 */
package org.velreren.basecore.imageloader.fresco.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

/** In-memory cache of decoded bitmaps by URL, bounded by bytes (1/8 of the heap). */
public class ImageCache {
    /**
     * The budget is in bytes: a 512 MB heap gives 64 MB. Math.min keeps the long within int range
     * before the cast. LruCache evicts least-recently-used entries once the summed getByteCount
     * exceeds it, and get returns null for a miss.
     */
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    public Bitmap get(String url) {
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        cache.put(url, bitmap);
    }
}
