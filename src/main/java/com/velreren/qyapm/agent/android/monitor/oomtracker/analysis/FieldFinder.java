/*
 * A GC root is first unwrapped to its referent. From there the walk follows the single heaviest
 * dominated child at each level and returns the id of the object where it stops. Each step moves
 * one level down the dominator tree, so the loop ends at a leaf at the latest. dominantShare is
 * read from the shared settings on every step.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.GcRoot;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

/**
 * From the root of a retaining chain, goes down the dominator tree to the object that holds the
 * memory: each step takes the largest dominated object while it keeps the settings' share of its
 * owner's retained size.
 */
public class FieldFinder {
    private final ProfilerConfig.Settings settings;

    public FieldFinder(ProfilerConfig.Settings settings) {
        this.settings = settings;
    }

    public Match findMatch(HeapObject node) {
        if (node instanceof GcRoot) {
            node = ((GcRoot) node).getReferent();
        }
        // A null node gives no match.
        if (node == null) {
            return null;
        }
        while (true) {
            HeapObject largest = null;
            for (HeapObject child : node.getDominated()) {
                // The strict comparison keeps the first child seen when several have the same
                // size.
                if (largest == null || child.getRetainedSize() > largest.getRetainedSize()) {
                    largest = child;
                }
            }
            // With dominantShare 0.7 and a node retaining 1000 bytes, a child retaining 700 is
            // followed but one retaining 699 ends the walk. A node with no dominated objects
            // always ends it.
            if (largest == null || largest.getRetainedSize() < node.getRetainedSize() * settings.dominantShare) {
                return new Match(node.getId());
            }
            node = largest;
        }
    }

    public static class Match {
        public final long objectId;

        Match(long objectId) {
            this.objectId = objectId;
        }
    }
}
