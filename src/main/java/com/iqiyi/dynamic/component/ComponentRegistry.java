/*
 * Holds one process-wide registry of loaded plugins. addComponent stores each PluginLoader and its
 * PluginRegistry under the package name, and addAction stores a PluginInfo under its packageName.
 * Lookups by key throw ComponentNotFoundException when nothing matches. The other lookups scan
 * every entry: findByIntent asks each loader to resolve the intent, and findPackageContaining and
 * isComponentEnabled search each registry's components. Scans follow ConcurrentHashMap iteration
 * order, so when several plugins match, which one is returned is not fixed.
 */
package com.iqiyi.dynamic.component;

import android.annotation.SuppressLint;
import android.content.Intent;

import com.iqiyi.dynamic.component.errors.ComponentNotFoundException;
import com.iqiyi.dynamic.component.loader.ComponentTypeChecker;
import com.iqiyi.dynamic.component.loader.PluginInfo;
import com.iqiyi.dynamic.component.loader.PluginLoader;
import com.iqiyi.dynamic.component.loader.PluginRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ComponentRegistry {

    @SuppressLint("StaticFieldLeak")
    private static ComponentRegistry instance = new ComponentRegistry();

    /**
     * components and packages share the same package-name keys, because addComponent always writes
     * both.
     */
    private Map<String, PluginLoader> components = new ConcurrentHashMap<>();
    private Map<String, PluginInfo> actions = new ConcurrentHashMap<>();
    private Map<String, PluginRegistry> packages = new ConcurrentHashMap<>();
    /**
     * This is an ArrayList that addComponent appends to on every call, so adding the same package
     * twice lists it twice.
     */
    private List<String> names = new ArrayList<>();

    public static ComponentRegistry getInstance() {
        return instance;
    }

    /**
     * Each loader is tried as an activity, then a service, then a receiver before the next loader
     * is checked; null means no loader resolves the intent.
     */
    public PluginLoader findByIntent(Intent intent) {
        for (PluginLoader component : components.values()) {
            if (component.resolveActivity(intent) != null) {
                return component;
            }
            if (component.resolveService(intent) != null) {
                return component;
            }
            if (component.resolveReceiver(intent) != null) {
                return component;
            }
        }
        return null;
    }

    public PluginLoader getComponent(String componentName) {
        return components.get(componentName);
    }

    public void addAction(PluginInfo info) {
        // getAction looks up this same key, so its argument must be a packageName; a second
        // PluginInfo with the same name replaces the first.
        actions.put(info.packageName, info);
    }

    public void addComponent(PluginLoader pluginLoader) {
        // Adding a package name again replaces both its loader and its registry.
        components.put(pluginLoader.getPackageName(), pluginLoader);
        packages.put(pluginLoader.getPackageName(), pluginLoader.getRegistry());
        names.add(pluginLoader.getPackageName());
    }

    /**
     * 通过组件名找到包含该组件的包
     *
     * @param componentName: 组件名
     * @return 包含该组件的包
     */
    public PluginRegistry findPackageContaining(String componentName) throws ComponentNotFoundException {
        // Returns the first registry whose component names contain the name, or throws if none
        // does.
        for (PluginRegistry componentPackage : packages.values()) {
            if (componentPackage.getComponentNames().contains(componentName)) {
                return componentPackage;
            }
        }
        throw new ComponentNotFoundException();
    }

    public PluginRegistry getPackage(String packageName) throws ComponentNotFoundException {
        PluginRegistry componentPackage = packages.get(packageName);
        if (componentPackage == null) {
            throw new ComponentNotFoundException();
        }
        return componentPackage;
    }

    public PluginInfo getAction(String action) throws ComponentNotFoundException {
        PluginInfo pluginInfo = actions.get(action);
        if (pluginInfo == null) {
            throw new ComponentNotFoundException();
        }
        return pluginInfo;
    }

    public boolean isComponentEnabled(String componentName) {
        for (PluginRegistry component : packages.values()) {
            ComponentTypeChecker componentType = component.getComponent(componentName);
            // This is true only when a matching component is an activity; a name that is found but
            // is not an activity gives false unless another registry has it as an activity.
            if (componentType != null && componentType.isActivity()) {
                return true;
            }
        }
        return false;
    }

}
