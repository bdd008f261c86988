/*
 * Thin helpers over HeapObject.fields: readField scans the name and value pairs in order and
 * returns the value of the first pair whose name matches.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;

import java.util.List;

/** Reads field values of heap objects: instance fields, static ones of a class, array elements. */
public class FieldReader {

    public static List<Object[]> fieldsOf(HeapObject node) {
        return node.fields();
    }

    public static Object readField(List<Object[]> fields, String name) {
        for (Object[] field : fields) {
            if (name.equals(field[0])) {
                return field[1];
            }
        }
        // Null means either that there is no such field or that the field holds null; callers
        // cannot tell the two apart.
        return null;
    }
}
