package com.iqiyi.dynamic.component.loader2;

import android.util.Log;

import com.iqiyi.dynamic.component.ComponentRegistry;
import com.iqiyi.dynamic.component.installer.ComponentRecoveryActivity;

import dalvik.system.PathClassLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This loader delegates class lookup to the registered providers,
 * so that different class loaders can work together.
 *
 * Classes that no provider can load but that the registry knows about
 * are answered with the recovery activity.
 * */
public final class DelegateClassLoader extends PathClassLoader{
    private static String TAG = "DelegateClassLoader";
    public static boolean debugEnabled = false;

    /**
     * Singleton
     * */
    private static DelegateClassLoader instance = new DelegateClassLoader();
    public static DelegateClassLoader getInstance() {
        return instance;
    }

    private Map<String, ClassProvider> providers = new ConcurrentHashMap<>();
    private ComponentRegistry registry = ComponentRegistry.getInstance();


    public ClassProvider getProvider(String name) {
        return providers.get(name);
    }

    public void addProvider(String name, ClassProvider provider) {
        providers.put(name, provider);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (DelegateClassLoader.debugEnabled) {
            Log.i(TAG, "find class " + name);

        }
        // Names under org.apache.http are never offered to providers and always fail here.
        if (name.startsWith("org.apache.http")) {
            throw new ClassNotFoundException(name);
        }
        // look for providers
        for (ClassProvider provider : providers.values()) {
            try {
                Class cls = provider.provideClass(name);
                if (cls != null) return cls;
            } catch (ClassNotFoundException e) {

            }
        }
        // return recovery
        if (!registry.isComponentEnabled(name)) {
            throw new ClassNotFoundException(name);
        }
        return ComponentRecoveryActivity.class;
    }

    /**
     * Built with an empty path and a null parent, so it finds classes only through the providers.
     */
    protected DelegateClassLoader() {
        super("", null);
    }
}
