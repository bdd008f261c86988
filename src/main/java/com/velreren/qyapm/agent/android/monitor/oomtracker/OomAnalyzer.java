/*
 * Parses a heap dump file into a snapshot, picks single objects and same-class object groups whose
 * retained size exceeds 15% of the snapshot's total, and turns each one into a reported path. For
 * each candidate, a chain root is found by climbing parent links. A FieldFinder match is then
 * looked up from that root, and ObjectMapper turns the matched object id into the path string
 * reported with the candidate's size. The snapshot field is shared by the helpers and is valid
 * only between parsing and closeSnapshot inside analyze. Whether analysis succeeds or throws, the
 * snapshot is closed and the dump deleted before QosMonitor receives results.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker;

import com.velreren.qyapm.agent.android.trace.AgentTracer;
import com.velreren.qyapm.agent.android.monitor.QosMonitor;
import com.velreren.qyapm.agent.android.monitor.oomtracker.hprof.HprofSource;
import com.velreren.qyapm.agent.android.monitor.oomtracker.analysis.FieldFinder;
import com.velreren.qyapm.agent.android.monitor.oomtracker.analysis.ObjectMapper;
import com.velreren.qyapm.agent.android.monitor.oomtracker.analysis.PathResult;
import com.velreren.qyapm.agent.android.monitor.oomtracker.analysis.ProfilerConfig;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ClassObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HprofParser;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.Snapshot;
import com.velreren.qyapm.agent.android.monitor.oomtracker.retained.ClassGroup;
import com.velreren.qyapm.agent.android.monitor.oomtracker.retained.DominatorGroup;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class OomAnalyzer {

    private String processName = "";
    /**
     * Parsed heap for the analyze call in progress; collectCandidates and buildGroupItem read it,
     * and closeSnapshot resets it to null.
     */
    private Snapshot snapshot;
    private Timer timer = new Timer();

    private static OomAnalyzer instance;

    private OomAnalyzer() {
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static OomAnalyzer getInstance() {
        if (instance == null) {
            instance = new OomAnalyzer();
        }
        return instance;
    }

    /**
     * Captures the throwable's full printed stack trace, causes included, as a string for the
     * stack-trace field of a report.
     */
    public static String stackTraceOf(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw, true));
        return sw.getBuffer().toString();
    }

    /**
     * Reporting happens in the finally block, so it follows both success and failure: one report
     * per found entry, otherwise a single report carrying the empty or error code.
     */
    public void analyze(File file) {
        long start = System.currentTimeMillis();
        AgentTracer.trace("开始解析");
        // The name is split on underscores, and only a name with exactly four parts supplies
        // process name and tag; a_b_c_d gives process a and tag b, while any other part count
        // keeps the defaults.
        FileNameInfo fileNameInfo = FileNameInfo.parse(file.getName());
        // Stays the empty-result code unless an exception switches it to the error code; it is
        // only reported when no entry was found.
        String tag = QosMonitor.RESULT_EMPTY;
        String stackTrace = processName;
        List<ReportEntry> list = new ArrayList<>();
        try {
            // 开始解析
            HprofSource source = new HprofSource(file);
            HprofParser parser = new HprofParser(source);
            snapshot = parser.parse();
            snapshot.indexObjects();

            Set<HeapObject> candidates = new HashSet<>();
            Set<ClassGroup> candidateGroups = new HashSet<>();
            // Candidates are gathered only after parsing, because collectCandidates reads the
            // snapshot's objects and its totalSize.
            collectCandidates(candidates, candidateGroups);

            ItemResult[] items = buildItems(candidates, candidateGroups);

            ObjectMapper mapper = new ObjectMapper(ProfilerConfig.getInstance().getSettings());
            for (ItemResult item : items) {
                // Group items are null when no dominator group covered enough of the class total;
                // those, like items without a chain root, are skipped.
                if (item == null || item.chain == null) {
                    continue;
                }
                FieldFinder ff = new FieldFinder(ProfilerConfig.getInstance().getSettings());
                FieldFinder.Match match = ff.findMatch(item.chain.node);
                // Only items whose chain root yields a match become entries; if none match, the
                // run is reported as empty even though candidates existed.
                if (match != null) {
                    PathResult result = mapper.findPath(match.objectId);
                    String path = result.toString();
                    ReportEntry entry = new ReportEntry(path, item.retainedSize);
                    list.add(entry);
                }
            }

        } catch (Exception e) {
            // 解析失败
            tag = QosMonitor.RESULT_ERROR;
            // Entries added before the exception are still reported as found, but each then
            // carries this stack trace.
            stackTrace = stackTraceOf(e);

        } finally {

            // Closed first so the snapshot is released on both the success and the failure path.
            closeSnapshot();

            // 删除文件前记录文件大小
            long fileLength = file.length();
            // 删除文件
            boolean delete = file.delete();
            AgentTracer.trace("delete" + delete + ": " + file.getPath());
            // Elapsed milliseconds since analyze began, covering parsing, matching, closing and
            // deletion.
            long escape = System.currentTimeMillis() - start;
            long maxMemory = Runtime.getRuntime().maxMemory();
            // 上报上层
            if (list.size() > 0) {
                for (ReportEntry entry : list) {
                    // Each entry becomes its own report, and every report also carries the total
                    // entry count.
                    QosMonitor.getInstance().report(fileNameInfo.processName, fileNameInfo.tag, entry.label, entry.size, escape, QosMonitor.RESULT_FOUND, list.size(), stackTrace, fileLength, maxMemory);
                }
            } else {
                // With nothing found, one report carries size 0, count 0 and the empty or error
                // code held in tag.
                QosMonitor.getInstance().report(fileNameInfo.processName, fileNameInfo.tag, processName, 0, escape, tag, 0, stackTrace, fileLength, maxMemory);
            }
        }
    }

    private void closeSnapshot() {
        if (snapshot != null) {
            snapshot.close();
            snapshot = null;
        }
    }

    /**
     * Object candidates fill the first slots and class groups the rest, so the length equals both
     * set sizes added; a group slot holds null when buildGroupItem finds no owner.
     */
    private ItemResult[] buildItems(final Set<HeapObject> candidates, final Set<ClassGroup> candidateGroups) {
        ItemResult[] items = new ItemResult[candidates.size() + candidateGroups.size()];
        int itemIndex = 0;
        for (HeapObject node : candidates) {
            ChainRoot chainRoot = findChainRoot(node);
            items[itemIndex] = new ItemResult(node, node.getRetainedSize(), chainRoot);
            itemIndex++;
        }

        for (ClassGroup classGroup : candidateGroups) {
            items[itemIndex] = buildGroupItem(classGroup);
            itemIndex++;
        }
        return items;
    }

    /**
     * 找出保留大小超过阈值的对象, 以及按 class 分组后总和超过阈值的分组
     *
     * @param pre              保留大小超过阈值的对象
     * @param preClassGroupSet 按 class 分组后总和超过阈值的分组
     */
    private void collectCandidates(Set<HeapObject> pre, Set<ClassGroup> preClassGroupSet) {
        // 15% of snapshot.totalSize, multiplying before dividing in long arithmetic; a total of
        // 200,000,000 gives 30,000,000, and only sizes strictly above it count.
        long threshold = snapshot.totalSize * 15L / 100;
        Map<Long, ClassGroup> classGroupMap = new HashMap<>();
        for (HeapObject node : snapshot.getAllObjects()) {
            // An object over the threshold is taken alone and kept out of its class group; smaller
            // non-class objects are grouped by class id, and ClassObj nodes under the threshold
            // are dropped.
            if (node.getRetainedSize() > threshold) {
                pre.add(node);
            } else if (!(node instanceof ClassObj)) {
                if (classGroupMap.get(node.getClassId()) == null) {
                    classGroupMap.put(node.getClassId(), new ClassGroup(node.getClassId()));
                }
                classGroupMap.get(node.getClassId()).add(node);
            }
        }
        for (Long classId : classGroupMap.keySet()) {
            ClassGroup classGroup = classGroupMap.get(classId);
            // A group qualifies on the sum of its members, so 1,000 instances of 40,000 each total
            // 40,000,000 and pass a 30,000,000 threshold though none passes alone.
            if (classGroup.totalSize > threshold) {
                preClassGroupSet.add(classGroupMap.get(classId));
            }
        }
    }

    /**
     * Climbs getChainParent links for at most 100 steps and returns the first parent under 70% of
     * the node below it: for 10,000,000 then 12,000,000 (ratio 1.2, keep climbing) then 6,000,000
     * (ratio 0.5), the 6,000,000 node is returned. Without such a drop, the last node reached is
     * returned, which is the start node when it has no parent.
     */
    private static ChainRoot findChainRoot(HeapObject node) {
        int iterations = 0;
        HeapObject last = node;
        node = node.getChainParent();
        while (node != null && iterations < 100) {
            double ratio = (double) node.getRetainedSize() / last.getRetainedSize();
            if (ratio < 0.7) {
                return new ChainRoot(node);
            }
            last = node;
            node = node.getChainParent();
            iterations += 1;
        }
        return new ChainRoot(last);
    }

    /**
     * While the largest group holds no more than 70% of the class total, every group is lifted to
     * its groupParent and merged. For a 50,000,000 total the bar is 35,000,000, so owner groups of
     * 20,000,000 and 18,000,000 that share a parent pass as 38,000,000. The method returns null
     * once no groups remain.
     */
    private ItemResult buildGroupItem(ClassGroup classGroup) {
        List<HeapObject> nodes = classGroup.instances;
        ClassObj classObj = snapshot.findClassById(classGroup.classId);
        DominatorGroup[] dominatorGroups = DominatorGroup.groupByDominator(nodes);
        int threshold = (int) (classGroup.totalSize * 0.7);
        while (dominatorGroups.length >= 1) {
            // Re-sorted every pass because merged groups come back in hash-map order; index 0 is
            // then the largest.
            Arrays.sort(dominatorGroups, DominatorGroup.sizeComparator());
            DominatorGroup major = dominatorGroups[0];
            long size = major.getTotalSize();
            if (size > threshold) {
                HeapObject owner = major.node;
                // The synthetic root is none of the group's objects: the chain goes to its largest one.
                if (owner == Snapshot.rootNode) {
                    owner = Collections.max(nodes, Comparator.comparingLong(HeapObject::getRetainedSize));
                }
                ChainRoot chainRoot = new ChainRoot(owner);
                // The class object stands as the item's node and the class total as its size.
                return new GroupResult(classObj, nodes, classGroup.totalSize, chainRoot);
            }
            // Groups without a groupParent are dropped and groups sharing one merge, so the array
            // never grows and the loop ends when it empties.
            dominatorGroups = DominatorGroup.groupByParent(dominatorGroups);
        }
        return null;
    }

    private static class ReportEntry {
        String label;
        long size;

        ReportEntry(String label, long size) {
            this.label = label;
            this.size = size;
        }
    }

    /**
     * Process name and tag read from the dump's file name; both keep their defaults unless parse
     * finds exactly four parts.
     */
    private static class FileNameInfo {
        String processName = "";
        String tag = "unknown";

        static FileNameInfo parse(String fileName) {
            FileNameInfo info = new FileNameInfo();
            String[] split = fileName.split("_");
            if (split.length == 4) {
                info.processName = split[0];
                info.tag = split[1];
            }
            return info;
        }
    }

    /**
     * A candidate, the size reported for it, and the chain root from which FieldFinder searches.
     */
    private static class ItemResult {
        HeapObject node;
        long retainedSize;
        ChainRoot chain;

        ItemResult(HeapObject node, long retainedSize, ChainRoot chain) {
            this.node = node;
            this.retainedSize = retainedSize;
            this.chain = chain;
        }
    }

    static class ChainRoot {
        HeapObject node;

        ChainRoot(HeapObject node) {
            this.node = node;
        }
    }

    /**
     * Item for a class group, keeping the grouped instances beside the class object held as node.
     */
    static class GroupResult extends ItemResult {
        List<HeapObject> instances;

        GroupResult(ClassObj clazz, List<HeapObject> instances, long totalSize, ChainRoot chain) {
            super(clazz, totalSize, chain);
            this.instances = instances;
        }
    }
}
