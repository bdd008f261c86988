/*
 * Wraps an input stream and counts the bytes read on top of a starting offset. It reports progress
 * to the listener once more than 128 KiB has gathered since the last report, or when the count
 * equals the total. It reports completion after the underlying stream closes. Only bytes actually
 * returned are counted; end of stream adds nothing.
 */
package com.iqiyi.amoeba.sdk.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {

    private long bytesRead = 0;
    private long totalBytes = 0;
    private String tag;

    private int pendingBytes = 0;

    private ProgressListener listener;

    public ProgressInputStream(InputStream in, String tag, long progress, long total, ProgressListener listener) {
        super(in);
        this.tag = tag;
        this.listener = listener;

        // Starting from progress keeps reported counts absolute when a transfer resumes part way.
        this.bytesRead = progress;
        this.totalBytes = total;
    }

    private void onBytesRead(int bytes) {
        bytesRead += bytes;
        pendingBytes += bytes;

        // Example: starting at 0 with 65536-byte reads, two reads give exactly 131072, which is
        // not greater than 128 × 1024, so the report comes after the third read at 196608.
        // Equality with totalBytes triggers a report only when the count lands exactly on the
        // total.
        if (pendingBytes > 128 * 1024 || totalBytes == bytesRead) {
            listener.onProgress(tag, bytesRead, totalBytes);
            pendingBytes = 0;
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Called only after super.close() returns; if that close throws, onComplete is not
        // reached.
        listener.onComplete(tag, bytesRead, totalBytes);
    }

    @Override
    public int read() throws IOException {
        final int b = super.read();
        // -1 marks end of stream and is not counted.
        if (b >= 0) {
            onBytesRead(1);
        }
        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        // FilterInputStream delegates to read(byte[], int, int), which counts the bytes
        return super.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        final int b = super.read(buffer, byteOffset, byteCount);
        // Reads of 0 and -1 leave the counters unchanged.
        if (b > 0) {
            onBytesRead(b);
        }
        return b;
    }

    public interface ProgressListener{
        void onProgress(String tag, long bytes, long totalBytes);
        void onComplete(String tag, long bytes, long totalBytes);
    }
}
