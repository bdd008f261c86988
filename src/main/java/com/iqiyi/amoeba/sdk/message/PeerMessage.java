/*
 * Base binary peer message: a 2-byte type, 2-byte flags and 8-byte client id, followed by any body
 * a subclass adds by overriding readFields and writeFields and calling super first. parseBytes and
 * toBytes wrap these in byte-array streams and turn an IOException into the failed flag rather
 * than throwing, so callers check isFailed afterwards.
 */
package com.iqiyi.amoeba.sdk.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PeerMessage {

    protected short type = 0;
    protected short flags = 0;
    public String clientId = "";
    private boolean failed = false;

    public class Record {
        public String peerId = "";
        public String name = "";
        public String path = "";
        public int size = 0;
        public String deviceName = "";
        public String ssid = "";
    }

    PeerMessage(short type) {
        this.type = type;
    }

    /**
     * Copies header state; subclasses then read only their body from the stream the header came
     * from.
     */
    public PeerMessage(PeerMessage pm) {
        this.type = pm.type;
        this.flags = pm.flags;
        this.clientId = pm.clientId;
        this.failed = pm.failed;
    }

    public PeerMessage(InputStream in) throws IOException {
        readFields(new DataInputStream(in));
    }

    public static short parseType(byte[] data) {
        return (short)(data[1] + 255 * data[0]);
    }

    public short getType() {
        return type;
    }


    /**
     * Accepts counts 0 to 20000 inclusive; anything else, such as a negative int from corrupt
     * input, aborts parsing.
     */
    void checkLength(int len) throws IOException {
        if(len < 0 || len > 20000) {
            throw new IOException("length too long");
        }
    }

    void readFields(DataInputStream in) throws IOException {
        type = in.readShort();
        // Any type of 257 or more stops parsing before flags and client id are read.
        if(type > 0x100) {
            throw new IOException("parse PeerMessage type fail!");
        }
        flags = in.readShort();

        byte[] buf = new byte[8];
        readFully(in, buf, 8);
        clientId = new String(buf);
    }

    // reads exactly len bytes into data
    void readFully(DataInputStream in, byte[] data, int len) throws IOException {
        int n = 0;
        while(len > 0) {
            // read may return fewer bytes than asked, so the offset advances until len bytes
            // arrive; end of stream first is an error.
            int read = in.read(data, n, len);
            if(read < 0) {
                throw new IOException("unexpected end of stream");
            }
            len = len - read;
            n = n + read;
        }
    }

    void writeFields(DataOutputStream out) throws IOException {
        out.writeShort(type);
        out.writeShort(flags);
        if(clientId.length() != 8) {
            throw new IOException("clientId not init!");
        }
        out.write(clientId.getBytes());
    }

    void writeString(String str, DataOutputStream out) throws IOException {
        if(str != null) {
            byte[] bytes = str.getBytes();
            out.writeInt(bytes.length);
            out.write(bytes);
        }else {
            // A null string is written as length 0 and reads back as an empty string, not null.
            out.writeInt(0);
        }
    }

    String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        if(len < 0) {
            throw new IOException("invalid string length");
        }
        // grow with the bytes actually received rather than the announced length
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while(remaining > 0) {
            int n = Math.min(remaining, buf.length);
            readFully(in, buf, n);
            bytes.write(buf, 0, n);
            remaining -= n;
        }
        return new String(bytes.toByteArray());
    }

    void parseBytes(byte[] data) {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(byteIn);
        try {
            readFields(in);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    public byte[] toBytes() {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteOut);
        try {
            writeFields(out);
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            return null;
        }
        return byteOut.toByteArray();
    }
    public boolean isFailed() {
        return failed;
    }

}
