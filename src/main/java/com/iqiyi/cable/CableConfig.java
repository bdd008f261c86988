/*
 * Holds process-wide settings as static state. It stores one CableConfig instance whose
 * overridable getters supply the debug flag, retry count, async and strict-mode switches, logger,
 * maximum transfer size, and default return values. It also stores the ModuleProvider and
 * CallbackWrapper, which BridgeStub reads and skips while they are null. getInstance throws until
 * setInstance has run, which Cable.initWithConfig does.
 */
package com.iqiyi.cable;

import com.iqiyi.cable.util.CableChecks;
import com.iqiyi.cable.util.CableLogger;

import java.lang.reflect.Array;

public class CableConfig {

  private static CableConfig instance;

  private static ModuleProvider moduleProvider;

  private static CallbackWrapper callbackWrapper;

  public static CableConfig getInstance() {
    CableChecks.checkNotNull(instance, "Cable not init");
    return instance;
  }

  public static void setInstance(CableConfig instance) {
    // A null argument installs a plain CableConfig, so getInstance never returns null after this
    // call.
    CableConfig.instance = instance == null ? CableConfig.createDefault() : instance;
  }

  public static ModuleProvider getModuleProvider() {
    return moduleProvider;
  }

  public static CallbackWrapper getCallbackWrapper() {
    return callbackWrapper;
  }

  private static CableConfig createDefault() {
    return new CableConfig();
  }

  public Object defaultValue(Class<?> returnType) {
    if (returnType.isPrimitive()) {
      if (returnType == void.class) {
        return null;
      } else if (returnType == boolean.class) {
        return false;
      } else {
        return Array.get(Array.newInstance(returnType, 1), 0);
      }
    } else if (returnType == String.class) {
      return "";
    } else if (returnType.isArray()) {
      return Array.newInstance(returnType.getComponentType(), 0);
    }
    return null;
  }

  public boolean isDebug() {
    return false;
  }

  public int getRetryCount() {
    return 0;
  }

  public boolean isAsyncEnabled() {
    return true;
  }

  public boolean isStrictMode() {
    return false;
  }

  public Logger getLogger() {
    return new CableLogger.AndroidLogger();
  }

  public int getMaxTransferSize() {
    // 200 * 1024 * 4 evaluates to 819200.
    return 200 * 1024 * 4;
  }

  public interface Logger {
    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg);
  }

  public interface CallbackWrapper {

    AsyncCallback wrapArgument(Object callback);

    Object unwrapArgument(AsyncCallback callback);
  }

  /**
   * Supplies the implementation for a class name before it is created by reflection.
   */
  public interface ModuleProvider {
    Object provide(String targetName);
  }
}
