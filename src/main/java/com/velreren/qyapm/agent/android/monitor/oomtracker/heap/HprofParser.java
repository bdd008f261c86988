/*
 * Hands the source's mapped buffer to perflib's parser and wraps the result in a new Snapshot,
 * which becomes Snapshot.current(). The source stays open until Snapshot.close.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.velreren.qyapm.agent.android.monitor.oomtracker.hprof.HprofSource;

/** Reads the records of an HPROF file (through HAHA's parser) into a {@link Snapshot}. */
public class HprofParser {
    private final HprofSource source;

    public HprofParser(HprofSource source) {
        this.source = source;
    }

    public Snapshot parse() {
        return new Snapshot(source, new com.squareup.haha.perflib.HprofParser(source.getBuffer()).parse());
    }
}
