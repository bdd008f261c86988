/*
 * Common base for snapshot objects. Subclasses supply the class name, the field list and the
 * visitor dispatch, while this class holds graph data that is filled in later through setters. All
 * of it starts empty: distance Integer.MAX_VALUE, no parent or dominator, no dominated objects,
 * retained size 0. visitReferences walks fields(), and on the first walk only it registers this
 * object with each referenced object as a hard or soft referrer.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.Instance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An object of a parsed heap dump: its references, its place in the dominator tree (dominator,
 * dominated objects, retained size) and on the shortest path from a GC root (distance, parent).
 */
public abstract class HeapObject {
    final Snapshot snapshot;
    final Instance raw;
    /**
     * Starts at Integer.MAX_VALUE, the value an object keeps until setDistance is called.
     */
    private int distance = Integer.MAX_VALUE;
    private HeapObject parent;
    private HeapObject dominator;
    private final List<HeapObject> dominated = new ArrayList<>();
    /**
     * Both referrer lists are created on first add with capacity 1 and stay null until then.
     */
    private List<HeapObject> hardReferrers;
    private List<HeapObject> softReferrers;
    /**
     * Set after the first visitReferences, so later visits do not record the same referrers again.
     */
    private boolean referencesAdded;
    private int order;
    private long retainedSize;
    /** The object a group of this object's members merges into: its dominator. */
    public HeapObject groupParent;

    HeapObject(Snapshot snapshot, Instance raw) {
        this.snapshot = snapshot;
        this.raw = raw;
    }

    public long getId() {
        // The shared root node has no raw instance and reports id 0.
        return raw == null ? 0 : raw.getId();
    }

    public long getClassId() {
        com.squareup.haha.perflib.ClassObj c = raw.getClassObj();
        // Objects whose class perflib did not resolve report class id 0.
        return c == null ? 0 : c.getId();
    }

    public abstract String getClassName();

    public int getShallowSize() {
        return raw.getSize();
    }

    public abstract void accept(ObjectVisitor visitor);

    /**
     * Field (or "[index]") name and value pairs, in field or element order; references are
     * HeapObjects, primitives boxed.
     */
    public abstract List<Object[]> fields();

    /** Visits the references; the first visit also records this object as their referrer. */
    void visitReferences(ObjectVisitor visitor) {
        for (Object[] field : fields()) {
            if (field[1] instanceof HeapObject) {
                HeapObject value = (HeapObject) field[1];
                // GC roots are never recorded as referrers, so referrer lists hold only heap
                // objects. The flag limits recording to the first visit even when an object is
                // visited repeatedly.
                if (!referencesAdded && !(this instanceof GcRoot)) {
                    // A reference is soft only when this object is a soft reference and the field
                    // is its referent. Every other field, including the Reference object's other
                    // fields, counts as hard.
                    value.addReferrer(this, mayRevisit() && "referent".equals(field[0]));
                }
                // visitReference is called on every visit, whether or not the referrer was
                // recorded.
                visitor.visitReference(this, value);
            }
        }
        // Set even when no reference was found, which makes later calls skip recording.
        referencesAdded = true;
    }

    private void addReferrer(HeapObject referrer, boolean soft) {
        if (soft) {
            if (softReferrers == null) {
                softReferrers = new ArrayList<>(1);
            }
            softReferrers.add(referrer);
        } else {
            if (hardReferrers == null) {
                hardReferrers = new ArrayList<>(1);
            }
            hardReferrers.add(referrer);
        }
    }

    /** Objects holding this one through a soft (java.lang.ref.Reference.referent) reference. */
    public Collection<HeapObject> getReferrers() {
        // Returns null, not an empty collection, when no soft referrer was added, unlike
        // getHardReferrers.
        return softReferrers;
    }

    /** Objects holding this one through an ordinary reference, known once the graph was walked. */
    public List<HeapObject> getHardReferrers() {
        return hardReferrers == null ? Collections.<HeapObject>emptyList() : hardReferrers;
    }

    /** A Reference object: the objects it refers to may be reached again by a shorter path. */
    public boolean mayRevisit() {
        // False for the shared root node, which has no raw instance.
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
        // Returns the same value as getDominator.
        return dominator;
    }

    public List<HeapObject> getDominated() {
        return dominated;
    }

    public void addDominated(HeapObject node) {
        // Also points the child's groupParent at this object; a child added twice appears twice in
        // the list.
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
        // Starts the sum from the object's own shallow size; dominated sizes are then added with
        // addRetainedSize. For example, shallow 16 plus children retaining 40 and 24 gives 80.
        retainedSize = getShallowSize();
    }

    public void addRetainedSize(long size) {
        retainedSize += size;
    }
}
