/*
 * Delegates Glide's option and component setup to one FilePickerGlideModule instance held for the
 * life of this object. Glide then has no other module source: manifest parsing is off and no
 * module classes are excluded.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.iqiyi.amoeba.filepicker.FilePickerGlideModule;
import com.iqiyi.amoeba.filepicker.FilePickerRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * The app's Glide registration, the class Glide's annotation processor would write for
 * FilePickerGlideModule: Glide finds it by this name, runs the module's registrations (the APK
 * icon loader) and makes FilePickerRequestManager its request managers.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final FilePickerGlideModule appGlideModule = new FilePickerGlideModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false keeps Glide from also loading modules declared in the manifest, so only
        // the delegated module configures it.
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference is the factory, so every request manager Glide builds is a
        // FilePickerRequestManager.
        return FilePickerRequestManager::new;
    }
}
