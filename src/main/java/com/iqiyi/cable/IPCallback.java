/*
 * Hand-written binder interface in the shape AIDL generates. Stub is the receiving side, extended
 * by the caller's callback object, and Proxy2 is the sending side used from another process. A
 * call marshals the interface token, a presence flag and the CallbackResult and sends them
 * one-way. Stub.onTransact checks the token and reads the rest back in that order before calling
 * onCallback.
 */
package com.iqiyi.cable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the callee's process hands the result of a fetch call back to
 * the caller's {@link CallbackStub}. One-way, as the caller does not wait for it.
 */
public interface IPCallback extends IInterface {

  void onCallback(CallbackResult result) throws RemoteException;

  abstract class Stub extends Binder implements IPCallback {
    private static final String DESCRIPTOR = "com.iqiyi.cable.IPCallback";
    /**
     * Stub and Proxy2 both use this code; 1 is the first transaction code Binder leaves to user
     * interfaces.
     */
    static final int TRANSACTION_onCallback = 1;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IPCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In the same process the local object is returned and calls skip marshalling; otherwise
      // Proxy2 marshals them.
      IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
      if (iInterface instanceof IPCallback) {
        return (IPCallback) iInterface;
      }
      return new Proxy2(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          // Answers Binder's standard query for the interface descriptor.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onCallback:
          data.enforceInterface(DESCRIPTOR);
          // The leading int mirrors Proxy2's presence flag: 0 means a null result, and any other
          // value means a CallbackResult follows.
          onCallback(data.readInt() != 0 ? CallbackResult.CREATOR.createFromParcel(data) : null);
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy2 implements IPCallback {
      private final IBinder remote;

      Proxy2(IBinder remote) {
        this.remote = remote;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onCallback(CallbackResult result) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (result != null) {
            data.writeInt(1);
            result.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // FLAG_ONEWAY returns at once without waiting for the callee, which is why the reply
          // parcel can be null.
          remote.transact(TRANSACTION_onCallback, data, null, IBinder.FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }
    }
  }
}
