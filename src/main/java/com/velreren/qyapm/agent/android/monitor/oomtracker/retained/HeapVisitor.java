/*
 * Base depth-first traversal: visitAll seeds the stack, then pops nodes and accepts each id at
 * most once, while visitReference callbacks push referred objects. Every visit method routes to
 * visitObject, an empty hook for subclasses.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ArrayObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ClassObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.GcRoot;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.InstanceObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ObjectVisitor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public class HeapVisitor implements ObjectVisitor {
    /**
     * Package-visible so subclasses here share the stack and visited set.
     */
    final Deque<HeapObject> stack = new ArrayDeque<>();
    final Set<Long> visitedIds = new HashSet<>();

    protected void visitObject(HeapObject node) {

    }

    @Override
    public void visitArray(ArrayObj arrayObj) {
        visitObject(arrayObj);
    }

    @Override
    public void visitInstance(InstanceObj instanceObj) {
        visitObject(instanceObj);
    }

    @Override
    public void visitClass(ClassObj classObj) {
        visitObject(classObj);
    }

    @Override
    public void visitReference(HeapObject ref, HeapObject referred) {
        this.stack.push(referred);
    }

    @Override
    public void visitGcRoot(GcRoot gcRoot) {
        visitObject(gcRoot);
    }

    public void visitAll(Iterable<? extends HeapObject> objects) {
        for (HeapObject node : objects) {
            // GC roots are accepted at once rather than pushed, so they are not marked visited.
            if (node instanceof GcRoot) {
                node.accept(this);
            } else {
                visitReference(null, node);
            }
        }

        while (!stack.isEmpty()) {
            HeapObject node = stack.pop();
            // Set.add is false for a seen id, so an object pushed by several referrers is accepted
            // once.
            if (visitedIds.add(node.getId())) {
                node.accept(this);
            }
        }
    }

}
