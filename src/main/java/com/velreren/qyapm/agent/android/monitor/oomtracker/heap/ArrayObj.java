/*
 * Wraps an array instance from perflib. Object arrays expose each element as a field named by its
 * index, with references turned into snapshot objects, so path and dominator code can treat them
 * like instance fields. Primitive arrays report no fields and so hold no references.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

import com.squareup.haha.perflib.ArrayInstance;
import com.squareup.haha.perflib.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An array; only object arrays hold references. */
public class ArrayObj extends HeapObject {

    ArrayObj(Snapshot snapshot, ArrayInstance raw) {
        super(snapshot, raw);
    }

    /**
     * Each primitive element type gets a distinct negative id: ordinal 0 maps to -1 and ordinal 3
     * to -4.
     */
    @Override
    public long getClassId() {
        // Primitive array classes are not resolved by the parser: they get an id of their own.
        return raw.getClassObj() == null ? -1 - ((ArrayInstance) raw).getArrayType().ordinal() : super.getClassId();
    }

    @Override
    public String getClassName() {
        ArrayInstance array = (ArrayInstance) raw;
        // Unresolved primitive arrays are named after their element type, so INT becomes "int[]".
        return raw.getClassObj() == null ? array.getArrayType().name().toLowerCase() + "[]" : raw.getClassObj().getClassName();
    }

    @Override
    public List<Object[]> fields() {
        ArrayInstance array = (ArrayInstance) raw;
        if (array.getArrayType() != Type.OBJECT) {
            return Collections.emptyList();
        }
        List<Object[]> fields = new ArrayList<>();
        Object[] values = array.getValues();
        for (int i = 0; i < values.length; i++) {
            // Null elements stay null and are skipped when references are visited.
            fields.add(new Object[]{"[" + i + "]", snapshot.wrapValue(values[i])});
        }
        return fields;
    }

    @Override
    public void accept(ObjectVisitor visitor) {
        // The visitor sees the array before its references, the same order the other kinds use.
        visitor.visitArray(this);
        visitReferences(visitor);
    }
}
