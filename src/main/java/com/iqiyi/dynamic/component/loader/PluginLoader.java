/*
 * Loads a plugin APK into the host process. The constructor reads the archive's PackageInfo and
 * rejects it if its package differs from the PluginInfo. It then builds, in order, a context
 * wrapper, a ClassProvider tree registered with DelegateClassLoader, a Resources merging plugin,
 * host and child assets, and component maps that join manifest-parser entries with PackageInfo
 * entries. It ends by creating the plugin Application on the main thread. The resolve methods
 * answer intents from those maps, so loadComponents must run before any of them.
 */
package com.iqiyi.dynamic.component.loader;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.iqiyi.dynamic.component.loader2.AssetPathLoader;
import com.iqiyi.dynamic.component.loader2.ClassProvider;
import com.iqiyi.dynamic.component.loader2.DelegateClassLoader;
import com.iqiyi.dynamic.component.context.PluginContextWrapper;
import com.iqiyi.dynamic.component.lifecycle.ActivityLifecycleDispatcher;
import com.iqiyi.dynamic.component.log.PluginErrorLogger;
import com.iqiyi.dynamic.component.manifest.parser.ComponentEntry;
import com.iqiyi.dynamic.component.manifest.parser.ManifestParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginLoader {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Context hostContext;
    private final String apkPath;
    private final PluginInfo pluginInfo;
    private final PackageInfo packageInfo;
    private final Context pluginContext;

    private ClassLoader classLoader;
    private Resources resources;
    private Application application;

    private Map<String, ComponentEntry> activityMap;
    private Map<String, ComponentEntry> receiverMap;
    private Map<String, ComponentEntry> serviceMap;
    private Map<String, ComponentEntry> providerMap;
    private PluginRegistry registry;
    
    public PluginLoader(Context context, PluginInfo pluginInfo) {
        // init pluginInfo
        this.hostContext = context.getApplicationContext();
        this.apkPath = pluginInfo.apkPath;
        this.pluginInfo = pluginInfo;
        // Parses the APK at apkPath without installing it; the component arrays read by
        // loadComponents come from this result.
        this.packageInfo = hostContext.getPackageManager().getPackageArchiveInfo(apkPath, 4239);

        // check packageInfo
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            throw new RuntimeException("getPackageArchiveInfo is null for file: " + apkPath);
        }
        // TextUtils.equals treats two nulls as equal, so a check where both names are null passes.
        if (!TextUtils.equals(this.pluginInfo.packageName, this.packageInfo.packageName)) {
            throw new RuntimeException("component info pkgName " + this.pluginInfo.packageName
                    + " not match pkgName " + this.packageInfo.packageName + " in apk");
        }

        // init
        this.pluginContext = createPluginContext(this.hostContext);
        // classLoader and resources are assigned after pluginContext is built, so the wrapper
        // receives this loader while both are still null.
        this.classLoader = createClassLoader(this.hostContext, this.pluginInfo);
        this.resources = createResources(this.getPackageName(), this.packageInfo.applicationInfo);
        // Must follow the packageInfo checks, since it reads packageInfo's component arrays and
        // versionName.
        this.loadComponents(this.hostContext);

        this.ensureApplication();
    }

    private Resources createResources(String pkgName, ApplicationInfo applicationInfo) {
        // Points the shared applicationInfo at the plugin APK so that getResourcesForApplication
        // on API 21+ loads the plugin's resources. This also changes packageInfo.applicationInfo
        // itself.
        applicationInfo.publicSourceDir = applicationInfo.sourceDir = apkPath;

        final PackageManager pm = hostContext.getPackageManager();
        try {
            final AssetManager am;
            // Below API 21 an empty AssetManager is built reflectively and the plugin APK is added
            // by hand. From 21 the package manager builds one from the modified applicationInfo.
            if (Build.VERSION.SDK_INT < 21) {
                am = AssetManager.class.newInstance();
                AssetPathLoader.addAssetPath(am, apkPath);
            } else {
                final Resources res = pm.getResourcesForApplication(applicationInfo);
                am = res.getAssets();
            }
            // The host APK joins the same AssetManager, so one Resources object sees both plugin
            // and host resources.
            AssetPathLoader.addAssetPath(am, hostContext.getApplicationInfo().sourceDir);
            // add assets of children
            for (PluginInfo child : pluginInfo.getChildren()) {
                addAssetPaths(am, child);
            }
            // create with host resources
            final Resources host_res = hostContext.getResources();
            // Copies the host configuration into a fresh instance so the new Resources starts from
            // the host's current configuration and display metrics.
            final Configuration config = new Configuration();
            config.setTo(host_res.getConfiguration());
            return new Resources(am, host_res.getDisplayMetrics(), config);
        } catch (Exception e) {
            throw new RuntimeException("createResources failed for pkgName: " + pkgName, e);
        }
    }

    /**
     * Returns one provider per package name, reusing any DelegateClassLoader already holds. The
     * parent of a new provider is the host's class loader.
     */
    private static ClassProvider createClassLoader(Context context, PluginInfo pluginInfo) {
        final String apkPath = pluginInfo.apkPath;
        final String pkgName = pluginInfo.packageName;

        final File opDir = getDirectory(context, "op_dex");
        final String nativeLibPath = buildNativeLibPath(pluginInfo);

        ClassProvider pkgProvider = DelegateClassLoader.getInstance().getProvider(pkgName);
        if (pkgProvider == null) {
            // create the default package provider
            pkgProvider = new ClassProvider(apkPath, opDir.getAbsolutePath(), nativeLibPath, context.getClassLoader());
            DelegateClassLoader.getInstance().addProvider(pkgName, pkgProvider);
        }
        // Children are created or reused recursively and attached on every call, whether the
        // parent provider was new or reused.
        for (PluginInfo childInfo : pluginInfo.getChildren()) {
            ClassProvider child = createClassLoader(context, childInfo);
            pkgProvider.addChild(child);
        }
        return pkgProvider;
    }

    private static File getDirectory(Context context, String name) {
        // getDir returns the app-private directory for this name, creating it if missing.
        return context.getDir(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a search path of ABI subfolders under nativeLibDir. For example, on API 21+ with only
     * arm64-v8a present under "/p/lib", the result is "/p/lib/arm64-v8a:/p/lib/armeabi".
     */
    private static String buildNativeLibPath(PluginInfo pluginInfo) {
        final List<String> dirList = new ArrayList<String>();

        final String nativeLibDir = pluginInfo.nativeLibDir;
        // From API 21 only subfolders that exist are kept, in SUPPORTED_ABIS preference order.
        // Below 21, CPU_ABI and CPU_ABI2 are added without an existence check.
        if (Build.VERSION.SDK_INT >= 21) {
            for (String abi : Build.SUPPORTED_ABIS) {
                File dir = new File(nativeLibDir, abi);
                if (dir.exists()) {
                    dirList.add(dir.getAbsolutePath());
                }
            }
        } else {
            dirList.add(new File(nativeLibDir, Build.CPU_ABI).getAbsolutePath());
            dirList.add(new File(nativeLibDir, Build.CPU_ABI2).getAbsolutePath());
        }
        // armeabi is always appended last unless an identical absolute path is already in the
        // list.
        String absolutePath = new File(nativeLibDir, "armeabi").getAbsolutePath();
        if (!dirList.contains(absolutePath)) {
            dirList.add(absolutePath);
        }

        return TextUtils.join(File.pathSeparator, dirList);
    }

    /**
     * Depth-first: each plugin's APK is added before those of its descendants.
     */
    private static void addAssetPaths(AssetManager am, PluginInfo info) {
        AssetPathLoader.addAssetPath(am, info.apkPath);
        for (PluginInfo child : info.getChildren()) {
            addAssetPaths(am, child);
        }
    }

    /**
     * Each pass over a parser list keeps only entries whose className matches a PackageInfo entry
     * of the same kind. Unmatched entries appear in neither the maps nor the registry. The maps
     * are rebuilt from scratch and keyed by the component class name.
     */
    private void loadComponents(Context context) {
        activityMap = new HashMap<String, ComponentEntry>();
        receiverMap = new HashMap<String, ComponentEntry>();
        serviceMap = new HashMap<String, ComponentEntry>();
        providerMap = new HashMap<String, ComponentEntry>();
        // Registry id is the plugin package name, its version the APK versionName, and its dir the
        // folder holding the APK.
        registry = new PluginRegistry(getPackageName(), packageInfo.versionName,
                new File(apkPath).getParent());

        ManifestParser parser = new ManifestParser(context, apkPath);
        for (ComponentEntry target : parser.activities) {
            ActivityInfo info = null;
            for (ActivityInfo temp : packageInfo.activities) {
                // Linear search; the first PackageInfo entry with an equal name wins.
                if (TextUtils.equals(temp.name, target.className)) {
                    info = temp;
                    break;
                }
            }
            if (info != null) {
                // The matched info is stored on the entry so the resolve methods can return it
                // directly.
                target.componentInfo = info;
                activityMap.put(info.name, target);
                registry.addComponent(info.name, "activity");
            }
        }

        for (ComponentEntry target : parser.receivers) {
            ActivityInfo info = null;
            // PackageInfo lists receivers as ActivityInfo, which is why the receiver map and
            // resolveReceiver use ActivityInfo.
            for (ActivityInfo temp : packageInfo.receivers) {
                if (TextUtils.equals(temp.name, target.className)) {
                    info = temp;
                    break;
                }
            }
            if (info != null) {
                target.componentInfo = info;
                receiverMap.put(info.name, target);
                registry.addComponent(info.name, "receiver");
            }
        }

        for (ComponentEntry target : parser.services) {
            ServiceInfo info = null;
            for (ServiceInfo temp : packageInfo.services) {
                if (TextUtils.equals(temp.name, target.className)) {
                    info = temp;
                    break;
                }
            }
            if (info != null) {
                target.componentInfo = info;
                serviceMap.put(info.name, target);
                registry.addComponent(info.name, "service");
            }
        }

        for (ComponentEntry target : parser.providers) {
            ProviderInfo info = null;
            for (ProviderInfo temp : packageInfo.providers) {
                if (TextUtils.equals(temp.name, target.className)) {
                    info = temp;
                    break;
                }
            }
            if (info != null) {
                target.componentInfo = info;
                providerMap.put(info.name, target);
                registry.addComponent(info.name, "provider");
            }
        }

    }

    private void ensureApplication() {
        // On the main thread the Application is created before the constructor returns. Otherwise
        // creation is queued at the front of the main queue, and getApplication returns null until
        // it runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            createApplication();
        } else {
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    createApplication();
                }
            });
        }
    }
    
    private boolean createApplication() {
        // A second call, for example a queued run after a direct one, leaves the existing
        // Application in place.
        if (application != null) {
            return true;
        }

        final ApplicationInfo appInfo = packageInfo.applicationInfo;
        String appClsName = appInfo.className;
        // Without an application class in the manifest, the plain platform Application is used.
        if (TextUtils.isEmpty(appClsName)) {
            appClsName = "android.app.Application";
        }
        try {
            final Instrumentation ins = newInstrumentation();
            // The class is loaded through the plugin's class loader and attached to the plugin
            // context, not the host's.
            application = ins.newApplication(classLoader, appClsName, pluginContext);
            ins.callApplicationOnCreate(application);
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleDispatcher(hostContext));
        } catch (Exception e) {
            PluginErrorLogger.log(e);
        }
        return false;
    }

    private Instrumentation newInstrumentation() {
        // A fresh Instrumentation, separate from the one the host process runs with.
        return new Instrumentation();
    }

    /**
     * Called from the constructor while classLoader, resources and the component maps are still
     * unset.
     */
    public Context createPluginContext(Context hostContext) {
        return new PluginContextWrapper(hostContext, this);
    }

    /**
     * With an explicit class name, the answer is a direct map lookup. Without one, including an
     * empty name, every activity's intent filters are tried and the first match is returned;
     * HashMap order decides which one wins when several match.
     */
    public ActivityInfo resolveActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        String className = component != null ? component.getClassName() : null;
        if (TextUtils.isEmpty(className)) {
            ContentResolver resolver = hostContext.getContentResolver();
            for (ComponentEntry target : activityMap.values()) {
                for (IntentFilter filter : target.intentFilters) {
                    // IntentFilter.match returns a negative code on mismatch and a positive match
                    // category on success. Resolving types through the content resolver lets
                    // content: URIs be matched by MIME type.
                    if (filter.match(resolver, intent, true, "LoadedComponent") > 0) {
                        return (ActivityInfo) target.componentInfo;
                    }
                }
            }
            return null;
        }
        ComponentEntry target = activityMap.get(className);
        // Guards the cast in case an entry carries a component info of another kind.
        if (target != null && target.componentInfo instanceof ActivityInfo) {
            return (ActivityInfo) target.componentInfo;
        }
        return null;
    }

    public String getPackageName() {
        return pluginInfo.packageName;
    }

    /**
     * Same lookup rules as resolveActivity, applied to the service map and returning ServiceInfo.
     */
    public ServiceInfo resolveService(Intent intent) {
        ComponentName component = intent.getComponent();
        String className = component != null ? component.getClassName() : null;
        if (TextUtils.isEmpty(className)) {
            ContentResolver resolver = hostContext.getContentResolver();
            for (ComponentEntry target : serviceMap.values()) {
                for (IntentFilter filter : target.intentFilters) {
                    if (filter.match(resolver, intent, true, "LoadedComponent") > 0) {
                        return (ServiceInfo) target.componentInfo;
                    }
                }
            }
            return null;
        }
        ComponentEntry target = serviceMap.get(className);
        if (target != null && target.componentInfo instanceof ServiceInfo) {
            return (ServiceInfo) target.componentInfo;
        }
        return null;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * Same lookup rules as resolveActivity, applied to the receiver map.
     */
    public ActivityInfo resolveReceiver(Intent intent) {
        ComponentName component = intent.getComponent();
        String className = component != null ? component.getClassName() : null;
        if (TextUtils.isEmpty(className)) {
            ContentResolver resolver = hostContext.getContentResolver();
            for (ComponentEntry target : receiverMap.values()) {
                for (IntentFilter filter : target.intentFilters) {
                    if (filter.match(resolver, intent, true, "LoadedComponent") > 0) {
                        return (ActivityInfo) target.componentInfo;
                    }
                }
            }
            return null;
        }
        ComponentEntry target = receiverMap.get(className);
        if (target != null && target.componentInfo instanceof ActivityInfo) {
            return (ActivityInfo) target.componentInfo;
        }
        return null;
    }

    public Resources getResources() {
        return resources;
    }

    public Application getApplication() {
        return application;
    }

    public PluginRegistry getRegistry() {
        return registry;
    }

}
