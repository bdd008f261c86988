/*
 * Builds the path by starting at the object and following chain parents back toward the root,
 * prepending each one so the result reads root first.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.Snapshot;

import java.util.LinkedList;

/** Maps an object of the current snapshot to its shortest reference path from a GC root. */
public class ObjectMapper {
    private final ProfilerConfig.Settings settings;

    public ObjectMapper(ProfilerConfig.Settings settings) {
        this.settings = settings;
    }

    public PathResult findPath(long objectId) {
        LinkedList<HeapObject> path = new LinkedList<>();
        // The id is looked up in whichever snapshot is current at call time; after Snapshot.close
        // there is none and this call fails. An unknown id gives an empty path.
        HeapObject node = Snapshot.current().findObject(objectId);
        // Stops at a null parent or after maxPathLength objects. With the default of 64, a longer
        // chain keeps only its last 64 objects, ending at the target, and the root end is dropped.
        while (node != null && path.size() < settings.maxPathLength) {
            path.addFirst(node);
            node = node.getChainParent();
        }
        return new PathResult(path);
    }
}
