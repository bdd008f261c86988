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

import com.facebook.f.a.a.d_2;
import com.facebook.imagepipeline.e.e_2;
import com.facebook.imagepipeline.f.h;
import com.facebook.imagepipeline.j.f;

import d.w;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLSocketFactory;

import org.velreren.basecore.imageloader.ImageFetcher;
import org.velreren.basecore.imageloader.ImageLoaderLog;
import org.velreren.basecore.imageloader.ImageRequest;

/**
 * 基于Fresco的图片加载引擎
 */
public class FrescoImageLoader extends ImageFetcher {
    private static Class<?> qiyiDraweeViewClass;
    private Executor executor;

    private e_2 buildResizeOptions(ImageView imageView, boolean fadeIn) {
        e_2 resizeOptions;
        if (imageView == null) {
            if (fadeIn) {
                resizeOptions = new e_2(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } else {
                resizeOptions = new e_2(displayMetrics.widthPixels, 1, 640f * 600f);
            }
        } else {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            int widthCandidate = Integer.MAX_VALUE, heightCandidate = Integer.MAX_VALUE;

            if (Build.VERSION.SDK_INT >= 16) { // Jelly Bean
                widthCandidate = imageView.getMaxWidth();
                heightCandidate = imageView.getMaxHeight();
            }

            int width = layoutParams != null && layoutParams.width > 0 ? layoutParams.width : widthCandidate > displayMetrics.widthPixels ? displayMetrics.widthPixels : widthCandidate;
            int height = layoutParams != null && layoutParams.height > 0 ? layoutParams.height : heightCandidate > displayMetrics.heightPixels ? 1 : heightCandidate;
            resizeOptions = new e_2(width, height);
        }
        return resizeOptions;
    }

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
            Uri tmpUri = new Uri.Builder().scheme("res://").authority(oriUri.getAuthority()).path(oriUri.getPath()).build();
            newUri = tmpUri.toString();
        }
        return newUri;
    }

    /**
     * 初始化Fresco
     */
    public static synchronized void init(Context context, w okHttpClient, SSLSocketFactory sslSocketFactory) {
        if (com.facebook.f.a.a.b_2.d()) {
            return;
        }
        try {
            com.facebook.c.e.a_2.b(ImageLoaderLog.getLogLevel());

            Set<com.facebook.imagepipeline.k.b_2> requestListeners = new HashSet<>();
            requestListeners.add(new com.facebook.imagepipeline.k.c_2());

            com.facebook.imagepipeline.b.a.a_2 fetcher;
            if (sslSocketFactory != null) {
                fetcher = new OkHttpNetworkFetcher(okHttpClient, sslSocketFactory);
            } else {
                fetcher = new com.facebook.imagepipeline.b.a.a_2(okHttpClient);
            }

            com.facebook.f.a.a.b_2.a(context,
                    h.a(context)
                            .a(requestListeners)
                            .a(Bitmap.Config.ARGB_8888)
                            .a(fetcher)
                            .a(true)
                            .a());

        } catch (Throwable e) {
            ImageLoaderLog.error("FrescoImageLoaderImpl", "fresco init failed with exception");
        }
    }


    private void setPlaceholder(View view, int placeholderId) {
        if (view == null || placeholderId <= 0) {
            return;
        }
        if (view instanceof com.facebook.f.i.e_2) {
            com.facebook.f.i.e_2 simpleDraweeView = (com.facebook.f.i.e_2) view;
            com.facebook.f.f.a_2 hierarchy = simpleDraweeView.getHierarchy();
            hierarchy.a(placeholderId);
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
        Bitmap cachedBitmap = imageCache.a(url);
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

        BitmapSubscriber bitmapSubscriber = new BitmapSubscriber(imageView, url, callback) {
            @Override protected void onBitmap(Bitmap bitmap) {
                if (bitmap != null) {
                    imageCache.a(url, bitmap);
                }
                super.onBitmap(bitmap);
                tracker.a(url, bitmap != null, 0x200);
            }

            @Override protected void f(com.facebook.d.c_2<com.facebook.c.h.a_2<com.facebook.imagepipeline.j.c_2>> dataSource) {
                super.f(dataSource);
                tracker.a(url, false, 0x200);
                ImageLoaderLog.error("FrescoImageLoaderImpl", "loadImageWithDataSubscribers() onFailure url=", url, dataSource.f());
            }
        };

        com.facebook.imagepipeline.n.b_2 requestBuilder = com.facebook.imagepipeline.n.b_2.a(uri)
                .a(buildResizeOptions(imageView, fadeIn))
                .a(false)
                .a(com.facebook.imagepipeline.e.b_2.b().a(true).h());
        if (fetchPolicy == FetchPolicy.NETWORK_ONLY) {
            // Disable reading from cache
            requestBuilder = requestBuilder.k();
        }
        com.facebook.f.a.a.b_2.c()
                .a(requestBuilder.q(), null)
                .a(bitmapSubscriber, executor);
    }

    /**
     * Fresco real implement
     */
    private void loadImageInternal2(com.facebook.f.i.e_2 simpleDraweeView, Uri uri, boolean fadeIn, FetchPolicy fetchPolicy) {
        ImageLoaderLog.info("FrescoImageLoaderImpl", "loadImageInternal(), this is a SimpleDraweeView, ", simpleDraweeView.getClass().getName(), ", url=", uri);
        Class<?> qiyiDrawViewClass = getQiyiDraweeViewClass();
        if (qiyiDrawViewClass != null && qiyiDrawViewClass.isInstance(simpleDraweeView)) {
            // 特殊处理
            ImageLoaderLog.verbose("FrescoImageLoaderImpl", "loadImageInternal(), this is a QiyiDraweeView or subclass");
            simpleDraweeView.setImageURI(uri);
            return;
        }

        final String url = uri.toString();

        com.facebook.f.c.c_2 controllerListener = new com.facebook.f.c.c_2<f>() {
            @Override public void a(String id, f imageInfo, Animatable animatable) {
                super.a(id, imageInfo, animatable);
                if (animatable != null) {
                    animatable.start();
                }
                tracker.a(url, true, 0x200);
            }

            @Override public void b(String id, Throwable throwable) {
                super.b(id, throwable);
                tracker.a(url, false, 0x200);
                ImageLoaderLog.error("FrescoImageLoaderImpl", "loadImageInternal() onFailure url=", url, throwable);
            }
        };

        // 仅对jpg地址开启该选项
        com.facebook.imagepipeline.n.b_2 requestBuilder = com.facebook.imagepipeline.n.b_2.a(uri)
                .a(buildResizeOptions(simpleDraweeView, fadeIn))
                .a(url.endsWith(".jpg"))
                .a(com.facebook.imagepipeline.e.b_2.b().a(true).h());
        if (fetchPolicy == FetchPolicy.NETWORK_ONLY) {
            // Disable reading from cache
            requestBuilder = requestBuilder.k();
        }
        d_2 builder = (d_2) com.facebook.f.a.a.b_2.a().b(requestBuilder.q());

        com.facebook.f.h.a_2 controller = builder.a(controllerListener)
                .a(simpleDraweeView.getController())
                .j();

        simpleDraweeView.setController(controller);
    }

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
        if (callback != null || !(view instanceof com.facebook.f.i.e_2)) {
            loadImageWithDataSubscribers2((ImageView) view, Uri.parse(tag), callback, fadeIn, fetchPolicy);

        } else {
            loadImageInternal2((com.facebook.f.i.e_2) view, Uri.parse(tag), fadeIn, fetchPolicy);
        }

    }

    /**
     * Bitmap订阅者，在主线程回调结果
     */
    private static class BitmapSubscriber extends com.facebook.d.b_2<com.facebook.c.h.a_2<com.facebook.imagepipeline.j.c_2>> {
        static Handler mainHandler = new Handler(Looper.getMainLooper());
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
        protected void e(
                com.facebook.d.c_2<com.facebook.c.h.a_2<com.facebook.imagepipeline.j.c_2>> dataSource) {
            if (!dataSource.b()) {
                return;
            }

            com.facebook.c.h.a_2<com.facebook.imagepipeline.j.c_2> closeableImageReference = dataSource.d();
            Bitmap bitmap = null;
            com.facebook.c.h.a_2<Bitmap> snapShot = null;
            if (closeableImageReference != null && (closeableImageReference.a() instanceof com.facebook.imagepipeline.j.b_2)) {
                bitmap = ((com.facebook.imagepipeline.j.b_2) closeableImageReference.a()).f();
            } else if (closeableImageReference != null && (closeableImageReference.a() instanceof com.facebook.imagepipeline.j.a_2)) {
                // animated
                com.facebook.imagepipeline.j.a_2 animatedImage = (com.facebook.imagepipeline.j.a_2) closeableImageReference.a();
                snapShot = animatedImage.f().b();
                if (snapShot != null) {
                    bitmap = snapShot.a();
                }
            }

            try {
                postBitmap(bitmap);
            } finally {
                com.facebook.c.h.a_2.c(closeableImageReference);
                com.facebook.c.h.a_2.c(snapShot);
            }
        }

        @Override
        protected void f(
                final com.facebook.d.c_2<com.facebook.c.h.a_2<com.facebook.imagepipeline.j.c_2>> dataSource) {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    onError(dataSource.f());
                }
            });
        }

    }

}
