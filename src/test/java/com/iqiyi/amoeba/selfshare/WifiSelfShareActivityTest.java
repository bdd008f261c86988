/*
 * Drives the Wi-Fi hotspot invite end to end against the real SDK. setUp gives the shadow
 * WifiManager a connection address and grants the app's permissions. It then starts the SDK
 * service and the main screen, and waits until WifiDirectManager reports started. Each test
 * reaches the hotspot screen through the launcher's invite. The first reads the screen's texts,
 * decodes its QR code and fetches the page and the APK over HTTP. The second drives the error
 * paths through the shadow's static outcome and starts fields, which setUp resets because tests
 * share them.
 */
package com.iqiyi.amoeba.selfshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.util.PermissionHelper;
import com.iqiyi.shareeasy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The hotspot invite on the real SDK, its radio on Robolectric's shadows: the local-only hotspot
 * comes up (or fails) as the shadow below says, and the hotspot address is 192.168.43.1, the
 * address the SDK waits for. Its servers listen on all addresses, so the test reaches them on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PeerTransferTest.QuietP2pManager.class, WifiSelfShareActivityTest.LocalHotspot.class})
public class WifiSelfShareActivityTest {
    // Put into the configuration the shadow reports, then expected word for word in the screen's
    // Wi-Fi and password texts.
    private static final String SSID = "AndroidShare_4711";
    private static final String PASSWORD = "k3ys3cr3t";

    /**
     * The local-only hotspot that WifiManager lacks on the shadows: outcome -1 starts it, 0 never
     * answers, anything else fails with that reason.
     */
    @Implements(WifiManager.class)
    public static class LocalHotspot extends ShadowWifiManager {
        /**
         * Static so a test can set it before the screen asks for a hotspot; setUp sets it back to
         * -1 (start) for each test.
         */
        static int outcome = -1;
        /**
         * Counts every start request; the error test expects 2, the first try plus one retry.
         */
        static int starts;
        /**
         * The WifiManager being shadowed; LocalOnlyHotspotReservation is an inner class and needs
         * an enclosing instance, so onStarted builds it from this.
         */
        @RealObject
        WifiManager real;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            // Counted before the outcome check, so a request that is never answered still shows in
            // the count.
            starts++;
            if (outcome == 0) {
                return;
            }
            // Answers through the caller's handler rather than inline, so the callback runs after
            // startLocalOnlyHotspot has returned.
            handler.post(() -> {
                if (outcome > 0) {
                    callback.onFailed(outcome);
                } else {
                    // The system announces the AP as enabled (13) while it starts it.
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
                            .putExtra("wifi_state", 13));
                    SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(SSID)
                            .setPassphrase(PASSWORD, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
                    callback.onStarted(real.new LocalOnlyHotspotReservation(config));
                }
            });
        }

        /**
         * Does nothing; stopping is seen only through the SDK clearing the local device's SSID,
         * which the first test waits for.
         */
        @Implementation
        protected void stopLocalOnlyHotspot() {
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Resets the shared statics, which the error test changes, so each test starts with a
        // hotspot that comes up.
        LocalHotspot.outcome = -1;
        LocalHotspot.starts = 0;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.43.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.PERMISSIONS);
        // The service is started before the main screen launches; the wait then runs in real time
        // because the SDK starts on its worker.
        StartApp.createStartedService();
        main = StartApp.launch();
        await(WifiDirectManager::isStarted);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the service setUp started is always stopped.
        AmoebaConnection.getInstance().stopService(context);
    }

    @Test
    public void launcherInviteOpensHotspotWithPageLinkAndQrCode() throws Exception {
        WifiSelfShareActivity wifi = openHotspotScreen();
        TextView link = wifi.findViewById(R.id.tv_link);
        // The link text is empty until the SDK answers, so the test waits for it before reading
        // any view.
        await(() -> link.getText().length() > 0);

        assertEquals("Wi-Fi: " + SSID, text(wifi, R.id.tv_current_wifi));
        assertEquals("Password: " + PASSWORD, text(wifi, R.id.text_share_wifi_pwd));
        assertEquals("http://192.168.43.1:8080", link.getText().toString());
        // Reads the QR image back out of its ImageView; the cast expects a BitmapDrawable.
        Bitmap qr = ((BitmapDrawable) ((ImageView) wifi.findViewById(R.id.text_wifi_self_share_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // ZXing binarizes and decodes the ARGB pixels; the decoded text must equal the link shown
        // on screen.
        assertEquals(link.getText().toString(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        String page = new String(get("/"), "UTF-8");
        // The index page must link the APK by the same path that the next request downloads.
        assertTrue(page, page.contains("<a href=\"/ShareEasy.apk\">"));
        // The download must match the installed package file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(context.getPackageResourcePath()).toPath()), get("/ShareEasy.apk"));

        // Back finishes the screen at once, but the SDK turns the hotspot off later, so the test
        // waits for the SSID to become empty.
        wifi.findViewById(R.id.button_back).performClick();
        assertTrue(wifi.isFinishing());
        await(() -> WifiDirectManager.getInstance().getLocalDevice().getSsid().isEmpty());
    }

    @Test
    public void hotspotErrorsOfferTetherSettingsOrRetryOnceThenClose() throws Exception {
        // Error 5 (the SDK's FAIL_NO_FINE, reported on Android 7.1): after 2 s a dialog opens the
        // system tethering settings.
        LocalHotspot.outcome = 0;
        // With outcome 0 the start is never answered, so the error is pushed straight into the
        // SDK's hotspot controller, found by reflection.
        WifiSelfShareActivity wifi = openHotspotScreen();
        Object radio = field(WifiDirectManager.getInstance(), "hotspotController");
        // Waits until the controller holds a callback before calling it.
        await(() -> fieldOrNull(radio, "callback") != null);
        ((StatusListener) fieldOrNull(radio, "callback")).onError(5);
        // Checked before the clock moves, to show the dialog is delayed rather than shown at once.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent tether = shadowOf(wifi).getNextStartedActivity();
        assertEquals("com.android.settings.TetherSettings", tether.getComponent().getClassName());
        // Closes this screen; the second case opens a new one from the same main screen.
        wifi.findViewById(R.id.button_back).performClick();

        // Any other error: one retry, then the closed text.
        LocalHotspot.outcome = WifiManager.LocalOnlyHotspotCallback.ERROR_TETHERING_DISALLOWED;
        // Zeroed so the count covers only the second screen.
        LocalHotspot.starts = 0;
        WifiSelfShareActivity again = openHotspotScreen();
        await(() -> "The hotspot is closed".equals(text(again, R.id.tv_current_wifi)));
        // Each start fails: starts is 1 after the first try and 2 after the retry, then the closed
        // text appears, so 2 means exactly one retry.
        assertEquals(2, LocalHotspot.starts);
        assertEquals("Go back and try again", text(again, R.id.tv_step_second));
    }

    // Each click only records an intent, so each screen is built from the intent the previous one
    // recorded; main is reused, so a test can call this more than once.
    private WifiSelfShareActivity openHotspotScreen() throws Exception {
        main.findViewById(R.id.btn_invite).performClick();
        SelfShareActivity invite = Robolectric.buildActivity(SelfShareActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        invite.findViewById(R.id.btn_self_share_wifi).performClick();
        Intent open = shadowOf(invite).getNextStartedActivity();
        assertEquals(WifiSelfShareActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(WifiSelfShareActivity.class, open).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Fails unless the status is 200, then reads the whole body in 8 KB chunks until read returns
    // -1.
    private static byte[] get(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Waits in real time while the SDK's worker runs, moving the shadow clock on by 100 ms a step. */
    private static void await(BooleanSupplier condition) throws Exception {
        // A 20 s wall-clock limit; each step moves shadow time on 100 ms and sleeps 20 ms for the
        // worker, so there are at most 20000/20 = 1000 steps.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    // Like fieldOrNull, but fails the test when the field holds null.
    private static Object field(Object owner, String name) throws Exception {
        Object value = fieldOrNull(owner, name);
        assertNotNull(name, value);
        return value;
    }

    // getDeclaredField searches only the owner's own class, not its superclasses; a missing field
    // fails the test with an AssertionError.
    private static Object fieldOrNull(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
