/*
 * Peer message of type 2 carrying a group id and then a list of Records, each with an 8-byte peer
 * id, a name, a path and a size. readFields and writeFields keep the same field order, and the
 * entry count is checked by checkLength before any entry is read.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class GroupListMessage extends PeerMessage {
    public class GroupHeader {
        public String groupId;

        public GroupHeader() {
            groupId = "";
        }
    }

    public GroupHeader header = new GroupHeader();
    public ArrayList<Record> entries = new ArrayList<>();

    public GroupListMessage(String clientId) {
        super((short) 2);
        this.clientId = clientId;
    }

    public GroupListMessage(byte[] data) {
        super((short) 2);
        parseBytes(data);
    }


    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);

        header.groupId = readString(in);
        int count = in.readInt();
        checkLength(count);
        for(int i = 0; i < count; i++) {
            Record e = new Record();
            // The peer id has no length prefix; exactly 8 raw bytes are taken, matching the
            // unframed write of peerId in writeFields.
            byte[] buf = new byte[8];
            readFully(in, buf, 8);
            e.peerId = new String(buf);
            e.name = readString(in);
            e.path = readString(in);
            e.size = in.readInt();
            entries.add(e);
        }
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        super.writeFields(out);
        // Group id uses the 4-byte length plus bytes layout that readString reads back.
        byte[] groupIdBytes = header.groupId.getBytes();
        out.writeInt(groupIdBytes.length);
        out.write(groupIdBytes);
        out.writeInt(entries.size());
        Iterator<Record> it = entries.iterator();
        while(it.hasNext()) {
            Record e = it.next();
            // Written without a length, so the reader stays aligned only when peerId encodes to
            // exactly 8 bytes.
            out.write(e.peerId.getBytes());
            byte[] nameBytes = e.name.getBytes();
            out.writeInt(nameBytes.length);
            out.write(nameBytes);
            byte[] pathBytes = e.path.getBytes();
            out.writeInt(pathBytes.length);
            out.write(pathBytes);
            out.writeInt(e.size);
        }
    }

}
