// Stand-in for com.facebook.imagepipeline.image.CloseableAnimatedImage of Fresco's animated-base
// module (1.13.0), which is not served here: only the members FrescoImageLoader calls. Nothing
// creates one, so the animated branch of its bitmap subscriber never runs.
package com.facebook.imagepipeline.image;

import com.facebook.imagepipeline.animated.base.AnimatedImageResult;

public abstract class CloseableAnimatedImage extends CloseableImage {
    public abstract AnimatedImageResult getImageResult();
}
