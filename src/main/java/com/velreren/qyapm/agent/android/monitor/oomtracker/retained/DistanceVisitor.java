/*
 * Assigns each object its distance from the seed objects and the parent it was reached from,
 * expanding nodes in order of increasing distance through a priority queue.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

import java.util.Comparator;
import java.util.PriorityQueue;

public class DistanceVisitor extends HeapVisitor {

    private PriorityQueue<HeapObject> queue = new PriorityQueue<>( 1024, new Comparator<HeapObject>() {
        public int compare(final HeapObject lhs, final HeapObject rhs) {
            return lhs.getDistance() - rhs.getDistance();
        }
    });

    private HeapObject parent = null;
    private int currentDepth = 0;

    @Override
    public void visitReference(final HeapObject ref, final HeapObject referred) {
        // A node whose distance is already no larger than the current depth is left alone;
        // otherwise it is updated unless ref is among its recorded referrers and mayRevisit is
        // false.
        if (currentDepth >= referred.getDistance()) {
            return;
        } else if (ref == null || referred.getReferrers() == null || !referred.getReferrers().contains(ref)
            || referred.mayRevisit()) {
            referred.setDistance(currentDepth);
            referred.setParent(parent);
            queue.add(referred);
        }
    }

    @Override
    public void visitAll(final Iterable<? extends HeapObject> objects) {

        // Loop through objects from the provider.
        for (HeapObject node : objects) {
            visitReference(null, node);
        }

        // Traverse reference graph, breadth first.
        while (!queue.isEmpty()) {
            HeapObject node = queue.poll();
            // Everything this node references is offered at its distance plus one, with it as
            // parent.
            currentDepth = node.getDistance() + 1;
            parent = node;
            node.accept(this);
        }
    }
}
