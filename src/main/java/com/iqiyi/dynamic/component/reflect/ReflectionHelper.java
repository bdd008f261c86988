/*
 * Wraps one target object and reads a named field reflectively, walking from its runtime class up
 * to Object.
 */
package com.iqiyi.dynamic.component.reflect;

import java.lang.reflect.Field;

/** Reads fields of an object by name, hidden ones included. */
public class ReflectionHelper {

    private final Object target;

    private ReflectionHelper(Object target) {
        this.target = target;
    }

    public static ReflectionHelper of(Object target) {
        return new ReflectionHelper(target);
    }

    /** The field's value, looked up in the class and its superclasses; null if it cannot be read. */
    public Object getField(String name) {
        // The most derived declaration wins, so a subclass field hides a same-named one higher up;
        // a null target throws here.
        for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                final Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                // An access or security failure ends the search at once instead of trying
                // superclasses.
                return null;
            }
        }
        return null;
    }
}
