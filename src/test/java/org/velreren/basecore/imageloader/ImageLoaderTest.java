/*
 * Loads a 7×5 PNG served by MockWebServer through ImageLoader into both a callback and an
 * ImageView. A second load asks for a path the server answers with 404 and checks that only
 * progress changes. The installed BitmapFactory shadow copies decoded pixels into the bitmap
 * passed in Options.inBitmap. await polls while idling the paused main looper, so work posted to
 * it can run.
 */
package org.velreren.basecore.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ImageLoaderTest.ReusingBitmapFactory.class)
public class ImageLoaderTest {
    /**
     * Robolectric's BitmapFactory (legacy graphics) ignores Options.inBitmap; Fresco's decoder
     * passes a pooled bitmap there and, as on a device, expects it back filled.
     */
    @Implements(BitmapFactory.class)
    public static class ReusingBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
            // Decodes as Robolectric normally would and returns that bitmap unchanged when there
            // is nothing to reuse.
            Bitmap decoded = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
            Bitmap reused = opts == null ? null : opts.inBitmap;
            if (decoded == null || reused == null) {
                return decoded;
            }
            // Copies the pixels out with row stride w, reshapes the reused bitmap to the decoded
            // size and config, and writes them in. The caller gets back the object it passed, now
            // holding the image.
            int w = decoded.getWidth(), h = decoded.getHeight();
            int[] pixels = new int[w * h];
            decoded.getPixels(pixels, 0, w, 0, 0, w, h);
            reused.reconfigure(w, h, decoded.getConfig());
            reused.setPixels(pixels, 0, w, 0, 0, w, h);
            return reused;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private Bitmap loaded;
    private String loadedUrl;
    /**
     * Last value from onProgress; the second load is checked on it because it never reaches
     * onSuccess.
     */
    private int progress;

    private final ImageFetcher.Callback callback = new ImageFetcher.Callback() {
        @Override
        public void onProgress(int p) {
            progress = p;
        }

        @Override
        public void onSuccess(Bitmap b, String url) {
            loaded = b;
            loadedUrl = url;
        }
    };

    @Before
    public void setUp() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Responses are served in order: the PNG to the first request, 404 to the second.
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.start();
        // SoLoader (run by Fresco.initialize) reads the app's native library folder, unset here.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
        ImageLoader.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, idling the main looper between checks.
     * On timeout it returns quietly and leaves the asserts to fail.
     */
    private void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsUrlIntoCallbackAndImageViewThenMissingUrlFails() throws Exception {
        String url = server.url("/a.png").toString();
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        ImageLoader.load(new ImageRequest.Builder().setContext(RuntimeEnvironment.getApplication())
                .setView(view).setTag(url).setCallback(callback).build());
        await(() -> loaded != null);

        assertNotNull("progress " + progress, loaded);
        assertEquals(7, loaded.getWidth());
        assertEquals(5, loaded.getHeight());
        assertEquals(url, loadedUrl);
        assertTrue(view.getDrawable() instanceof BitmapDrawable);
        assertEquals(7, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertEquals("/a.png", server.takeRequest().getPath());

        loaded = null;
        ImageLoader.load(new ImageRequest.Builder().setContext(RuntimeEnvironment.getApplication())
                .setTag(server.url("/missing.png").toString()).setCallback(callback).build());
        // Waits for any progress rather than a bitmap, since no onSuccess is expected for the 404.
        await(() -> progress != 0);

        assertEquals(3, progress);
        assertNull(loaded);
    }
}
