/*
 * Each proxy gets one handler bound to a target process and an implementation name. invoke builds
 * the request, checks its size, picks fetch, send or query, and retries on RemoteException after
 * dropping the cached bridge. Callbacks wait in a static map, under ids from a static counter,
 * until dispatchCallback removes and fires them. When retries run out, the call either throws in
 * strict mode or returns the configured default for its return type.
 */
package com.iqiyi.cable;

import android.database.Cursor;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.iqiyi.cable.util.CableLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handler behind a module proxy: turns each call into a {@link CableRequest} and hands it to the
 * target process's bridge, found by querying its {@link CableProvider}. A call whose last
 * argument is a callback goes through fetch (the callback waits here under an id until
 * {@link #dispatchCallback}); a void call without one goes one-way through send when async calls
 * are enabled; any other call goes through query and returns the implementation's result.
 */
class CableInvocationHandler implements InvocationHandler {

  private static final String TAG = "Invocation";

  /**
   * Static and shared by all handlers, because one CallbackStub binder brings back every result
   * and dispatchCallback has only the id to find the waiting callback.
   */
  private static final Map<Integer, AsyncCallback> callbacks = new ConcurrentHashMap<>();

  /**
   * incrementAndGet starts at 1, so an id of 0 means no callback was registered.
   */
  private static final AtomicInteger callbackIds = new AtomicInteger();

  private final String targetProcessName;

  private final String targetName;

  /**
   * Cleared on any RemoteException, so the next attempt asks the provider again. Threads racing
   * here only repeat the lookup.
   */
  private volatile IPCable bridge;

  CableInvocationHandler(String targetProcessName, String targetName) {
    this.targetProcessName = targetProcessName;
    this.targetName = targetName;
  }

  static void dispatchCallback(int callbackId, Object result, String callbackName) {
    // remove rather than get, so a callback fires at most once and a late or repeated result for
    // the same id is only logged.
    final AsyncCallback callback = callbacks.remove(callbackId);
    if (callback == null) {
      CableLogger.warn(TAG, "no callback %d for %s", callbackId, callbackName);
      return;
    }
    callback.onResult(result);
  }

  private IPCable getBridge() throws RemoteException {
    IPCable current = bridge;
    if (current == null) {
      // The target process's provider answers with a cursor carrying the bridge binder; the cursor
      // is closed even when extraction throws.
      final Cursor cursor = Cable.getContext().getContentResolver()
          .query(CableProvider.getUri(targetProcessName), null, null, null, null);
      try {
        current = IPCable.Stub.asInterface(BridgeCursor.extractBinder(cursor));
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      if (current == null) {
        // A missing bridge is raised as RemoteException, so invoke's retry loop treats it like a
        // dead one.
        throw new RemoteException("no bridge in process " + targetProcessName);
      }
      bridge = current;
    }
    return current;
  }

  private static void checkSize(CableConfig config, CableRequest request) {
    final Parcel parcel = Parcel.obtain();
    try {
      // Serialized only to measure the size; an oversized request is logged but still sent.
      request.writeToParcel(parcel, 0);
      if (parcel.dataSize() > config.getMaxTransferSize()) {
        CableLogger.warn(TAG, "%s request too large: %d bytes", request, parcel.dataSize());
      }
    } finally {
      parcel.recycle();
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) {
    final CableConfig config = CableConfig.getInstance();
    final Class<?>[] paramTypes = method.getParameterTypes();
    // Cloned because the callback argument is replaced by its id below, which must not change the
    // caller's array. A call with no arguments gives an empty array and last of -1.
    final Object[] callArgs = args == null ? new Object[0] : args.clone();
    final int last = callArgs.length - 1;

    AsyncCallback callback = null;
    if (last >= 0 && callArgs[last] instanceof AsyncCallback) {
      callback = (AsyncCallback) callArgs[last];
    } else if (last >= 0 && callArgs[last] != null && CableConfig.getCallbackWrapper() != null) {
      // the wrapper turns an app's own callback type into an AsyncCallback (null: not a callback)
      callback = CableConfig.getCallbackWrapper().wrapArgument(callArgs[last]);
    }

    IBinder callbackBinder = null;
    int callbackId = 0;
    if (callback != null) {
      callbackId = callbackIds.incrementAndGet();
      callbacks.put(callbackId, callback);
      // Only the int id crosses the process; the callee gets the stub binder alongside it to send
      // the result back.
      callArgs[last] = callbackId;
      callbackBinder = CallbackStub.getInstance().asBinder();
    }

    final CableRequest request =
        new CableRequest(targetName, method.getName(), paramTypes, callArgs, callbackBinder);
    checkSize(config, request);
    // One-way needs all three: no callback, a void return and async enabled. Such a call gets no
    // response.
    final boolean oneWay =
        callback == null && method.getReturnType() == void.class && config.isAsyncEnabled();

    // Runs attempts 0 through getRetryCount(), so 2 retries mean up to three tries. The loop is
    // left only by return or throw.
    for (int attempt = 0; ; attempt++) {
      try {
        final IPCable cable = getBridge();
        CableResponse response = null;
        if (callbackBinder != null) {
          response = cable.fetch(request);
        } else if (oneWay) {
          cable.send(request);
        } else {
          response = cable.query(request);
        }
        CableLogger.debug(TAG, "%s -> %s", request, response);
        // A one-way send or a null response returns the configured default for the method's return
        // type.
        return response != null ? response.getResult() : config.defaultValue(method.getReturnType());
      } catch (RemoteException e) {
        bridge = null;
        if (attempt >= config.getRetryCount()) {
          CableLogger.error(TAG, "%s failed: %s", request, e);
          // The registered callback is dropped, so no result can reach it after the call has
          // failed.
          callbacks.remove(callbackId);
          if (config.isStrictMode()) {
            throw new IllegalStateException(request + " failed", e);
          }
          return config.defaultValue(method.getReturnType());
        }
      }
    }
  }
}
