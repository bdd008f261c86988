/*
 * Parcelable triple of callback id, result and callback name that IPCallback.onCallback carries
 * back, matching the three arguments of CableInvocationHandler.dispatchCallback.
 */
package com.iqiyi.cable;

import android.os.Parcel;
import android.os.Parcelable;

/** The result of a fetch call on its way back to the caller, tagged with the callback's id. */
public class CallbackResult implements Parcelable {

  private final int callbackId;
  private final Object result;
  private final String callbackName;

  public CallbackResult(int callbackId, Object result, String callbackName) {
    this.callbackId = callbackId;
    this.result = result;
    this.callbackName = callbackName;
  }

  public int getCallbackId() {
    return callbackId;
  }

  public Object getResult() {
    return result;
  }

  public String getCallbackName() {
    return callbackName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match createFromParcel: id, result, then name.
    dest.writeInt(callbackId);
    dest.writeValue(result);
    dest.writeString(callbackName);
  }

  public static final Creator<CallbackResult> CREATOR = new Creator<CallbackResult>() {
    @Override
    public CallbackResult createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, which keeps these reads in the order they were
      // written.
      return new CallbackResult(
          in.readInt(), in.readValue(CallbackResult.class.getClassLoader()), in.readString());
    }

    @Override
    public CallbackResult[] newArray(int size) {
      return new CallbackResult[size];
    }
  };
}
