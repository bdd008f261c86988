/*
 * Receives a cross-process call's result once dispatchCallback finds it by id.
 */
package com.iqiyi.cable;

/**
 * Last parameter of a module method whose result comes back later: the call goes through
 * {@link IPCable#fetch} and the implementation's result arrives here.
 */
public interface AsyncCallback {
  void onResult(Object result);
}
