/*
 * Loads images through Fresco's pipeline for ImageFetcher requests, on one of two paths chosen in
 * fetch. A SimpleDraweeView with no callback gets a Drawee controller; a plain ImageView, a null
 * view, or any request with a callback instead fetches a decoded image through BitmapSubscriber.
 * That subscriber copies the bitmap on the pipeline thread, posts it to the main thread, stores it
 * in imageCache and sets it on the view only if the view's tag still equals the URL. The static
 * init must succeed before either path runs, and fetch writes the normalized URI as the view tag
 * the subscriber later compares against.
 */
package org.velreren.basecore.imageloader.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.image.ImageInfo;

import okhttp3.OkHttpClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocketFactory;

import org.velreren.basecore.imageloader.ImageFetcher;
import org.velreren.basecore.imageloader.ImageLoader;
import org.velreren.basecore.imageloader.ImageLoaderLog;
import org.velreren.basecore.imageloader.ImageRequest;
import org.velreren.basecore.imageloader.fresco.cache.ImageCache;

/**
 * 基于Fresco的图片加载引擎
 */
public class FrescoImageLoader extends ImageFetcher {
    /**
     * Holds the result of the reflective lookup; it stays null while the class cannot be loaded,
     * so every call repeats the lookup and logs again.
     */
    private static Class<?> qiyiDraweeViewClass;
    private Executor executor;

    public FrescoImageLoader() {
        imageCache = new ImageCache();
        tracker = ImageLoader.tracker;
        // BitmapSubscriber posts its results to the main thread itself.
        executor = CallerThreadExecutor.getInstance();
    }

    /**
     * With no view, fadeIn asks for full-screen size; otherwise screen width, height 1 and 640 ×
     * 600 = 384000 as ResizeOptions' third argument. With a view, a positive layout width or
     * height wins; otherwise max width is capped at screen width, and a max height above screen
     * height becomes 1. Example on a 1080×1920 screen: layout width MATCH_PARENT (-1) with no max
     * width (Integer.MAX_VALUE) gives 1080; layout height 300 gives 300.
     */
    private ResizeOptions buildResizeOptions(ImageView imageView, boolean fadeIn) {
        ResizeOptions resizeOptions;
        if (imageView == null) {
            if (fadeIn) {
                resizeOptions = new ResizeOptions(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } else {
                resizeOptions = new ResizeOptions(displayMetrics.widthPixels, 1, 640f * 600f);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            int widthCandidate = Integer.MAX_VALUE, heightCandidate = Integer.MAX_VALUE;

            // Below API 16 both candidates stay Integer.MAX_VALUE, so without positive layout
            // sizes width becomes screen width and height 1.
            if (Build.VERSION.SDK_INT >= 16) { // Jelly Bean
                widthCandidate = imageView.getMaxWidth();
                heightCandidate = imageView.getMaxHeight();
            }

            int width = layoutParams != null && layoutParams.width > 0 ? layoutParams.width : widthCandidate > displayMetrics.widthPixels ? displayMetrics.widthPixels : widthCandidate;
            int height = layoutParams != null && layoutParams.height > 0 ? layoutParams.height : heightCandidate > displayMetrics.heightPixels ? 1 : heightCandidate;
            resizeOptions = new ResizeOptions(width, height);
        }
        return resizeOptions;
    }

    /**
     * Found by name, so a missing class only logs an error and returns null; loadImageInternal2
     * then treats every view as a plain SimpleDraweeView.
     */
    private Class<?> getQiyiDraweeViewClass() {
        if (qiyiDraweeViewClass != null) {
            return qiyiDraweeViewClass;
        }

        synchronized (FrescoImageLoader.class) {
            try {
                qiyiDraweeViewClass = Class.forName("org.velreren.basecore.widget.QiyiDraweeView");
            } catch (ClassNotFoundException e) {
                ImageLoaderLog.error("FrescoImageLoaderImpl", "cannot find class ", "org.velreren.basecore.widget.QiyiDraweeView");
            }
        }

        return qiyiDraweeViewClass;
    }

    /**
     * 将原始地址转成Uri，并对本地文件进行转换
     */
    private String normalizeUri(String rawUri) {
        String newUri = rawUri;
        if (rawUri.startsWith("/")) {
            Uri tmpUri;
            File localFile = new File(rawUri);
            if (localFile.exists() && localFile.isFile()) {
                tmpUri = Uri.fromFile(localFile);
                newUri = tmpUri.toString();
            }
        } else if (rawUri.startsWith("android.resource://")) { // 处理前缀 android.resource://
            Uri oriUri = Uri.parse(rawUri);
            Uri tmpUri = new Uri.Builder().scheme("res").authority(oriUri.getAuthority()).path(oriUri.getPath()).build();
            newUri = tmpUri.toString();
        }
        return newUri;
    }

    /**
     * 初始化Fresco
     */
    public static synchronized void init(Context context, OkHttpClient okHttpClient, SSLSocketFactory sslSocketFactory) {
        if (com.facebook.drawee.backends.pipeline.Fresco.hasBeenInitialized()) {
            return;
        }
        try {
            com.facebook.common.logging.FLog.setMinimumLoggingLevel(ImageLoaderLog.getLogLevel());

            Set<com.facebook.imagepipeline.listener.RequestListener> requestListeners = new HashSet<>();
            requestListeners.add(new com.facebook.imagepipeline.listener.RequestLoggingListener());

            com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher fetcher;
            // With a socket factory, this package's OkHttpNetworkFetcher is used, which retries
            // SSL failures first with that factory and then over http; without one, Fresco's own
            // fetcher sends each request once.
            if (sslSocketFactory != null) {
                fetcher = new OkHttpNetworkFetcher(okHttpClient, sslSocketFactory);
            } else {
                fetcher = new com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher(okHttpClient);
            }

            // Bitmaps are decoded as ARGB_8888 and downsampled to the per-request ResizeOptions
            // built in buildResizeOptions.
            com.facebook.drawee.backends.pipeline.Fresco.initialize(context,
                    ImagePipelineConfig.newBuilder(context)
                            .setRequestListeners(requestListeners)
                            .setBitmapsConfig(Bitmap.Config.ARGB_8888)
                            .setNetworkFetcher(fetcher)
                            .setDownsampleEnabled(true)
                            // Java-heap buffers for encoded images: needs no native library.
                            .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY)
                            // Resizing in Java: the native transcoder is a module not served here.
                            .setImageTranscoderType(com.facebook.imagepipeline.core.ImageTranscoderType.JAVA_TRANSCODER)
                            .build());

        } catch (Throwable e) {
            ImageLoaderLog.error("FrescoImageLoaderImpl", "fresco init failed with exception");
        }
    }


    /**
     * Does nothing for a null view or an id of zero or less. Drawee views keep the placeholder in
     * their hierarchy until the controller sets the final image; a plain ImageView shows it until
     * the subscriber replaces it. Other View types are ignored.
     */
    private void setPlaceholder(View view, int placeholderId) {
        if (view == null || placeholderId <= 0) {
            return;
        }
        if (view instanceof com.facebook.drawee.view.SimpleDraweeView) {
            com.facebook.drawee.view.SimpleDraweeView simpleDraweeView = (com.facebook.drawee.view.SimpleDraweeView) view;
            com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = simpleDraweeView.getHierarchy();
            hierarchy.setPlaceholderImage(placeholderId);
            simpleDraweeView.setHierarchy(hierarchy);

        } else if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(placeholderId);
        }
    }

    /**
     * 不使用Fresco的View，使用通用的ImageView加载
     */
    private void loadImageWithDataSubscribers2(final ImageView imageView, final Uri uri, final Callback callback, boolean fadeIn, FetchPolicy fetchPolicy) {
        ImageLoaderLog.info("FrescoImageLoaderImpl",
                            imageView == null ? new Object[]{"loadImageWithDataSubscribers(), this has a listener and no view, url=", uri} :
                            new Object[]{"loadImageWithDataSubscribers(), this is a view, ", imageView.getClass().getName()});
        final String url = uri.toString();

        // ImageMemoryCache hit
        Bitmap cachedBitmap = imageCache.get(url);
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            if (imageView != null) {
                imageView.setImageBitmap(cachedBitmap);
            }
            if (callback != null) {
                callback.onSuccess(cachedBitmap, url);
            }

            ImageLoaderLog.debug("FrescoImageLoaderImpl", "loadImageWithDataSubscribers() ImageMemoryCache hit, key=", url);
            return;
        }

        // Runs on the main thread, because the base class posts it. The bitmap is cached before
        // the base class shows it and calls back, and the tracker records success exactly when a
        // bitmap arrived.
        BitmapSubscriber bitmapSubscriber = new BitmapSubscriber(imageView, url, callback) {
            @Override protected void onBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    imageCache.put(url, bitmap);
                }
                super.onBitmap(bitmap);
                tracker.markEnd(url, bitmap != null, 0x200);
            }

            // Runs on the delivering pipeline thread: super only posts onError, so the tracker end
            // and the log happen here while the callback learns of the failure later on the main
            // thread.
            @Override protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
                super.onFailureImpl(dataSource);
                tracker.markEnd(url, false, 0x200);
                ImageLoaderLog.error("FrescoImageLoaderImpl", "loadImageWithDataSubscribers() onFailure url=", url, dataSource.getFailureCause());
            }
        };

        // The preview-frame option gives animated images a first-frame bitmap that onNewResultImpl
        // falls back to; progressive rendering is off because only the finished result is used.
        com.facebook.imagepipeline.request.ImageRequestBuilder requestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(buildResizeOptions(imageView, fadeIn))
                .setProgressiveRenderingEnabled(false)
                .setImageDecodeOptions(com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder().setDecodePreviewFrame(true).build());
        if (fetchPolicy == FetchPolicy.NETWORK_ONLY) {
            // Disable reading from cache
            requestBuilder = requestBuilder.disableDiskCache();
        }
        // Started just before the fetch so the end marks in the subscriber above pair with it; the
        // memory-cache hit returns earlier and records neither.
        tracker.markStart(url, 0x200);
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline()
                .fetchDecodedImage(requestBuilder.build(), null)
                .subscribe(bitmapSubscriber, executor);
    }

    /**
     * Fresco real implement
     */
    private void loadImageInternal2(com.facebook.drawee.view.SimpleDraweeView simpleDraweeView, Uri uri, boolean fadeIn, FetchPolicy fetchPolicy) {
        ImageLoaderLog.info("FrescoImageLoaderImpl", "loadImageInternal(), this is a SimpleDraweeView, ", simpleDraweeView.getClass().getName(), ", url=", uri);
        Class<?> qiyiDrawViewClass = getQiyiDraweeViewClass();
        if (qiyiDrawViewClass != null && qiyiDrawViewClass.isInstance(simpleDraweeView)) {
            // 特殊处理
            ImageLoaderLog.verbose("FrescoImageLoaderImpl", "loadImageInternal(), this is a QiyiDraweeView or subclass");
            simpleDraweeView.setImageURI(uri);
            return;
        }

        final String url = uri.toString();

        // Animated final images start playing as soon as they are set. This path records tracker
        // ends but no start.
        com.facebook.drawee.controller.BaseControllerListener controllerListener = new com.facebook.drawee.controller.BaseControllerListener<ImageInfo>() {
            @Override public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (animatable != null) {
                    animatable.start();
                }
                tracker.markEnd(url, true, 0x200);
            }

            @Override public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                tracker.markEnd(url, false, 0x200);
                ImageLoaderLog.error("FrescoImageLoaderImpl", "loadImageInternal() onFailure url=", url, throwable);
            }
        };

        // 仅对jpg地址开启该选项
        com.facebook.imagepipeline.request.ImageRequestBuilder requestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(buildResizeOptions(simpleDraweeView, fadeIn))
                .setProgressiveRenderingEnabled(url.endsWith(".jpg"))
                .setImageDecodeOptions(com.facebook.imagepipeline.common.ImageDecodeOptions.newBuilder().setDecodePreviewFrame(true).build());
        if (fetchPolicy == FetchPolicy.NETWORK_ONLY) {
            // Disable reading from cache
            requestBuilder = requestBuilder.disableDiskCache();
        }
        // setOldController below lets Fresco reuse the view's current controller instead of
        // keeping two.
        PipelineDraweeControllerBuilder builder = (PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(requestBuilder.build());

        com.facebook.drawee.interfaces.DraweeController controller = builder.setControllerListener(controllerListener)
                .setOldController(simpleDraweeView.getController())
                .build();

        simpleDraweeView.setController(controller);
    }

    /**
     * The normalized string is set as the view's tag before loading; a newer fetch on the same
     * view changes the tag, so BitmapSubscriber skips an older result that arrives late.
     */
    @Override protected void fetch(ImageRequest request) {
        View view = request.getView();
        String tag = normalizeUri(request.getTag());
        Callback callback = request.getCallback();
        boolean fadeIn = request.isFadeIn();
        FetchPolicy fetchPolicy = request.getPolicy();
        int placeholderId = request.getPlaceholderResId();

        if (view != null) {
            view.setTag(tag);
        }

        setPlaceholder(view, placeholderId);

        // if there is a callback or the view is not a SimpleDraweeView
        if (callback != null || !(view instanceof com.facebook.drawee.view.SimpleDraweeView)) {
            loadImageWithDataSubscribers2((ImageView) view, Uri.parse(tag), callback, fadeIn, fetchPolicy);

        } else {
            loadImageInternal2((com.facebook.drawee.view.SimpleDraweeView) view, Uri.parse(tag), fadeIn, fetchPolicy);
        }

    }

    /**
     * Bitmap订阅者，在主线程回调结果
     */
    private static class BitmapSubscriber extends com.facebook.datasource.BaseDataSubscriber<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> {
        /**
         * One handler on the main looper, shared by every subscriber.
         */
        static Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * Weak, so a pending load does not keep a discarded view alive; stays null when the
         * request had no view.
         */
        WeakReference<ImageView> imageViewRef = null;
        Callback callback = null;
        String url = "";

        BitmapSubscriber(ImageView imageView, String url, Callback cb) {
            if (imageView != null) {
                imageViewRef = new WeakReference<>(imageView);
            }
            this.callback = cb;
            this.url = url;
        }

        /**
         * Receives the bitmap.
         */
        protected void onBitmap(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                if (callback != null) {
                    callback.onProgress(-3);
                }
                return;
            }
            if (imageViewRef != null && imageViewRef.get() != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    // 只有tag与url一致时才设置图片
                    if (imageView.getTag() instanceof String && url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            if (callback != null) {
                callback.onSuccess(bitmap, url);
            }
        }

        /** Called when the bitmap flow fails or is cancelled. */
        protected void onError(Throwable t) {
            if (callback != null) {
                callback.onProgress(t != null ? 3 : 2);
            }
        }

        /**
         * The copy is needed because onNewResultImpl closes the pipeline's references right after
         * this returns, while the posted runnable runs later; the copy belongs to the subscriber
         * alone. Bitmap.copy can return null, and onBitmap then reports the null case.
         */
        protected void postBitmap(final Bitmap bitmap) {
            if (bitmap != null && !bitmap.isRecycled()) {
                final Bitmap inst = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        onBitmap(inst);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        onError(null);
                    }
                });
            }
        }

        @Override
        protected void onNewResultImpl(
                com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
            // Intermediate results are ignored, so each fetch posts at most one result.
            if (!dataSource.isFinished()) {
                return;
            }

            // The reference returned here is owned by this method and closed in the finally block
            // below.
            com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> closeableImageReference = dataSource.getResult();
            Bitmap bitmap = null;
            com.facebook.common.references.CloseableReference<Bitmap> snapShot = null;
            if (closeableImageReference != null && (closeableImageReference.get() instanceof com.facebook.imagepipeline.image.CloseableBitmap)) {
                bitmap = ((com.facebook.imagepipeline.image.CloseableBitmap) closeableImageReference.get()).getUnderlyingBitmap();
            } else if (closeableImageReference != null && (closeableImageReference.get() instanceof com.facebook.imagepipeline.image.CloseableAnimatedImage)) {
                // animated
                com.facebook.imagepipeline.image.CloseableAnimatedImage animatedImage = (com.facebook.imagepipeline.image.CloseableAnimatedImage) closeableImageReference.get();
                // A preview bitmap exists because the request enabled setDecodePreviewFrame; other
                // image types leave bitmap null and lead to onError(null).
                snapShot = animatedImage.getImageResult().getPreviewBitmap();
                if (snapShot != null) {
                    bitmap = snapShot.get();
                }
            }

            // The finally block closes both references even if posting throws; the copy taken in
            // postBitmap stays valid after they close.
            try {
                postBitmap(bitmap);
            } finally {
                com.facebook.common.references.CloseableReference.closeSafely(closeableImageReference);
                com.facebook.common.references.CloseableReference.closeSafely(snapShot);
            }
        }

        @Override
        protected void onFailureImpl(
                final com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    onError(dataSource.getFailureCause());
                }
            });
        }

    }

}
