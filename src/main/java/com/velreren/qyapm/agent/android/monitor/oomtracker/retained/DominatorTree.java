/*
 * Computes immediate dominators by repeated passes, then retained sizes by adding each reachable
 * object's shallow size to every dominator above it, then totalSize from objects the synthetic
 * root dominates directly. The intersection step compares getOrder values, such as
 * TopologicalOrder assigns, so orders must be set first; sumRootSizes must follow
 * computeRetainedSizes.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import android.os.Build;

import com.velreren.qyapm.agent.android.monitor.oomtracker.analysis.FieldReader;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ArrayObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ClassObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.GcRoot;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.Snapshot;

import java.util.List;

public class DominatorTree {

    private final Snapshot snapshot;
    private final List<HeapObject> objects;

    public DominatorTree(final Snapshot snapshot, final List<HeapObject> objects) {
        this.snapshot = snapshot;
        this.objects = objects;

        // GC root referents get the synthetic root as dominator up front, and computeDominators
        // skips them, so they keep it.
        for (GcRoot heapRoot : snapshot.getGcRoots()) {
            HeapObject node = heapRoot.getReferent();
            if (node != null) {
                node.setDominator(Snapshot.rootNode);
            }
        }

    }

    private void computeDominators() {
        boolean changed = true;
        int iterations = 0;

        // Passes repeat while anything changed, capped at nine.
        while (changed && iterations < 9) {
            iterations += 1;
            changed = false;
            for (int i = 0; i < objects.size(); i++) {
                HeapObject node = objects.get(i);

                if (node.getDominator() == Snapshot.rootNode) {
                    continue;
                }

                HeapObject newDominator = null;
                for (int j = 0; j < node.getHardReferrers().size(); j++) {
                    HeapObject successor = (HeapObject) node.getHardReferrers().get(j);
                    if (successor.getDominator() == null) {
                        continue;
                    }

                    if (newDominator == null) {
                        newDominator = successor;
                    } else {
                        // Walks both candidates up their dominator chains, always moving the one
                        // with the higher order, until they meet: with orders 5 and 8 whose
                        // dominators are both C at order 3, the 8 moves to C, then the 5 does, and
                        // C is the result.
                        while (newDominator != successor) {
                            if (newDominator.getOrder() < successor.getOrder()) {
                                successor = successor.getDominator();
                            } else {
                                newDominator = newDominator.getDominator();
                            }
                        }
                    }
                }

                // When no referrer had a dominator yet, null is stored.
                if (node.getDominator() != newDominator) {
                    node.setDominator(newDominator);
                    changed = true;
                }
            }
        }
    }

    public void computeRetainedSizes() {
        long start = System.currentTimeMillis();
        computeDominators();
        long dominatorTime = System.currentTimeMillis() - start;
        System.out.println(">>->>-----------------计算computeDominators---------" + dominatorTime + "ms");

        start = System.currentTimeMillis();
        for (HeapObject node : snapshot.getReachableObjects()) {
            node.resetRetainedSize();
        }
        long resetTime = System.currentTimeMillis() - start;
        System.out.println(">>->>-----------------计算resetRetainedSize---------" + resetTime + "ms");

        start = System.currentTimeMillis();
        for (HeapObject node : snapshot.getReachableObjects()) {
            HeapObject dominator = node.getDominator();
            // Y and Z each gain X's shallow size when X is dominated by Y, Y by Z and Z by the
            // root; the root itself gets nothing.
            while (dominator != Snapshot.rootNode) {
                dominator.addRetainedSize((long) node.getShallowSize());
                dominator = dominator.getDominator();
            }
        }

        // Bitmap
        if (Build.VERSION.SDK_INT > 0 && Build.VERSION.SDK_INT <= 25) {
            ClassObj bitmapClass = snapshot.findClassByName("android.graphics.Bitmap");
            if (bitmapClass != null) {
                for (HeapObject instance : bitmapClass.getInstances()) {
                    Object bufferObj = FieldReader.readField(FieldReader.fieldsOf(instance), "mBuffer");
                    if (bufferObj == null) {
                        continue;
                    }
                    ArrayObj buffer = (ArrayObj) bufferObj;
                    long bitmapSize = buffer.getRetainedSize();
                    // Unlike the loop above, this starts at the bitmap instance itself and stops
                    // at the root or a null dominator.
                    do {
                        instance.addRetainedSize(bitmapSize);
                        instance = instance.getDominator();
                    } while (instance != Snapshot.rootNode && instance != null);
                }
            }
        }

        long sizeTime = System.currentTimeMillis() - start;
        System.out.println(">>->>-----------------计算computeSize---------" + sizeTime + "ms");
    }

    /**
     * Registers each reachable object with its dominator and sums retained sizes directly under
     * the synthetic root into totalSize, the base of the analyzer's 15% threshold.
     */
    public void sumRootSizes() {

        long total = 0;

        for (HeapObject node : snapshot.getReachableObjects()) {
            HeapObject domi = node.getDominator();
            if (domi != null) {
                domi.addDominated(node);
                if (domi == Snapshot.rootNode) {
                    snapshot.addRootDominated(node);
                    total += node.getRetainedSize();
                }
            }
        }

        snapshot.totalSize = total;
    }
}
