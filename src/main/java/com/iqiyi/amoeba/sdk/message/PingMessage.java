/*
 * Peer message of type 3 with no body: its read and write overrides only delegate to PeerMessage,
 * so its serialized form is just the type, flags and client id header.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PingMessage extends PeerMessage {
    public PingMessage(String clientId) {
        super((short) 3);
        this.clientId = clientId;
    }

    public PingMessage(byte[] data) {
        super((short) 3);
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
