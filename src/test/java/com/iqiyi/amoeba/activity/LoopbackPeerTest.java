/*
 * Base class for tests that drive the launched app against a peer simulated on loopback.
 * startAppAndPeer grants permissions, launches the app, and waits until the Wi-Fi Direct managers
 * are up and the group is formed. It then starts an HTTP server for the peer's files, binds the
 * peer's UDP socket, and links over TCP through PeerTransferTest.helloAndLink, which fills
 * fromDevice with the device's messages. Tests send lists with peerSendsList and read replies with
 * nextMessage, and each wait idles the main looper so posted work runs. tearDown releases the
 * latch, resets the shared transfer state and closes the sockets.
 */
package com.iqiyi.amoeba.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.AppTransState;
import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.util.LocalDevice;
import com.iqiyi.amoeba.ui.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app started through its launcher receives from a peer played on loopback, as in
 * PeerTransferTest: this device is the Wi-Fi Direct group owner at 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerTransferTest.QuietP2pManager.class)
public abstract class LoopbackPeerTest {
    static final String PEER_ID = "peer0001";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by helloAndLink with each message the device sends; nextMessage drains it.
     */
    private final BlockingQueue<JSONObject> fromDevice = new LinkedBlockingQueue<>();
    /**
     * Maps a resource id to the bytes served; ids not in the map are served as 10 zero bytes.
     */
    final Map<String, byte[]> peerFiles = new ConcurrentHashMap<>();
    /**
     * Holds back the response for the "slow" resource until a test counts it down, or for 20
     * seconds at most.
     */
    final CountDownLatch slowFile = new CountDownLatch(1);
    private HttpServer peerHttp;
    private Socket tcp;
    private DatagramSocket udp;

    @After
    public void tearDown() throws Exception {
        // Released first so that a server thread still waiting on the slow file can finish before
        // the server stops.
        slowFile.countDown();
        // AppTransState is a singleton, so its state is reset to keep one test's transfer out of
        // the next.
        AppTransState.getInstance().setState(AppTransState.State.IDLE);
        AmoebaConnection.getInstance().stopService(app);
        if (tcp != null) tcp.close();
        if (udp != null) udp.close();
        if (peerHttp != null) peerHttp.stop(0);
    }

    /** Starts the app through its launcher with permissions granted, then the group and the peer. */
    MainActivity startAppAndPeer(Callable<Activity> launcher) throws Exception {
        // Granted before the launcher runs, so the activity has them from its first start.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        StartApp.createStartedService();
        MainActivity main = (MainActivity) launcher.call();
        await(WifiDirectManager::isStarted);
        // Calls made before the managers were up retry after 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Reads the private resourceListeners collection by reflection and waits until at least
        // one listener is registered.
        await(() -> !((java.util.Collection<?>) field(WifiDirectManager.getInstance(), "resourceListeners")).isEmpty());

        PeerTransferTest.formGroupAsOwner(app);
        await(() -> "127.0.0.1".equals(WifiDirectManager.getInstance().getLocalDevice().getIp())
                && WifiDirectManager.getInstance().getLocalDevice().getSsid().startsWith("DIRECT"));
        await(() -> AppTransState.getInstance().getResult() == AppTransState.Result.SUCCESS);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick a free port; file reads the real one back from the server
        // address.
        peerHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        peerHttp.createContext("/amoeba_share/", exchange -> {
            // The path after the prefix is the resource id, matching the uri that file builds.
            String id = exchange.getRequestURI().getPath().substring("/amoeba_share/".length());
            if ("slow".equals(id)) {
                try {
                    slowFile.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = peerFiles.getOrDefault(id, new byte[10]);
            // The declared length equals the body length, so the response goes out with a fixed
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        peerHttp.start();
        // Fixed port 8988 on loopback, bound again by the next test only after tearDown has closed
        // it.
        udp = new DatagramSocket(new InetSocketAddress(loopback, 8988));
        tcp = PeerTransferTest.helloAndLink(udp, fromDevice);
        return main;
    }

    JSONObject file(String resourceId, String name, long size) throws Exception {
        String uri = "http://127.0.0.1:" + peerHttp.getAddress().getPort() + "/amoeba_share/" + resourceId;
        // filesize is taken as given and need not match the bytes the server sends.
        return new JSONObject().put("filename", name).put("filesize", size).put("type", "file")
                .put("uri", uri).put("protocol", "http").put("resourceId", resourceId).put("crc", 0);
    }

    void peerSendsList(String listId, JSONObject... files) throws Exception {
        JSONObject list = new JSONObject().put("type", "list").put("listId", listId).put("fromName", "Peer phone")
                .put("needConnect", false).put("files", new JSONArray(java.util.Arrays.asList(files)));
        JsonPeerMessage message = new JsonPeerMessage(PEER_ID);
        message.to = LocalDevice.getDeviceId();
        message.msg = list.toString();
        tcp.getOutputStream().write(message.toBytes());
        tcp.getOutputStream().flush();
    }

    /**
     * Messages of other types or list ids are taken off the queue and dropped. Each 100 ms poll
     * follows an idle of the main looper, for up to 20 seconds.
     */
    JSONObject nextMessage(String type, String listId) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject m = fromDevice.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && type.equals(m.getString("type")) && listId.equals(m.optString("listId"))) {
                return m;
            }
        }
        throw new AssertionError("no " + type + " from the device");
    }

    /**
     * The dialog found must differ from previous, so passing the last dialog waits for a new one;
     * null accepts any dialog that is showing.
     */
    static android.app.Dialog awaitDialog(android.app.Dialog previous) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void awaitState(AppTransState.State state) throws Exception {
        await(() -> AppTransState.getInstance().getState() == state);
    }

    /**
     * Measures and lays out the whole window at exactly 1080 × 1920 pixels.
     */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Waits, running the main looper, until the condition holds. */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Each round idles the main looper and then tests the condition before looking at the clock,
     * so a condition met just past 20 seconds still passes on that round; rounds are 50 ms apart.
     */
    static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n gives equal lengths equal bytes, so expected content can be
        // reproduced.
        new Random(n).nextBytes(b);
        return b;
    }
}
