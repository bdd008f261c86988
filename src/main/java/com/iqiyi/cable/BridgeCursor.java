/*
 * Serves as a one-column MatrixCursor with no rows, whose only payload is an IBinder stored in its
 * extras Bundle under a fixed key. create is used on the provider side to answer a query.
 * extractBinder is used by the caller to read the binder back, and it returns null for a null
 * cursor.
 */
package com.iqiyi.cable;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.BundleCompat;

public class BridgeCursor extends MatrixCursor {

  private static final String[] COLUMNS = {"bridge"};
  private static final String KEY_BRIDGE = "KEY_BRIDGE";

  private Bundle extras = new Bundle();

  private BridgeCursor(String[] columnNames, IBinder bridge) {
    super(columnNames);
    // BundleCompat stores the binder in a way that also works on API levels where Bundle has no
    // putBinder.
    BundleCompat.putBinder(extras, KEY_BRIDGE, bridge);
  }

  @Override
  public Bundle getExtras() {
    return extras;
  }

  static IBinder extractBinder(Cursor response) {
    if (response != null) {
      final Bundle responseExtras = response.getExtras();
      return BundleCompat.getBinder(responseExtras, KEY_BRIDGE);
    }
    return null;
  }

  static MatrixCursor create(IBinder bridge) {
    return new BridgeCursor(COLUMNS, bridge);
  }
}
