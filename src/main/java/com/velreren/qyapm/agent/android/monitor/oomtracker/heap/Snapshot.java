/*
 * Creates snapshot objects for every class and instance in every perflib heap, indexed by id, and
 * a GcRoot for each root whose referent is among them. Constructing a snapshot makes it the
 * current one. indexObjects then runs the ordering, distance and dominator passes over the
 * reachable objects. Perflib instances reach the graph only through wrap and the id map, and close
 * releases the source and clears current.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.ArrayInstance;
import com.squareup.haha.perflib.ClassInstance;
import com.squareup.haha.perflib.Heap;
import com.squareup.haha.perflib.Instance;
import com.squareup.haha.perflib.RootObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.hprof.HprofSource;
import com.velreren.qyapm.agent.android.monitor.oomtracker.retained.DistanceVisitor;
import com.velreren.qyapm.agent.android.monitor.oomtracker.retained.DominatorTree;
import com.velreren.qyapm.agent.android.monitor.oomtracker.retained.TopologicalOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The objects and GC roots of one heap dump. The snapshot being analysed is {@link #current()}
 * until it is closed.
 */
public class Snapshot {
    /** The one dominator of every object a GC root holds. */
    public static final HeapObject rootNode = new HeapObject(null, null) {
        @Override
        public String getClassName() {
            return "root";
        }

        @Override
        public int getShallowSize() {
            return 0;
        }

        @Override
        public List<Object[]> fields() {
            return Collections.emptyList();
        }

        @Override
        public void accept(ObjectVisitor visitor) {
        }
    };

    /**
     * One static slot: a newer snapshot replaces the current one, and close clears the slot even
     * if another snapshot has become current since.
     */
    private static Snapshot current;

    /** Retained size of all reachable objects; set by DominatorTree.sumRootSizes. */
    public long totalSize;

    private final HprofSource source;
    private final com.squareup.haha.perflib.Snapshot raw;
    /**
     * Keyed by perflib id; a later object with the same id replaces the earlier one.
     */
    private final Map<Long, HeapObject> objects = new HashMap<>();
    private final List<GcRoot> gcRoots = new ArrayList<>();
    private final List<HeapObject> rootDominated = new ArrayList<>();
    /**
     * Empty until indexObjects fills it.
     */
    private List<HeapObject> reachable = Collections.emptyList();

    Snapshot(HprofSource source, com.squareup.haha.perflib.Snapshot raw) {
        this.source = source;
        this.raw = raw;
        for (Heap heap : raw.getHeaps()) {
            for (com.squareup.haha.perflib.ClassObj c : heap.getClasses()) {
                // Classes go in before the instances of the same heap, so an instance carrying a
                // class's id would replace that class.
                objects.put(c.getId(), new ClassObj(this, c));
            }
            for (Instance i : heap.getInstances()) {
                // Array instances become ArrayObj; every other instance is cast to ClassInstance.
                objects.put(i.getId(), i instanceof ArrayInstance
                    ? new ArrayObj(this, (ArrayInstance) i) : new InstanceObj(this, (ClassInstance) i));
            }
        }
        for (RootObj root : raw.getGCRoots()) {
            // Referents are looked up only after all heaps are indexed, so a root may point into
            // any heap.
            HeapObject referent = wrap(root.getReferredInstance());
            // Roots whose referent is null or not indexed are dropped, so every GcRoot has a
            // referent.
            if (referent != null) {
                gcRoots.add(new GcRoot(this, root, referent));
            }
        }
        // Set last, once every object exists.
        current = this;
    }

    public static Snapshot current() {
        return current;
    }

    /** Orders the reachable objects, finds their shortest paths, dominators and retained sizes. */
    public void indexObjects() {
        // The passes run in a fixed order: the reachable list is built first and handed to the
        // tree, distances come before dominators, and retained sizes come before their root total.
        reachable = TopologicalOrder.order(gcRoots);
        new DistanceVisitor().visitAll(gcRoots);
        DominatorTree tree = new DominatorTree(this, reachable);
        tree.computeRetainedSizes();
        tree.sumRootSizes();
    }

    public List<GcRoot> getGcRoots() {
        return gcRoots;
    }

    public Collection<HeapObject> getAllObjects() {
        // A live view of the map's values, including unreachable objects.
        return objects.values();
    }

    public List<HeapObject> getReachableObjects() {
        return reachable;
    }

    public void addRootDominated(HeapObject node) {
        rootDominated.add(node);
    }

    public HeapObject findObject(long id) {
        // Returns null for an unknown id.
        return objects.get(id);
    }

    public ClassObj findClassById(long id) {
        HeapObject node = objects.get(id);
        // Returns null when the id is unknown or belongs to an object that is not a class.
        return node instanceof ClassObj ? (ClassObj) node : null;
    }

    public ClassObj findClassByName(String name) {
        com.squareup.haha.perflib.ClassObj c = raw.findClass(name);
        // Resolves the name through perflib, then maps the perflib id back to this snapshot's
        // class object; null if either step finds nothing.
        return c == null ? null : findClassById(c.getId());
    }

    HeapObject wrap(Instance instance) {
        // Returns null for a null instance or for one not indexed in the map.
        return instance == null ? null : objects.get(instance.getId());
    }

    Object wrapValue(Object value) {
        // Primitives, boxed values and null pass through unchanged.
        return value instanceof Instance ? wrap((Instance) value) : value;
    }

    List<HeapObject> wrapAll(Collection<? extends Instance> instances) {
        if (instances == null) {
            // A null collection gives null back, not an empty list.
            return null;
        }
        List<HeapObject> list = new ArrayList<>(instances.size());
        for (Instance instance : instances) {
            HeapObject node = wrap(instance);
            if (node != null) {
                list.add(node);
            }
        }
        return list;
    }

    public void close() {
        source.close();
        // rootNode is static and shared between snapshots, and addDominated only appends, so its
        // list must be emptied here or the next snapshot would start with this one's objects under
        // it.
        rootNode.getDominated().clear();
        current = null;
    }
}
