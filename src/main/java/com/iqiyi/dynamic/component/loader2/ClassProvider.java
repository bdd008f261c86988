/*
 * A DexClassLoader for one APK that can also search a list of child providers, depth first, when
 * asked through provideClass. Plain loadClass keeps the standard parent-first order.
 */
package com.iqiyi.dynamic.component.loader2;

import dalvik.system.DexClassLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class loader over one plugin APK. {@link DelegateClassLoader} asks it through
 * {@link #provideClass}, which looks only in this APK and then in the children's, never in the
 * parent, so the delegate is not asked back.
 */
public class ClassProvider extends DexClassLoader {

    /**
     * Copy-on-write, so addChild may run while another thread iterates in provideClass; that
     * iteration sees the list as it was when it started.
     */
    private final List<ClassProvider> children = new CopyOnWriteArrayList<ClassProvider>();

    public ClassProvider(String dexPath, String optimizedDirectory, String librarySearchPath,
            ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    public void addChild(ClassProvider child) {
        children.add(child);
    }

    public Class<?> provideClass(String name) throws ClassNotFoundException {
        // A class this loader already defined is returned directly, so repeated lookups give the
        // same Class object.
        Class<?> cls = findLoadedClass(name);
        if (cls != null) {
            return cls;
        }
        try {
            return findClass(name);
        } catch (ClassNotFoundException e) {
            // Children are asked in the order they were added, and the first that finds the class
            // wins; their own misses are swallowed.
            for (ClassProvider child : children) {
                try {
                    return child.provideClass(name);
                } catch (ClassNotFoundException ignored) {
                }
            }
            // Once no child has the class, this APK's own miss is rethrown, not a child's.
            throw e;
        }
    }
}
