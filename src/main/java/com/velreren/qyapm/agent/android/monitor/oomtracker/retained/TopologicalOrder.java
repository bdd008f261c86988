/*
 * Numbers heap objects in reverse postorder of an iterative depth-first walk from the GC roots,
 * giving Snapshot.rootNode order 0 and the rest 1 upward.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.GcRoot;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TopologicalOrder {

    private static class OrderVisitor extends HeapVisitor {
        private final Set<Long> finished = new HashSet<>();
        private final List<HeapObject> order = new ArrayList<>();

        /**
         * Reverses in place, so a second call would restore postorder.
         */
        List<HeapObject> reversedOrder() {
            Collections.reverse(order);
            return order;
        }

        @Override
        public void visitReference(HeapObject ref, HeapObject referred) {

            if (!visitedIds.contains(referred.getId())) {
                stack.push(referred);
            }
        }

        @Override
        public void visitAll(final Iterable<? extends HeapObject> all) {
            for (HeapObject node : all) {
                // Roots are accepted, not pushed, so only objects reached through references enter
                // the order.
                node.accept(this);
            }
            while (!stack.isEmpty()) {
                // Peeking keeps a node stacked: first it is marked visited and its references
                // pushed above it; when it surfaces again it is popped and appended, with finished
                // keeping duplicates out.
                HeapObject node = stack.peek();
                if (visitedIds.add(node.getId())) {
                    node.accept(this);
                } else {
                    stack.pop();
                    if (finished.add(node.getId())) {
                        order.add(node);
                    }
                }
            }
        }

    }

    public static List<HeapObject> order(final Iterable<GcRoot> rootObjects) {

        final OrderVisitor visitor = new OrderVisitor();
        visitor.visitAll(rootObjects);

        final List<HeapObject> order = visitor.reversedOrder();

        Snapshot.rootNode.setOrder(0);
        int i = 0;
        // Postorder C, B, A becomes A, B, C, numbered 1, 2, 3.
        for (HeapObject node : order) {
            node.setOrder(++i);
        }

        return order;
    }
}
