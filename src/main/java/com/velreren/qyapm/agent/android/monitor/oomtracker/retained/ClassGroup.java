/*
 * Collects instances of one class id, with totalSize as the running sum of their retained sizes as
 * read when each was added.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

import java.util.ArrayList;
import java.util.List;

public class ClassGroup {

    public long classId;
    public List<HeapObject> instances = new ArrayList<>();
    public long totalSize = 0;

    public ClassGroup(final long classId) {
        this.classId = classId;
    }

    public void add(HeapObject node) {
        totalSize += node.getRetainedSize();
        instances.add(node);
    }
}
