/*
 * Hands out one StringBuilder again and again, cleared on every getBuilder call, so a caller must
 * finish with the text before the next call. If the buffer has grown past twenty times its initial
 * capacity, it is cut back first. Optional per-tag usage statistics live in a static map shared by
 * all instances.
 */
package org.velreren.android.io.util;

import java.util.HashMap;
import java.util.Map;

public class ReusableBuilder {
    private static Map<String, DebugInfo> debugInfos;
    private final StringBuilder builder;
    private boolean debugEnabled;
    private int initialCapacity;
    private String tag;
    private int trimThreshold;

    private static class DebugInfo {
        int len;
        int usageCount;

        @Override
        public String toString() {
            return "DebugInfo{len=" + this.len + ", usageCount=" + this.usageCount + '}';
        }
    }

    public ReusableBuilder(int initialCapacity, String tag) {
        this.debugEnabled = false;
        this.initialCapacity = initialCapacity;
        this.trimThreshold = initialCapacity * 20;
        this.builder = new StringBuilder(initialCapacity);
        this.tag = tag;
        if (this.debugEnabled && debugInfos == null) {
            debugInfos = new HashMap();
        }
    }

    public StringBuilder getBuilder() {
        DebugInfo info;
        if (this.debugEnabled) {
            info = debugInfos.get(this.tag);
            if (info != null) {
                info.usageCount++;
                info.len += this.builder.length();
            } else {
                info = new DebugInfo();
                info.usageCount = 1;
                info.len = this.builder.length();
                debugInfos.put(this.tag, info);
            }
        }
        // Shrink an oversized buffer before handing it out again.
        if (this.builder.capacity() > this.trimThreshold) {
            // Setting the length to initialCapacity first makes trimToSize shrink the capacity to
            // that size rather than to the current length. With an initial capacity of 64 and a
            // threshold of 1280, a capacity of 2000 drops back to 64.
            this.builder.setLength(this.initialCapacity);
            this.builder.trimToSize();
        }
        this.builder.setLength(0);
        return this.builder;
    }
}
