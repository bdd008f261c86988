/*
 * Boots the app in Robolectric and renders its first screen to a PNG. start() first creates the
 * transfer service from the start intent the app queued, holding the service's worker until the
 * start command is delivered. It then resolves and builds the manifest's launcher activity. Last,
 * it measures, lays out and draws the decor view at 1080x1920 into a bitmap and writes it to disk.
 * The two static helpers are reused by other tests to start the app the same way.
 */
package com.iqiyi.amoeba;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.iqiyi.amoeba.sdk.service.AmoebaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a launcher would (the manifest's Application, then its launcher
 * activity) and saves a screenshot of the first screen to target/screenshot.png. Run with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Builds the launcher activity that the manifest names. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match. An app without a launcher activity makes get(0) throw
        // IndexOutOfBoundsException.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the window and its decor
        // view exist for drawing.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Does the system's part for the transfer service that the app started and bound (Robolectric
     * answers the bind but creates no service): creates it and delivers the start command the app
     * sent, while the service's worker holds the bound connection's work until then, as on a device.
     */
    public static void createStartedService() {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The task posted next parks on this latch, so work queued behind it on the worker waits.
        // The latch is released only after startCommand returns.
        CountDownLatch started = new CountDownLatch(1);
        AmoebaService.post2(() -> {
            try {
                started.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(AmoebaService.class, start).create().startCommand(0, 1);
        started.countDown();
    }

    @Test
    public void start() throws Exception {
        createStartedService();
        View root = launch().getWindow().getDecorView();
        // EXACTLY specs force the 1080x1920 size whatever the views ask for. Without measure and
        // layout the views have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }
}
