package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.Instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An object of a parsed heap dump: its references, its place in the dominator tree (dominator,
 * dominated objects, retained size) and on the shortest path from a GC root (distance, parent).
 */
public abstract class HeapObject {
    final Snapshot snapshot;
    final Instance raw;
    private int distance = Integer.MAX_VALUE;
    private HeapObject parent;
    private HeapObject dominator;
    private final List<HeapObject> dominated = new ArrayList<>();
    private List<HeapObject> hardReferrers;
    private int order;
    private long retainedSize;
    /** The object a group of this object's members merges into: its dominator. */
    public HeapObject groupParent;

    HeapObject(Snapshot snapshot, Instance raw) {
        this.snapshot = snapshot;
        this.raw = raw;
    }

    public long getId() {
        return raw == null ? 0 : raw.getId();
    }

    public long getClassId() {
        com.squareup.haha.perflib.ClassObj c = raw.getClassObj();
        return c == null ? 0 : c.getId();
    }

    public abstract String getClassName();

    public int getShallowSize() {
        return raw.getSize();
    }

    public abstract void accept(ObjectVisitor visitor);

    /** The objects this one references, in field or element order. */
    abstract List<Object> values();

    void visitReferences(ObjectVisitor visitor) {
        for (Object value : values()) {
            if (value instanceof HeapObject) {
                visitor.visitReference(this, (HeapObject) value);
            }
        }
    }

    /** Objects holding this one through a soft (java.lang.ref.Reference.referent) reference. */
    public Collection<HeapObject> getReferrers() {
        return raw == null ? null : snapshot.wrapAll(raw.getSoftReferences());
    }

    /** Objects holding this one through an ordinary reference. */
    public List<HeapObject> getHardReferrers() {
        if (hardReferrers == null) {
            hardReferrers = raw == null ? new ArrayList<HeapObject>() : snapshot.wrapAll(raw.getHardReferences());
        }
        return hardReferrers;
    }

    /** A Reference object: the objects it refers to may be reached again by a shorter path. */
    public boolean mayRevisit() {
        return raw != null && raw.getIsSoftReference();
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setParent(HeapObject parent) {
        this.parent = parent;
    }

    /** The previous object on the shortest path from a GC root. */
    public HeapObject getChainParent() {
        return parent;
    }

    public HeapObject getDominator() {
        return dominator;
    }

    public void setDominator(HeapObject dominator) {
        this.dominator = dominator;
    }

    public HeapObject getOwner() {
        return dominator;
    }

    public List<HeapObject> getDominated() {
        return dominated;
    }

    public void addDominated(HeapObject node) {
        dominated.add(node);
        node.groupParent = this;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getRetainedSize() {
        return retainedSize;
    }

    public void resetRetainedSize() {
        retainedSize = getShallowSize();
    }

    public void addRetainedSize(long size) {
        retainedSize += size;
    }
}
