package com.iqiyi.cable;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.iqiyi.cable.util.ProcessUtils;

@SuppressLint("Registered")
public class CableProvider extends ContentProvider {

  private static final String CONTENT_URI_MAIN = "content://%s.cable/bridge";

  private static final String CONTENT_URI_SUB = "content://%s.cable.%s/bridge";

  /**
   * Keeps the part after the last colon and turns dots into underscores. For example,
   * "com.app:remote" gives "remote", "a:b.c" gives "b_c", and "com.app.worker" without a colon
   * gives "com_app_worker".
   */
  private static String getSimpleProcessNameAlias(String processName) {
    if (processName.contains(":")) {
      processName = processName.substring(processName.lastIndexOf(":") + 1);
    }
    if (processName.contains(".")) {
      processName = processName.replaceAll("\\.", "_");
    }
    return processName;
  }

  public static Uri getUri(String targetProcessName) {
    String alias = null;
    if (!ProcessUtils.isPackageName(Cable.getContext(), targetProcessName)) {
      alias = getSimpleProcessNameAlias(targetProcessName);
    }

    final String packageName = Cable.getContext().getPackageName();

    return Uri.parse(
        TextUtils.isEmpty(alias) ?
            String.format(CONTENT_URI_MAIN, packageName)
            : String.format(CONTENT_URI_SUB, packageName, alias)
    );
  }

  @Override
  public boolean onCreate() {
    // Every provider instance calls this, so each process that hosts one gets its context set and
    // a default config installed.
    Cable.init(getContext());
    return false;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // Uri, projection and selection are ignored: each query returns a new cursor wrapping the same
    // singleton stub.
    return BridgeCursor.create(BridgeStub.getInstance());
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException("Not yet implemented");
  }

  @Keep
  public static class P0 extends CableProvider {
    public P0() {
    }
  }

  @Keep
  public static class P1 extends CableProvider {
    public P1() {
    }
  }

  @Keep
  public static class P2 extends CableProvider {
    public P2() {
    }
  }

  @Keep
  public static class P3 extends CableProvider {
    public P3() {
    }
  }

  @Keep
  public static class P4 extends CableProvider {
    public P4() {
    }
  }

  @Keep
  public static class P5 extends CableProvider {
    public P5() {
    }
  }

  @Keep
  public static class P6 extends CableProvider {
    public P6() {
    }
  }

  @Keep
  public static class P7 extends CableProvider {
    public P7() {
    }
  }

  @Keep
  public static class P8 extends CableProvider {
    public P8() {
    }
  }

  @Keep
  public static class P9 extends CableProvider {
    public P9() {
    }
  }

  @Keep
  public static class P10 extends CableProvider {
    public P10() {
    }
  }

  @Keep
  public static class P11 extends CableProvider {
    public P11() {
    }
  }

  @Keep
  public static class P12 extends CableProvider {
    public P12() {
    }
  }

  @Keep
  public static class P13 extends CableProvider {
    public P13() {
    }
  }

  @Keep
  public static class P14 extends CableProvider {
    public P14() {
    }
  }

  @Keep
  public static class P15 extends CableProvider {
    public P15() {
    }
  }

  @Keep
  public static class P16 extends CableProvider {
    public P16() {
    }
  }

  @Keep
  public static class P17 extends CableProvider {
    public P17() {
    }
  }

  @Keep
  public static class P18 extends CableProvider {
    public P18() {
    }
  }

  @Keep
  public static class P19 extends CableProvider {
    public P19() {
    }
  }

  @Keep
  public static class P20 extends CableProvider {
    public P20() {
    }
  }

  @Keep
  public static class P21 extends CableProvider {
    public P21() {
    }
  }

  @Keep
  public static class P22 extends CableProvider {
    public P22() {
    }
  }

  @Keep
  public static class P23 extends CableProvider {
    public P23() {
    }
  }

  @Keep
  public static class P24 extends CableProvider {
    public P24() {
    }
  }

  @Keep
  public static class P25 extends CableProvider {
    public P25() {
    }
  }

  @Keep
  public static class P26 extends CableProvider {
    public P26() {
    }
  }

  @Keep
  public static class P27 extends CableProvider {
    public P27() {
    }
  }

  @Keep
  public static class P28 extends CableProvider {
    public P28() {
    }
  }

  @Keep
  public static class P29 extends CableProvider {
    /**
     * P29 is the last of the thirty interchangeable subclasses; each adds nothing beyond its class
     * identity.
     */
    public P29() {
    }
  }

}
