package com.velreren.qyapm.agent.android.monitor.oomtracker.analysis;

import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.ClassObj;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.HeapObject;
import com.velreren.qyapm.agent.android.monitor.oomtracker.heap.InstanceObj;

import java.util.Collections;
import java.util.List;

/** Reads field values of heap objects: instance fields of an instance, static ones of a class. */
public class FieldReader {

    /** Name and value pairs; references are HeapObjects, primitives boxed. */
    public static List<Object[]> fieldsOf(HeapObject node) {
        if (node instanceof InstanceObj) {
            return ((InstanceObj) node).fields();
        }
        if (node instanceof ClassObj) {
            return ((ClassObj) node).fields();
        }
        return Collections.emptyList();
    }

    public static Object readField(List<Object[]> fields, String name) {
        for (Object[] field : fields) {
            if (name.equals(field[0])) {
                return field[1];
            }
        }
        return null;
    }
}
