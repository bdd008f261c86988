/*
 * Holds a plugin's id, version and directory, plus an index of its components by class name that
 * PluginLoader fills while loading. names keeps every added name in order, including duplicates,
 * while componentsByName keeps one type per name.
 */
package com.iqiyi.dynamic.component.loader;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginRegistry {

    private static SparseIntArray typeKinds = new SparseIntArray();
    static {
        typeKinds.put(3, 0);
        typeKinds.put(0, 0);
        typeKinds.put(1, 0);
        typeKinds.put(2, 1);
    }

    private Map<String, ComponentTypeChecker> componentsByName = new HashMap<String, ComponentTypeChecker>();
    private List<String> names = new ArrayList<String>();

    private String id;
    private String version;
    private String dir;
    private int status;

    public PluginRegistry(String id, String version, String dir) {
        this.id = id;
        this.version = version;
        this.dir = dir;
    }

    /** Lists a component of the plugin under its class name, with its type ("activity"...). */
    public void addComponent(String name, String type) {
        // A repeated name replaces the earlier type here but is appended again to names.
        componentsByName.put(name, new ComponentTypeChecker(type));
        names.add(name);
    }

    public ComponentTypeChecker getComponent(String name) {
        return componentsByName.get(name);
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getDir() {
        return dir;
    }

    public int getStatus() {
        return status;
    }

    public Collection<String> getComponentNames() {
        // A view of the map's keys, with no guaranteed order and no duplicates; use getNames for
        // insertion order.
        return componentsByName.keySet();
    }

    public List<String> getNames() {
        // Returns the internal list itself, so callers see later additions and their changes
        // affect the registry.
        return names;
    }

}
