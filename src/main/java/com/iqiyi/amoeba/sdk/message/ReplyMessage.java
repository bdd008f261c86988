/*
 * Peer message of type 4 with no body: its read and write overrides only delegate to PeerMessage,
 * so its serialized form is just the type, flags and client id header.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReplyMessage extends PeerMessage {

    public ReplyMessage(String clientId) {
        super((short) 4);
        this.clientId = clientId;
    }

    public ReplyMessage(byte[] data) {
        super((short) 4);
        parseBytes(data);
    }

    @Override
    protected void readFields(DataInputStream in) throws IOException {
        super.readFields(in);
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        super.writeFields(out);
    }
}
