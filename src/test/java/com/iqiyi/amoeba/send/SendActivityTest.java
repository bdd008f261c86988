/*
 * Drives the send screen under Robolectric against a SendPeer that plays the receiving phone, and
 * checks what the user sees and what the peer is sent. Each test opens the screen with two files,
 * makes the peer appear, then taps it or lets time pass, and steers the peer's side through
 * SendPeer calls. The UI is then checked through view visibility, cue text and toasts, and the
 * wire is checked through the list and list_fail messages the peer receives. Cases covered are a
 * full send, a cancel from either side, a rejection, the back key, a timeout, an empty scan, and a
 * bubble toast asked for off the main thread.
 */
package com.iqiyi.amoeba.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.iqiyi.amoeba.sdk.callback.StatusListener;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.sdk.service.AmoebaService;
import com.iqiyi.amoeba.util.TextFormatUtil;
import com.iqiyi.amoeba.util.ToastUtils;
import com.iqiyi.shareeasy.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Random;

/**
 * Every test here runs with PeerTransferTest.QuietP2pManager installed as a shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerTransferTest.QuietP2pManager.class)
public class SendActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own peer, and tearDown
     * closes it after the test whether it passed or failed.
     */
    private final SendPeer peer = new SendPeer();

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void twoTickedFilesReachTheTappedPeer() throws Exception {
        // 150 * 1024 = 153600 bytes, filled from a fixed seed so every run sends the same content
        // and a byte-for-byte compare is repeatable.
        byte[] a = new byte[150 * 1024];
        new Random(1).nextBytes(a);
        byte[] b = "hello peer".getBytes();
        peer.openSendWithTwoFiles(a, b);
        // The title counts the files that are ticked, so two files give "Selected(2)".
        assertEquals("Selected(2)", ((TextView) peer.activity.findViewById(R.id.tv_page_title)).getText().toString());
        assertTrue(peer.shown(R.id.id_fragment_container_receivers));
        // finding: the spinner and the ask-the-peer cue
        assertTrue(peer.shown(R.id.finding_container));
        assertEquals(peer.activity.getString(R.string.cue_ask_peer_to_open), peer.cue());

        peer.peerAppears();
        assertEquals("Peer phone", ((TextView) peer.peerList().getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertFalse(peer.shown(R.id.finding_container));
        assertEquals(peer.activity.getString(R.string.cue_click_to_send), peer.cue());
        assertEquals(peer.activity.getString(R.string.bubble_cue_click_to_send),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());

        // The tap's list message carries one entry per file, each with a filename and a uri the
        // peer can fetch.
        JSONArray files = peer.tapPeerAndReceiveList().getJSONArray("files");
        assertEquals(peer.activity.getString(R.string.cue_waiting_connecting), peer.connectingCue);
        assertEquals(peer.activity.getString(R.string.cue_waiting_for_confirm), peer.cue());
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            // The list order isn't assumed: the entry named a.jpg must download as a and the other
            // as b.
            assertArrayEquals(f.getString("filename").equals("a.jpg") ? a : b, download(f.getString("uri")));
        }
        // The peer reports each file done: the panel shows speed and progress, then success.
        peer.peerReportsDone(files.getJSONObject(0));
        // Polls until the speed line shows, which only happens after the first file is reported
        // done.
        SendPeer.await(() -> peer.shown(R.id.tv_speed));
        // With one file still to go the cue ends in " left"; the cue itself is the failure
        // message.
        assertTrue(peer.cue(), peer.cue().endsWith(" left"));
        peer.peerReportsDone(files.getJSONObject(1));
        peer.awaitToast(peer.activity.getString(R.string.send_success_toast));
        assertFalse(peer.shown(R.id.tv_speed));
    }

    @Test
    public void bubbleAskedForOffTheMainThreadReturnsAndShowsAPlainToast() throws Exception {
        // no bubble left from another test: this thread builds the Toast, and has no Looper for it
        ToastUtils.cancel();
        // The worker thread has no Looper of its own.
        Thread thread = new Thread(() -> ToastUtils.showBubbleToast(RuntimeEnvironment.getApplication(), "Tap to send", 0, 0));
        thread.setDaemon(true);
        thread.start();
        // The join is bounded at 2000 ms, so a call that blocks leaves the thread alive and fails
        // the next assert; being a daemon, such a thread can't keep the JVM running.
        thread.join(2000);
        assertFalse(thread.isAlive());
        // Runs the main looper's pending work so that the posted toast is recorded.
        SendPeer.idle();
        assertEquals("Tap to send", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSecondTapCancelsMidWay() throws Exception {
        peer.openSendWithTwoFiles(new byte[2048], new byte[10]);
        peer.peerAppears();
        JSONObject list = peer.tapPeerAndReceiveList();
        peer.peerReportsDone(list.getJSONArray("files").getJSONObject(0));
        SendPeer.await(() -> peer.shown(R.id.tv_speed));
        // Counted now so that the end can prove the cancelled list produced no further toast.
        int toasts = ShadowToast.shownToastCount();

        // A second tap on the same peer row while a file is still moving.
        peer.peerList().getChildAt(0).performClick();
        JSONObject fail = peer.nextMessage("list_fail");
        assertEquals(list.getString("listId"), fail.getString("listId"));
        assertEquals("RESOURCE_RESULT_USER_CANCEL", fail.getString("reason"));
        SendPeer.idle();
        // The panel drops the cancelled list's result and is back at the peer list.
        assertFalse(peer.shown(R.id.tv_speed));
        assertEquals(peer.activity.getString(R.string.cue_click_to_send), peer.cue());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void thePeersAnswerIsShown() throws Exception {
        peer.openSendWithTwoFiles(new byte[2048], new byte[10]);
        peer.peerAppears();
        String listId = peer.tapPeerAndReceiveList().getString("listId");
        peer.peerSends(new JSONObject().put("type", "list_fail").put("listId", listId)
                .put("reason", "RESOURCE_RESULT_USER_REJECT"));
        peer.awaitToast("The receiver declined the files");
        assertEquals(peer.activity.getString(R.string.cue_click_to_send), peer.cue());
    }

    @Test
    public void theBackKeyAsksThenCancelsAndCloses() throws Exception {
        peer.openSendWithTwoFiles(new byte[10], new byte[10]);
        peer.peerAppears();
        String listId = peer.tapPeerAndReceiveList().getString("listId");
        // The back key brings up a stop dialog instead of finishing at once.
        peer.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(peer.activity.getString(R.string.transmit_stop_alert), shadowOf(ask).getTitle().toString());
        assertFalse(peer.activity.isFinishing());
        // The negative button is the choice that cancels: the peer gets list_fail with the list's
        // id, and the activity finishes.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject fail = peer.nextMessage("list_fail");
        assertEquals(listId, fail.getString("listId"));
        assertEquals("RESOURCE_RESULT_USER_CANCEL", fail.getString("reason"));
        assertTrue(peer.activity.isFinishing());
    }

    @Test
    public void aPeerThatNeverAnswersTimesOut() throws Exception {
        peer.openSendWithTwoFiles(new byte[10], new byte[10]);
        peer.peerAppears();
        String listId = peer.tapPeerAndReceiveList().getString("listId");
        // Advances the main looper's clock by 40 s and runs every task that falls due, including
        // the wait timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // The cancel's own result may follow the timeout's toast at once.
        assertTrue(ShadowToast.showedToast(peer.activity.getString(R.string.toast_waiting_timeout)));
        JSONObject fail = peer.nextMessage("list_fail");
        assertEquals(listId, fail.getString("listId"));
        assertEquals("RESOURCE_RESULT_USER_CANCEL", fail.getString("reason"));
    }

    @Test
    public void thePeerCancellingMidWayIsShown() throws Exception {
        peer.openSendWithTwoFiles(new byte[2048], new byte[10]);
        peer.peerAppears();
        JSONObject list = peer.tapPeerAndReceiveList();
        peer.peerReportsDone(list.getJSONArray("files").getJSONObject(0));
        SendPeer.await(() -> peer.shown(R.id.tv_speed));
        peer.peerSends(new JSONObject().put("type", "list_fail").put("listId", list.getString("listId"))
                .put("reason", "RESOURCE_RESULT_USER_CANCEL"));
        // One file had finished before the cancel.
        peer.awaitToast(peer.activity.getString(R.string.send_cancelled_by_peer_toast,
                TextFormatUtil.getFileCountText(peer.activity, 1)));
    }

    @Test
    public void anEmptyScanOffersRescan() throws Exception {
        peer.openSendWithTwoFiles(new byte[10], new byte[10]);
        // The scan's time runs out with no peer heard.
        AmoebaService.post2(() -> {
            try {
                Field f = WifiDirectManager.class.getDeclaredField("discoveryCallback");
                f.setAccessible(true);
                ((StatusListener) f.get(WifiDirectManager.getInstance())).onError(1);
            } catch (ReflectiveOperationException e) {
                // A Runnable can't throw checked exceptions, so reflection failures are rethrown
                // unchecked.
                throw new AssertionError(e);
            }
        });
        SendPeer.await(() -> peer.shown(R.id.rescan_container));
        assertFalse(peer.shown(R.id.finding_container));
        assertFalse(peer.shown(R.id.cue_container));

        peer.activity.findViewById(R.id.btn_rescan).performClick();
        SendPeer.idle();
        assertTrue(peer.shown(R.id.finding_container));
        assertFalse(peer.shown(R.id.rescan_container));
        // After a rescan the finding icon has an animation attached again.
        assertNotEquals(null, peer.activity.findViewById(R.id.iv_finding).getAnimation());
    }

    /**
     * Fetches a file list uri and returns its whole body, reading in 8192-byte chunks until read
     * returns -1; try-with-resources closes the stream.
     */
    private static byte[] download(String uri) throws Exception {
        try (InputStream in = new URL(uri).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
