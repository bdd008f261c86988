/*
 * Pairs a perflib root record with the snapshot object it holds. That object is exposed as a
 * single unnamed field, so traversals step from the root to its referent like any other reference.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.RootObj;

import java.util.Collections;
import java.util.List;

/** A GC root (a stack local, a JNI reference, a system class...) and the object it holds. */
public class GcRoot extends HeapObject {
    private final HeapObject referent;

    GcRoot(Snapshot snapshot, RootObj raw, HeapObject referent) {
        super(snapshot, raw);
        this.referent = referent;
    }

    public HeapObject getReferent() {
        return referent;
    }

    @Override
    public String getClassName() {
        return "GC root " + ((RootObj) raw).getRootType().name();
    }

    @Override
    public int getShallowSize() {
        // Roots take no heap space, so they add nothing to retained sizes.
        return 0;
    }

    @Override
    public List<Object[]> fields() {
        // The empty name keeps PathResult from printing a field name after the root.
        return Collections.singletonList(new Object[]{"", referent});
    }

    @Override
    public void accept(ObjectVisitor visitor) {
        visitor.visitGcRoot(this);
        visitReferences(visitor);
    }
}
