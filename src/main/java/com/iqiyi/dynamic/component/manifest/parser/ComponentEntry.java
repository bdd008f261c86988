/*
 * Mutable record filled by ManifestParser, which sets className and appends intent filters as it
 * reads them.
 */
package com.iqiyi.dynamic.component.manifest.parser;

import android.content.IntentFilter;
import android.content.pm.ComponentInfo;

import java.util.ArrayList;
import java.util.List;

/** One component of a plugin manifest: its class, its intent filters and the framework's info. */
public class ComponentEntry {

    /**
     * Fully qualified by ManifestParser; with package com.a, ".Main" becomes com.a.Main.
     */
    public final String className;
    public final List<IntentFilter> intentFilters = new ArrayList<IntentFilter>();
    /**
     * ManifestParser never sets this, so it stays null until something else fills it.
     */
    public ComponentInfo componentInfo;

    public ComponentEntry(String className) {
        this.className = className;
    }
}
