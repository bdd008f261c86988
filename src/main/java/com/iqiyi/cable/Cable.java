/*
 * Serves as the static entry point. initWithConfig stores the application context and the config,
 * where null selects the default config. It must run before getContext, getModule or isEnabled,
 * because those fail the "Cable not init" check otherwise. getModule returns a
 * java.lang.reflect.Proxy for the given interface. Its calls go to a CableInvocationHandler bound
 * to the target process name and module name. Proxies are cached by name for the life of the
 * process.
 */
package com.iqiyi.cable;

import android.content.Context;

import com.iqiyi.cable.util.CableChecks;
import com.iqiyi.cable.util.CableLogger;
import com.iqiyi.cable.util.ProcessUtils;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cable {

  private static final Map<String, Object> moduleCache = new ConcurrentHashMap<>();

  private static Context appContext;

  public static Context getContext() {
    CableChecks.checkNotNull(appContext, "Cable not init");
    return appContext;
  }

  public static <Interface> Interface getModule(
      Class<Interface> clazz, String name, String targetProcessName) {

    if (ProcessUtils.isCurrentProcess(getContext(), targetProcessName)) {
      // Only a warning is logged: a proxy is still returned even when the target is the current
      // process.
      CableLogger.warn("Cable", "getModule isCurrentProcess");
    }

    return createProxy(clazz, name, targetProcessName);
  }

  static void init(Context context) {
    initWithConfig(context, null);
  }

  public static void initWithConfig(Context context, CableConfig config) {
    appContext = context;
    CableConfig.setInstance(config);
  }

  private static <Interface> Interface createProxy(
      Class<Interface> clazz, String name, final String targetProcessName) {

    // The cache is keyed by name alone. A later call with the same name gets the first proxy back,
    // whatever interface or target process it passes.
    if (moduleCache.containsKey(name)) {
      final Object module = moduleCache.get(name);
      if (module != null) {
        @SuppressWarnings("unchecked")
        final Interface cachedModule = (Interface) module;
        return cachedModule;
      }
    }

    final Object module = Proxy.newProxyInstance(
        clazz.getClassLoader(),
        new Class<?>[]{clazz},
        new CableInvocationHandler(targetProcessName, name));
    moduleCache.put(name, module);

    @SuppressWarnings("unchecked")
    final Interface wrappedModule = (Interface) module;
    return wrappedModule;
  }

  /**
   * Reports the config's debug flag, which is false in the default config.
   */
  public static boolean isEnabled() {
    return CableConfig.getInstance().isDebug();
  }
}
