package com.iqiyi.amoeba.sdk.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.iqiyi.amoeba.sdk.device.ShareItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeerMessageCodecTest {

    @Test
    public void jsonMessageCrossesTheStreamAfterItsHeader() throws Exception {
        JsonPeerMessage sent = new JsonPeerMessage("abcd1234");
        sent.to = "wxyz9876";
        sent.msg = "{\"type\":\"list\",\"fromName\":\"Téléphone 手机\"}";
        byte[] bytes = sent.toBytes();
        assertEquals(8, PeerMessage.parseType(bytes));

        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        PeerMessage header = new PeerMessage(in);
        JsonPeerMessage got = new JsonPeerMessage(header, in);
        assertEquals("abcd1234", got.clientId);
        assertEquals("wxyz9876", got.to);
        assertEquals(sent.msg, got.msg);
        assertEquals(0, in.available());
    }

    @Test
    public void helloAndListsRoundTrip() {
        DataMessage hello = new DataMessage("abcd1234");
        hello.entry.name = "Phone";
        hello.entry.size = 5;
        DataMessage helloBack = new DataMessage(hello.toBytes());
        assertFalse(helloBack.isFailed());
        assertEquals("abcd1234", helloBack.clientId);
        assertEquals("Phone", helloBack.entry.name);
        assertEquals(5, helloBack.entry.size);

        GroupListMessage group = new GroupListMessage("abcd1234");
        PeerMessage.Record r = group.new Record();
        r.peerId = "peer0001";
        r.name = "Peer";
        r.path = "192.168.43.2";
        r.size = 3;
        group.entries.add(r);
        GroupListMessage groupBack = new GroupListMessage(group.toBytes());
        assertEquals(1, groupBack.entries.size());
        assertEquals("peer0001", groupBack.entries.get(0).peerId);
        assertEquals("192.168.43.2", groupBack.entries.get(0).path);
        assertEquals(3, groupBack.entries.get(0).size);

        FileListMessage files = new FileListMessage("abcd1234");
        files.files = Arrays.asList(item("r1", "client-a1", 10), item("r2", "client-b2", 1L << 33));
        FileListMessage filesBack = new FileListMessage(files.toBytes());
        assertEquals(2, filesBack.files.size());
        assertEquals("client-b2", filesBack.files.get(1).clientId);
        assertEquals(1L << 33, filesBack.files.get(1).length);
        assertEquals("r1", filesBack.files.get(0).resourceId);
    }

    @Test
    public void badInputIsReportedNotThrown() {
        // A header needs an 8-byte client id.
        JsonPeerMessage noId = new JsonPeerMessage("short");
        assertNull(noId.toBytes());
        assertTrue(noId.isFailed());

        byte[] bytes = new GroupListMessage("abcd1234").toBytes();
        assertTrue(new GroupListMessage(Arrays.copyOf(bytes, bytes.length - 2)).isFailed());

        // A record count beyond 20000 is refused before anything is allocated.
        bytes[bytes.length - 1] = 0x7f;
        bytes[bytes.length - 4] = 0x7f;
        assertTrue(new GroupListMessage(bytes).isFailed());
    }

    private static ShareItem item(String id, String clientId, long length) {
        ShareItem item = new ShareItem("name-" + id, "/sdcard/" + id, length, "");
        item.resourceId = id;
        item.clientId = clientId;
        item.listId = "L";
        return item;
    }
}
