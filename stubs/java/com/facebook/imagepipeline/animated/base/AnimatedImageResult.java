// Stand-in for com.facebook.imagepipeline.animated.base.AnimatedImageResult of Fresco's
// animated-base module (1.13.0), not served here: only the member FrescoImageLoader calls.
package com.facebook.imagepipeline.animated.base;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;

public interface AnimatedImageResult {
    CloseableReference<Bitmap> getPreviewBitmap();
}
