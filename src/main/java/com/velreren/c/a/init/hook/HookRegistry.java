/*
 * Holds one process-wide Hook, starting as a NoOpHook; setHook ignores null, so the field is never
 * null.
 */
package com.velreren.c.a.init.hook;

public class HookRegistry {
    private static Hook hook = new NoOpHook();

    public static void setHook(Hook hook) {
        if (hook != null) {
            HookRegistry.hook = hook;
        }
    }
}
