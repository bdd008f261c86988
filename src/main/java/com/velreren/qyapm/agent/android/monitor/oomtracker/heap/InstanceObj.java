/*
 * Wraps a class instance from perflib. Its fields are the instance's field values in perflib's
 * order, with references mapped to snapshot objects, so the reference walk sees exactly its
 * instance fields.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.ClassInstance;

import java.util.ArrayList;
import java.util.List;

/** An instance of a class. */
public class InstanceObj extends HeapObject {

    InstanceObj(Snapshot snapshot, ClassInstance raw) {
        super(snapshot, raw);
    }

    @Override
    public String getClassName() {
        // An instance whose class perflib did not resolve is named "?".
        return raw.getClassObj() == null ? "?" : raw.getClassObj().getClassName();
    }

    @Override
    public List<Object[]> fields() {
        List<Object[]> fields = new ArrayList<>();
        for (ClassInstance.FieldValue value : ((ClassInstance) raw).getValues()) {
            fields.add(new Object[]{value.getField().getName(), snapshot.wrapValue(value.getValue())});
        }
        return fields;
    }

    @Override
    public void accept(ObjectVisitor visitor) {
        visitor.visitInstance(this);
        visitReferences(visitor);
    }
}
