/*
 * Makes plugin code run against the host context, while class loading, resources and assets come
 * from the given PluginLoader. Everything else falls through to the base context. Each call asks
 * the loader again, so nothing is cached here.
 */
package com.iqiyi.dynamic.component.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.iqiyi.dynamic.component.loader.PluginLoader;

/** The plugin's context: the host's, with the plugin's class loader and resources. */
public class PluginContextWrapper extends ContextWrapper {

    private final PluginLoader loader;

    public PluginContextWrapper(Context base, PluginLoader loader) {
        super(base);
        this.loader = loader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return loader.getClassLoader();
    }

    @Override
    public Resources getResources() {
        return loader.getResources();
    }

    @Override
    public AssetManager getAssets() {
        return loader.getResources().getAssets();
    }
}
