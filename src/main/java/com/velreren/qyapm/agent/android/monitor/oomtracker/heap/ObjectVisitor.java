/*
 * Each subclass's accept calls the visit method for its kind, then visitReference for each
 * non-null reference field.
 */
package com.velreren.qyapm.agent.android.monitor.oomtracker.heap;

/** Visits heap objects; visitReference is called for each reference an object holds. */
public interface ObjectVisitor {
    void visitArray(ArrayObj arrayObj);

    void visitInstance(InstanceObj instanceObj);

    void visitClass(ClassObj classObj);

    void visitReference(HeapObject ref, HeapObject referred);

    void visitGcRoot(GcRoot gcRoot);
}
