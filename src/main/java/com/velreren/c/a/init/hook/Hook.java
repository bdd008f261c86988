/*
 * Marker type with no methods that HookRegistry holds; NoOpHook is its default.
 */
package com.velreren.c.a.init.hook;

public interface Hook {
}
