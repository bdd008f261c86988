/*
 * Wraps a class object from perflib. Its own id serves as its class id, and its references are the
 * values of its static fields, so in the graph a class holds whatever its statics point to.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.Field;
import com.squareup.haha.perflib.Instance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A class; it references the values of its static fields. */
public class ClassObj extends HeapObject {

    ClassObj(Snapshot snapshot, com.squareup.haha.perflib.ClassObj raw) {
        super(snapshot, raw);
    }

    @Override
    public long getClassId() {
        // A class is its own class id, unlike instances, which report their class's id.
        return getId();
    }

    @Override
    public String getClassName() {
        return ((com.squareup.haha.perflib.ClassObj) raw).getClassName();
    }

    public List<HeapObject> getInstances() {
        // Instances come from perflib's list for this class, mapped to snapshot objects. Those not
        // indexed in the snapshot are dropped, and a null list gives null.
        return snapshot.wrapAll(((com.squareup.haha.perflib.ClassObj) raw).getInstancesList());
    }

    /** The static fields. */
    @Override
    public List<Object[]> fields() {
        List<Object[]> fields = new ArrayList<>();
        for (Map.Entry<Field, Object> entry : ((com.squareup.haha.perflib.ClassObj) raw).getStaticFieldValues().entrySet()) {
            // Order follows the map perflib returns; reference values become snapshot objects and
            // primitives stay boxed.
            fields.add(new Object[]{entry.getKey().getName(), snapshot.wrapValue(entry.getValue())});
        }
        return fields;
    }

    @Override
    public void accept(ObjectVisitor visitor) {
        visitor.visitClass(this);
        visitReferences(visitor);
    }
}
