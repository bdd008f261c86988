/*
 * Peer message of type 8 carrying a destination string and a message string, each length-prefixed,
 * after the common header. It is either built for sending or completed from a stream after its
 * header was read into another PeerMessage.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonPeerMessage extends PeerMessage {

    public String to;
    public String msg;

    public JsonPeerMessage(String clientId) {
        super((short) 8);
        to = "";
        msg = "";
        this.clientId = clientId;
    }

    /**
     * Header fields come from pm; only the two body strings are read here.
     */
    public JsonPeerMessage(PeerMessage pm, InputStream in) throws IOException {
        super(pm);
        to = "";
        msg = "";
        readFields2(new DataInputStream(in));
    }

    private void readFields2(DataInputStream in) throws IOException {
        to = readString(in);
        msg = readString(in);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
        readFields2(in);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        super.writeFields(out);

        // Same 4-byte length plus bytes framing readString expects, in the order to then msg.
        out.writeInt(to.getBytes().length);
        out.write(to.getBytes());

        out.writeInt(msg.getBytes().length);
        out.write(msg.getBytes());
    }

    @Override
    public String toString() {
        return "JsonPeerMsg{" + "to: " + to + " msg: " + msg + "}";
    }
}
