/*
 * Carries one module call's return value across a binder. The private constructor leaves wrap as
 * the only way to build one. The value travels through writeValue and readValue, so it must be a
 * type a Parcel can hold; null passes through as null.
 */
package com.iqiyi.cable;

import android.os.Parcel;
import android.os.Parcelable;

/** The return value of a module call. */
public class CableResponse implements Parcelable {

  private final Object result;

  private CableResponse(Object result) {
    this.result = result;
  }

  public static CableResponse wrap(Object result) {
    return new CableResponse(result);
  }

  public Object getResult() {
    return result;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(result);
  }

  public static final Creator<CableResponse> CREATOR = new Creator<CableResponse>() {
    @Override
    public CableResponse createFromParcel(Parcel in) {
      return new CableResponse(in.readValue(CableResponse.class.getClassLoader()));
    }

    @Override
    public CableResponse[] newArray(int size) {
      return new CableResponse[size];
    }
  };
}
