/*
 * Parcelable form of a module call, built by CableInvocationHandler and handed to the bridge.
 * writeToParcel and CREATOR must agree field by field. Parameter types travel as names and are
 * resolved again on reading: primitives through a fixed table, other types through this class's
 * loader.
 */
package com.iqiyi.cable;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One module call: the implementation's class name, the method and its parameter types, the
 * arguments and, for a fetch call, the binder of the caller's {@link CallbackStub} (the callback
 * argument itself is then replaced by its id).
 */
public class CableRequest implements Parcelable {

  /**
   * Class.forName cannot resolve primitive names such as "int", so typeOf matches these by name
   * first.
   */
  private static final Class<?>[] PRIMITIVES = {boolean.class, byte.class, char.class, short.class,
      int.class, long.class, float.class, double.class, void.class};

  private final String className;
  private final String methodName;
  private final Class[] paramTypes;
  private final Object[] args;
  private final IBinder callbackBinder;

  public CableRequest(String className, String methodName, Class[] paramTypes, Object[] args,
      IBinder callbackBinder) {
    this.className = className;
    this.methodName = methodName;
    this.paramTypes = paramTypes;
    this.args = args;
    this.callbackBinder = callbackBinder;
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public Class[] getParamTypes() {
    return paramTypes;
  }

  public Object[] getArgs() {
    return args;
  }

  public IBinder getCallbackBinder() {
    return callbackBinder;
  }

  @Override
  public String toString() {
    return className + "." + methodName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(className);
    dest.writeString(methodName);
    // The order must match createFromParcel: class name, method name, type count, each type's
    // name, the argument array, then the callback binder.
    dest.writeInt(paramTypes.length);
    for (Class<?> type : paramTypes) {
      // Types go by name because Class objects cannot be written into a Parcel.
      dest.writeString(type.getName());
    }
    // writeArray accepts only values a Parcel can write, so every argument must be one of those
    // types.
    dest.writeArray(args);
    dest.writeStrongBinder(callbackBinder);
  }

  private static Class<?> typeOf(String name) {
    for (Class<?> primitive : PRIMITIVES) {
      if (primitive.getName().equals(name)) {
        return primitive;
      }
    }
    try {
      // initialize is false, so resolving a type does not run its static initializers. An unknown
      // name fails the whole read with IllegalArgumentException.
      return Class.forName(name, false, CableRequest.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static final Creator<CableRequest> CREATOR = new Creator<CableRequest>() {
    @Override
    public CableRequest createFromParcel(Parcel in) {
      String className = in.readString();
      String methodName = in.readString();
      Class[] types = new Class[in.readInt()];
      for (int i = 0; i < types.length; i++) {
        types[i] = typeOf(in.readString());
      }
      // Arguments are read with this class's loader, which must be able to see any Parcelable or
      // Serializable argument class.
      Object[] args = in.readArray(CableRequest.class.getClassLoader());
      return new CableRequest(className, methodName, types, args, in.readStrongBinder());
    }

    @Override
    public CableRequest[] newArray(int size) {
      return new CableRequest[size];
    }
  };
}
