/*
 * Runs, on the binder side of IPCable, method calls described by a CableRequest, using reflection.
 * Both query and fetch validate the request and resolve the target object, first through the
 * configured ModuleProvider and then through a per-class-name cache of instances built with the
 * no-arg constructor. They then look up the public method by name and parameter types, invoke it,
 * and wrap the return value in a CableResponse. fetch handles asynchronous calls. The last
 * argument arrives as an integer callback id and is swapped for an AsyncCallback, which sends a
 * CallbackResult back through the caller's IPCallback binder. If validation or invocation fails,
 * the caller receives onCallback(null). send runs query and discards its result.
 */
package com.iqiyi.cable;

import android.os.RemoteException;
import android.text.TextUtils;

import com.iqiyi.cable.util.CableLogger;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BridgeStub extends IPCable.Stub {

  /**
   * Keyed by class name; binder calls can arrive on several threads, so the map is concurrent.
   */
  private static final Map<String, Object> instanceCache = new ConcurrentHashMap<>();

  private BridgeStub() {
  }

  static BridgeStub getInstance() {
    return Holder.INSTANCE;
  }

  /**
   * Provider results are returned as they are and never cached. Only instances created here by
   * reflection are kept for reuse. This requires a public no-arg constructor, and otherwise throws
   * the declared exceptions.
   */
  private Object resolveTarget(String targetName)
      throws ClassNotFoundException, IllegalAccessException, InstantiationException {

    final CableConfig.ModuleProvider provider = CableConfig.getModuleProvider();
    if (provider != null) {
      final Object target = provider.provide(targetName);
      if (target != null) {
        return target;
      }
    }

    if (instanceCache.containsKey(targetName)) {
      return instanceCache.get(targetName);
    }

    final Class<?> clazz = Class.forName(targetName);
    //noinspection ClassNewInstance
    final Object instance = clazz.newInstance();
    instanceCache.put(targetName, instance);

    return instance;
  }

  private void wrapCallback(Object[] args) {
    final CableConfig.CallbackWrapper wrapper = CableConfig.getCallbackWrapper();
    if (wrapper != null) {
      // Assumes the last argument is the AsyncCallback that fetch just put there. It is replaced
      // with the wrapper's own object, so the target method can declare its own callback type.
      final AsyncCallback callback = (AsyncCallback) args[args.length - 1];
      args[args.length - 1] = wrapper.unwrapArgument(callback);
    }
  }

  /**
   * Checks the fields in order and logs only the first failure: null request, null class name,
   * then empty method name.
   */
  private boolean validate(CableRequest invoker) {
    String errMsg = null;
    if (invoker == null) {
      errMsg = "invocation null";
    } else if (invoker.getClassName() == null) {
      errMsg = "mImplClass null";
    } else if (TextUtils.isEmpty(invoker.getMethodName())) {
      errMsg = "mMethodName null";
    }

    if (errMsg == null) {
      return true;
    } else {
      CableLogger.warn("Bridge", errMsg);
      return false;
    }
  }

  @Override
  public CableResponse query(CableRequest invoker) {
    if (!validate(invoker)) {
      return null;
    }

    final String methodName = invoker.getMethodName();
    final String targetName = invoker.getClassName();
    final Object[] args = invoker.getArgs();
    final Class[] paramTypes = invoker.getParamTypes();
    try {
      Object target = resolveTarget(targetName);
      final Method method =
          target.getClass()
              .getMethod(methodName, paramTypes);

      final Object ret = method.invoke(target, args);
      // Any failure, including a missing class or method or an exception thrown by the target,
      // ends in the catch below, which logs it and returns null.
      return CableResponse.wrap(ret);
    } catch (Exception e) {
      CableLogger.error("Bridge", "invoke err %s", e);
    }

    return null;
  }

  @Override
  public CableResponse fetch(CableRequest invoker) throws RemoteException {
    if (invoker.getCallbackBinder() == null) {
      CableLogger.error("Bridge", "isNotAsyncInvocation %s", invoker);
      return null;
    }

    final IPCallback callbackInterface =
        IPCallback.Stub.asInterface(invoker.getCallbackBinder());

    if (!validate(invoker)) {
      callbackInterface.onCallback(null);
      return null;
    }

    final String targetName = invoker.getClassName();
    final String methodName = invoker.getMethodName();
    // For example, class com.a.B with method load gives the callback name "com.a.B.load".
    final String callbackName = targetName + "." + methodName;
    final Object[] args = invoker.getArgs();
    final Class[] paramTypes = invoker.getParamTypes();
    // The caller sends an integer id in the last slot instead of a callback object. For example,
    // args ["x", 7] become ["x", callback], and results come back as CallbackResult(7, ret, name).
    final int callbackId = (Integer) args[args.length - 1];

    try {
      final Object target = resolveTarget(targetName);
      final Method method = target.getClass().getMethod(methodName, paramTypes);
      args[args.length - 1] = new AsyncCallback() {
        @Override
        public void onResult(Object ret) {
          try {
            CallbackResult response = new CallbackResult(callbackId, ret, callbackName);
            callbackInterface.onCallback(response);
          } catch (Exception e) {
            CableLogger.error("Bridge", "callback err %s", e);
          }
        }
      };
      if (paramTypes[args.length - 1] != AsyncCallback.class) {
        // that means arg has been wrapped before
        wrapCallback(args);
      }

      final Object ret = method.invoke(target, args);
      return CableResponse.wrap(ret);
    } catch (Exception e) {
      CableLogger.error("Bridge", "invokeAsync err %s", e);
      // The caller is also notified with null on failure, so a pending async call still gets an
      // answer.
      callbackInterface.onCallback(null);
    }
    return null;
  }

  @Override
  public void send(CableRequest invoker) throws RemoteException {
    // A one-way call: the same reflective path as query, with the return value dropped.
    query(invoker);
  }

  /**
   * Holder idiom: the instance is created when getInstance first loads this class, and class
   * loading makes that thread-safe.
   */
  private static class Holder {
    private static BridgeStub INSTANCE = new BridgeStub();
  }
}
