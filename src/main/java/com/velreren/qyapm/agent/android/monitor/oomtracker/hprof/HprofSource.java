/*
 * Maps a heap dump file with perflib's memory-mapped buffer. The parser reads that buffer, and
 * Snapshot.close releases it. The constructor throws IOException when the file cannot be mapped.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.hprof;

import com.squareup.haha.perflib.io.HprofBuffer;
import com.squareup.haha.perflib.io.MemoryMappedFileBuffer;

import java.io.File;
import java.io.IOException;

/** An HPROF file mapped into memory for reading. */
public class HprofSource {
    private final MemoryMappedFileBuffer buffer;

    public HprofSource(File file) throws IOException {
        buffer = new MemoryMappedFileBuffer(file);
    }

    public HprofBuffer getBuffer() {
        return buffer;
    }

    /** Unmaps the file; where the JVM forbids that (Java 9+), the mapping goes with the buffer. */
    public void close() {
        try {
            // The IllegalAccessError is swallowed so that close does not fail on it.
            buffer.dispose();
        } catch (IllegalAccessError e) {
            // sun.nio.ch is not exported to HAHA on this JVM
        }
    }
}
