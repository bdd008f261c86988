/*
 * Formats a list of heap objects as one report line. Each link name is found by searching the
 * earlier object's fields for the later object.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

import java.util.List;

/**
 * A reference path, GC root first. toString names each object's class and the field (or array
 * index) that holds the next one: "GC root STICKY_CLASS -> com.a.Holder.cache -> byte[]".
 */
public class PathResult {
    private final List<HeapObject> path;

    PathResult(List<HeapObject> path) {
        this.path = path;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.size(); i++) {
            HeapObject node = path.get(i);
            if (i > 0) {
                sb.append(" -> ");
            }
            sb.append(node.getClassName());
            // The last object has no outgoing link, so only its class name is printed.
            if (i + 1 < path.size()) {
                sb.append(referenceName(node, path.get(i + 1)));
            }
        }
        return sb.toString();
    }

    private static String referenceName(HeapObject from, HeapObject to) {
        for (Object[] field : FieldReader.fieldsOf(from)) {
            String name = (String) field[0];
            // Identity comparison: the first field holding exactly the next object wins. If no
            // field holds it, the link shows no name.
            if (field[1] == to) {
                // Array indices such as "[3]" and the GC root's unnamed field are appended bare,
                // while field names get a leading dot. This gives Holder.cache but
                // java.lang.Object[][3].
                return name.isEmpty() || name.startsWith("[") ? name : "." + name;
            }
        }
        return "";
    }
}
