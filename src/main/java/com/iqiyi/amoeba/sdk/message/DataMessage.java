/*
 * Peer message of type 1 carrying one Record's name and size after the common header. It can be
 * built empty for sending, parsed from a byte array, or completed from a stream whose header was
 * already read into another PeerMessage.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataMessage extends PeerMessage {

    public Record entry = new Record();

    /**
     * Header fields are copied from pm, so only the name and size body is read from the stream
     * here.
     */
    public DataMessage(PeerMessage pm, InputStream in) throws IOException {
        super(pm);
        readEntry(new DataInputStream(in));
    }

    public DataMessage(String clientId) {
        super((short) 1);
        this.clientId = clientId;
    }

    public DataMessage(byte[] data) {
        super((short) 1);
        parseBytes(data);
    }

    private void readEntry(DataInputStream in) throws IOException {
        entry.name = readString(in);
        entry.size = in.readInt();
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        readEntry(in);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        super.writeFields(out);
        // Name is framed as a 4-byte length plus bytes, the layout readString expects in
        // readEntry.
        byte[] nameBytes = entry.name.getBytes();
        out.writeInt(nameBytes.length);
        out.write(nameBytes);
        out.writeInt(entry.size);
    }

}
