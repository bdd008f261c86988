package com.iqiyi.amoeba.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.shareeasy.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PeerTransferTest.QuietP2pManager.class)
public class SendActivityTest {
    private final SendPeer peer = new SendPeer();

    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    @Test
    public void twoTickedFilesReachTheTappedPeer() throws Exception {
        byte[] a = new byte[150 * 1024];
        new Random(1).nextBytes(a);
        byte[] b = "hello peer".getBytes();
        peer.openSendWithTwoFiles(a, b);
        assertEquals("Selected(2)", ((TextView) peer.activity.findViewById(R.id.tv_page_title)).getText().toString());
        assertTrue(peer.shown(R.id.id_fragment_container_receivers));
        // finding: the spinner and the ask-the-peer cue
        assertTrue(peer.shown(R.id.finding_container));
        assertEquals(peer.activity.getString(R.string.cue_ask_peer_to_open), peer.cue());

        peer.peerAppears();
        assertEquals("Peer phone", ((TextView) peer.peerList().getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertFalse(peer.shown(R.id.finding_container));
        assertEquals(peer.activity.getString(R.string.cue_click_to_send), peer.cue());

        JSONObject list = peer.tapPeerAndReceiveList();
        JSONArray files = list.getJSONArray("files");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            assertArrayEquals(f.getString("filename").equals("a.jpg") ? a : b, download(f.getString("uri")));
        }
        JSONObject first = files.getJSONObject(0);
        peer.peerSends(new JSONObject().put("type", "file_progress").put("resourceId", first.getString("resourceId"))
                .put("progress", first.getLong("filesize")).put("length", first.getLong("filesize")));
        SendPeer.await(() -> peer.shown(R.id.tv_speed));
        for (int i = 1; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            peer.peerSends(new JSONObject().put("type", "file_progress").put("resourceId", f.getString("resourceId"))
                    .put("progress", f.getLong("filesize")).put("length", f.getLong("filesize")));
        }
        peer.awaitToast(peer.activity.getString(R.string.send_success_toast));
    }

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
