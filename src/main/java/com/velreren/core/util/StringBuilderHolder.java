/*
 * Wraps one builder, sized up front, so callers can reuse its storage.
 */
package com.velreren.core.util;

/** A StringBuilder kept for reuse (one per thread, through a ThreadLocal). */
public final class StringBuilderHolder {
    private final StringBuilder builder;
    private final String name;

    public StringBuilderHolder(int capacity, String name) {
        this.builder = new StringBuilder(capacity);
        this.name = name;
    }

    /** The builder, emptied. */
    public StringBuilder obtain() {
        // Clearing keeps the capacity, but text built after a previous obtain is lost, so finish
        // with it first.
        builder.setLength(0);
        return builder;
    }
}
