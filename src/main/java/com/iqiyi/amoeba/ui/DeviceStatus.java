/*
 * Lists three device states: enabled, permission denied, and receiving.
 */
package com.iqiyi.amoeba.ui;

public enum DeviceStatus {
  ENABLED,
  PERMISSION_DENIED,
  RECEIVING
}
