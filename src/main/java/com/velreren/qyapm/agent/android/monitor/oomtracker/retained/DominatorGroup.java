/*
 * Aggregates a class's instances by owner, then by successive groupParent links, summing retained
 * sizes and counts so a caller can climb until one ancestor group covers enough.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.retained;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DominatorGroup {

    public HeapObject node;
    /**
     * 1 for groups built from owners, one more for each groupParent lift.
     */
    private int depth = -1;
    private long totalSize = 0;
    private int count = 0;

    public DominatorGroup(final HeapObject node, final int depth) {
        this.node = node;
        this.depth = depth;
    }

    private void addMember(HeapObject member) {
        totalSize += member.getRetainedSize();
        count += 1;
    }

    /**
     * Adds a child's totals without keeping a reference to the child.
     */
    private void absorb(DominatorGroup child) {
        totalSize += child.getTotalSize();
        count += child.count;
    }

    public long getTotalSize() {
        return totalSize;
    }

    /**
     * Objects with no owner are left out, so group totals can sum to less than the class total;
     * the array comes back in hash-map order.
     */
    public static DominatorGroup[] groupByDominator(List<HeapObject> objects) {
        Map<HeapObject, DominatorGroup> groupsMap = new HashMap<>();
        for (HeapObject member : objects) {
            HeapObject owner = member.getOwner();
            if (owner == null) {
                continue;
            }
            DominatorGroup grouper = groupsMap.get(owner);
            if (grouper == null) {
                grouper = new DominatorGroup(owner, 1);
                groupsMap.put(owner, grouper);
            }
            grouper.addMember(member);
        }

        return groupsMap.values().toArray(new DominatorGroup[0]);
    }

    /**
     * Groups sharing a parent merge, so 5,000,000 and 8,000,000 become 13,000,000; groups whose
     * node has no groupParent are dropped.
     */
    public static DominatorGroup[] groupByParent(DominatorGroup[] groups) {
        Map<HeapObject, DominatorGroup> parentsMap = new HashMap<>();
        for (DominatorGroup group : groups) {
            HeapObject parent = group.node.groupParent;
            if (parent == null) {
                continue;
            }
            DominatorGroup grouper = parentsMap.get(parent);
            if (grouper == null) {
                grouper = new DominatorGroup(parent, group.depth + 1);
                parentsMap.put(parent, grouper);
            }
            grouper.absorb(group);
        }
        return parentsMap.values().toArray(new DominatorGroup[0]);
    }

    /**
     * Orders larger totals first; equal totals compare as 0.
     */
    public static Comparator<DominatorGroup> sizeComparator() {
        return new Comparator<DominatorGroup>() {

            @Override
            public int compare(DominatorGroup group1, DominatorGroup group2) {
                if (group1.totalSize < group2.totalSize)
                    return 1;
                if (group1.totalSize > group2.totalSize)
                    return -1;
                return 0;
            }
        };
    }
}
