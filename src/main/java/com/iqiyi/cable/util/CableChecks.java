/*
 * Argument check that throws NullPointerException with the given message, and otherwise returns
 * its argument for chaining.
 */
package com.iqiyi.cable.util;

public class CableChecks {

  private CableChecks() {
  }

  public static <T> T checkNotNull(T reference, String message) {
    if (reference == null) {
      throw new NullPointerException(message);
    }
    return reference;
  }
}
