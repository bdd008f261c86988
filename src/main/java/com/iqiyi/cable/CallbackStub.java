/*
 * Acts as the singleton IPCallback binder on the calling side. Each CallbackResult it receives is
 * passed, as its id, result and name, to CableInvocationHandler.dispatchCallback.
 */
package com.iqiyi.cable;

class CallbackStub extends IPCallback.Stub {

  private CallbackStub() {
  }

  static CallbackStub getInstance() {
    return Holder.INSTANCE;
  }

  @Override
  public void onCallback(CallbackResult callback) {
    CableInvocationHandler.dispatchCallback(
        callback.getCallbackId(), callback.getResult(), callback.getCallbackName());
  }

  private static class Holder {
    private static CallbackStub INSTANCE = new CallbackStub();
  }
}
