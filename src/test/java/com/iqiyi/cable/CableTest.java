/*
 * Exercises the Cable module layer in one Robolectric process. getModule returns a proxy typed by
 * an interface, and its calls reach the named implementation through the bridge. A call that gets
 * no answer returns its primitive zero. The bridge refuses incomplete requests, and process names
 * map to provider URIs. Every test calls initWithConfig first.
 */
package com.iqiyi.cable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;


import com.iqiyi.cable.util.ProcessUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CableTest {

  public interface Calc {
    int add(int a, int b);

    void square(int a, AsyncCallback callback);

    void record(String value);
  }

  public interface Counter {
    long count();
  }

  public static class CalcImpl implements Calc {
    /**
     * Static so the test can read what the instance behind the proxy recorded. It is never
     * cleared, so the test checks only the last entry.
     */
    static final List<String> recorded = new ArrayList<>();

    public int add(int a, int b) {
      return a + b;
    }

    public void square(int a, AsyncCallback callback) {
      callback.onResult(a * a);
    }

    public void record(String value) {
      recorded.add(value);
    }
  }

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void proxyCallsTheImplementationThroughTheProvider() {
    Cable.initWithConfig(context, null);
    // The implementation is named by class-name string together with a process suffix, and the
    // proxy is typed by the interface.
    Calc calc = Cable.getModule(Calc.class, CalcImpl.class.getName(), ":p3");

    assertEquals(5, calc.add(2, 3));
    final Object[] result = new Object[1];
    // The callback has run by the time square returns here, so result holds 7 * 7 = 49 when
    // checked.
    calc.square(7, r -> result[0] = r);
    assertEquals(49, result[0]);
    calc.record("sent");
    assertEquals("sent", CalcImpl.recorded.get(CalcImpl.recorded.size() - 1));
  }

  @Test
  public void unansweredCallReturnsTheZeroOfItsPrimitiveType() {
    Cable.initWithConfig(context, null);
    // The named implementation gives no answer, so the proxy returns 0L for the long rather than
    // failing on a null result.
    Counter counter = Cable.getModule(Counter.class, "com.example.MissingCounter", ":p3");

    assertEquals(0L, counter.count());
  }

  @Test
  public void bridgeRefusesIncompleteRequests() throws Exception {
    Cable.initWithConfig(context, null);
    BridgeStub bridge = BridgeStub.getInstance();
    Class[] types = {int.class, int.class};
    Object[] args = {1, 2};
    // query returns null for a null request, a null class name and an empty method name. fetch
    // returns null even for the complete add request.
    assertNull(bridge.query(null));
    assertNull(bridge.query(new CableRequest(null, "add", types, args, null)));
    assertNull(bridge.query(new CableRequest(CalcImpl.class.getName(), "", types, args, null)));
    assertNull(bridge.fetch(new CableRequest(CalcImpl.class.getName(), "add", types, args, null)));

    // a request that crossed a process boundary keeps its primitive parameter types
    Parcel parcel = Parcel.obtain();
    // Writing and reading back through a Parcel keeps the int.class parameter types. The rebuilt
    // request still runs add(1, 2) and gives 3.
    new CableRequest(CalcImpl.class.getName(), "add", types, args, null).writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    CableRequest request = CableRequest.CREATOR.createFromParcel(parcel);
    parcel.recycle();
    assertEquals(3, bridge.query(request).getResult());
  }

  @Test
  public void processNamesAndTheirProviderUris() {
    Cable.initWithConfig(context, null);
    String pkg = context.getPackageName();
    // A null name and the bare package both count as the current process, while ":p1" does not.
    assertTrue(ProcessUtils.isCurrentProcess(context, null));
    assertTrue(ProcessUtils.isCurrentProcess(context, pkg));
    assertFalse(ProcessUtils.isCurrentProcess(context, ":p1"));

    // The main process maps to pkg + ".cable". A ":suffix" is appended after a dot, with dots
    // inside it turned into "_". A name starting with ':' takes the current package, so ":a.b"
    // gives pkg + ".cable.a_b".
    assertEquals("content://" + pkg + ".cable/bridge", CableProvider.getUri(pkg).toString());
    assertEquals("content://" + pkg + ".cable.p1/bridge", CableProvider.getUri(pkg + ":p1").toString());
    assertEquals("content://" + pkg + ".cable.a_b/bridge", CableProvider.getUri(":a.b").toString());
  }
}
