/*
 * Plays the receiving side for SendActivityTest. It binds a loopback server socket and posts
 * discovery and group-joined events to the SDK worker. It then accepts the link the device opens,
 * queues the device's JSON messages and writes its own messages back. Calls go in order:
 * openSendWithTwoFiles, peerAppears, tapPeerAndReceiveList, then peerSends, peerReportsDone and
 * nextMessage as needed, and close at teardown. Robolectric's main looper stands still unless
 * moved, so idle and await step it while polling with a real-time limit of 20 seconds.
 */
package com.iqiyi.amoeba.send;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.fragment.FileSelectorFragment;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.message.JsonPeerMessage;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.sdk.util.LocalDevice;
import com.iqiyi.shareeasy.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The receiving phone, played on loopback: it owns the Wi-Fi group (TCP 9455 on 127.0.0.1, taken
 * before this device's SDK starts), is seen by discovery under its group name, and talks JSON over
 * the link this device opens. Radio events (discovery, joining the group) are posted to the SDK's
 * worker as the Wi-Fi stack would report them.
 */
class SendPeer {
    /**
     * The SDK's device map is keyed by this id, and every message peerSends writes claims it as
     * sender.
     */
    static final String PEER_ID = "peer0001";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from the link by PeerTransferTest.readJsonMessages. nextMessage drains it and
     * discards messages of other types.
     */
    final BlockingQueue<JSONObject> fromDevice = new LinkedBlockingQueue<>();
    ServerSocket server;
    Socket link;
    SendActivity activity;
    ReceiveFragment panel;
    /**
     * The cue text read immediately after the tap, before the list is sent and the cue changes.
     */
    String connectingCue;

    /** Takes the peer's port, starts the SDK, opens Send from the launcher and ticks two files. */
    void openSendWithTwoFiles(byte[] a, byte[] b) throws Exception {
        // Bound first, so the device finds a listener when it connects after joining the group. A
        // second call within one test would fail to bind the same port.
        server = new ServerSocket(9455, 5, InetAddress.getLoopbackAddress());
        // The SDK is a process-wide singleton: peers heard in an earlier test are forgotten.
        WifiDirectManager.getInstance().getDevices().clear();
        StartApp.createStartedService();
        // Waits until the manager reports started, so the events posted later find it running.
        await(WifiDirectManager::isStarted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity main = StartApp.launch();
        // Under Robolectric the launcher's click only records the start intent. The Send activity
        // is built from that intent and taken through its lifecycle by setup.
        main.findViewById(R.id.btn_send).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(SendActivity.class, started).setup().get();
        panel = (ReceiveFragment) activity.getSupportFragmentManager().findFragmentByTag("Receivers");
        FileSelectorFragment picker = (FileSelectorFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelector");
        // The two files go into the shared FileManager. dispatchSelectionChange then publishes
        // them as the picker's selection, and idle runs the UI work that follows.
        FileManager.getInstance().addFile(file("a.jpg", a));
        FileManager.getInstance().addFile(file("b.txt", b));
        picker.dispatchSelectionChange();
        idle();
    }

    private FileInfo file(String name, byte[] content) throws Exception {
        // Writes real bytes under the app's external files dir, so the device can later serve
        // them. The FileInfo records the path, name and byte length.
        File f = new File(context.getExternalFilesDir(null), name);
        Files.write(f.toPath(), content);
        FileInfo info = new FileInfo();
        info.setFilePath(f.getPath());
        info.setFileName(name);
        info.setSize(content.length);
        return info;
    }

    /** Discovery hears the peer's group; its avatar is listed and the bubble hint shown. */
    void peerAppears() throws Exception {
        // The discovered group name carries PEER_ID and the display name the peer list is expected
        // to show.
        AmoebaService.post2(() -> WifiDirectManager.getInstance().onWifiNameDiscovered(
                "DIRECT-pe+secret12+" + PEER_ID + "+Peer phone+0", CommonDevice.DeviceType.WIFI_DIRECT));
        await(() -> peerList().getChildCount() == 1);
        // the one-time bubble hint comes 300 ms after the first peer
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Taps the peer: this device joins its group, opens the link and sends the list. */
    JSONObject tapPeerAndReceiveList() throws Exception {
        // The join is reported only after the SDK marks PEER_ID as connecting, the order in which
        // the Wi-Fi stack would report it.
        peerList().getChildAt(0).performClick();
        connectingCue = cue();
        await(() -> WifiDirectManager.getInstance().getDevices().get(PEER_ID).getState()
                == CommonDevice.DeviceState.DEVICE_STATE_CONNECTING);
        // Both addresses are loopback, so the device's link goes to this peer's server socket.
        AmoebaService.post2(() -> WifiDirectManager.getInstance().onWifiConnected(
                "\"DIRECT-pe\"", "02:00:00:00:00:00", "127.0.0.1", "127.0.0.1"));
        // A 100 ms accept timeout turns the blocking accept into a poll. await can then keep
        // moving the main looper between tries while the device connects from its own thread.
        server.setSoTimeout(100);
        await(() -> {
            try {
                link = server.accept();
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // Reading starts only once the link exists; the first message this helper hands back is
        // the device's list.
        PeerTransferTest.readJsonMessages(link, fromDevice);
        return nextMessage("list");
    }

    void peerSends(JSONObject json) throws Exception {
        // Wraps the JSON as a peer message from PEER_ID addressed to this device's id. toBytes
        // gives the bytes written to the link.
        JsonPeerMessage message = new JsonPeerMessage(PEER_ID);
        message.to = LocalDevice.getDeviceId();
        message.msg = json.toString();
        OutputStream out = link.getOutputStream();
        out.write(message.toBytes());
        out.flush();
    }

    /** file_progress for the whole of one listed file, as the peer's downloader reports it. */
    void peerReportsDone(JSONObject file) throws Exception {
        // Progress equal to length marks one file complete. For example, a listed 2048-byte file
        // reports progress 2048 of 2048.
        peerSends(new JSONObject().put("type", "file_progress").put("resourceId", file.getString("resourceId"))
                .put("progress", file.getLong("filesize")).put("length", file.getLong("filesize")));
    }

    JSONObject nextMessage(String type) throws Exception {
        // Waits up to 20 seconds of real time, idling the looper before each 100 ms poll so the
        // device can move on. Messages of other types are dropped and never seen by later calls.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            JSONObject m = fromDevice.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && type.equals(m.getString("type"))) {
                return m;
            }
        }
        throw new AssertionError("no " + type + " from the device");
    }

    RecyclerView peerList() {
        return activity.findViewById(R.id.layout_peer_list);
    }

    String cue() {
        return ((TextView) activity.findViewById(R.id.tv_cue)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void awaitToast(String text) throws Exception {
        // Only the latest toast is compared at each step, so a toast replaced within one 50 ms
        // step is missed.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    void close() throws Exception {
        // The SDK service and FileManager are process-wide and reused by the next test. Each
        // socket is closed only if it was opened, because a test can fail before opening them.
        AmoebaConnection.getInstance().stopService(context);
        FileManager.getInstance().clearFiles();
        if (link != null) link.close();
        if (server != null) server.close();
    }

    /**
     * Runs the main looper and moves the clock on a little: the SDK's worker runs its periodic
     * pass (the panel's progress) on Robolectric's clock, which stands still unless moved.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the fake clock 50 ms and then sleeps 50 ms of real time for the SDK
        // threads. The condition is checked before the deadline, so a condition met late still
        // passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
