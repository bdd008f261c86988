/*
 * Drives one ad session through the Cupid native wrapper: load the library, initialise with the
 * application, create the instance, open an episode, register a JSON delegate, fire events, shut
 * the episode and destroy. The vv id from initCupidEpisode is passed to the delegate registration,
 * the events and the shutdown. The export log must hold a line for the episode, the ad event and
 * the shutdown.
 */
package com.velreren.cupid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velreren.cupid.constant.CupidClientType;
import com.velreren.cupid.model.CupidEpisodeParam;
import com.velreren.cupid.model.CupidInitParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the ad wrapper against the SDK's stand-in (stubs/native/cupid.c). */
@RunWith(RobolectricTestRunner.class)
public class CupidTest {

  /**
   * Tries each java.library.path entry with the platform file name for cupid, such as libcupid.so
   * on Linux. An AssertionError names the cause rather than leaving a later link error.
   */
  private static String libraryPath() {
    for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
      File lib = new File(dir, System.mapLibraryName("cupid"));
      if (lib.exists()) {
        return lib.getAbsolutePath();
      }
    }
    throw new AssertionError("libcupid not on java.library.path");
  }

  @Test
  public void adSessionWithAnEpisodeEventsAndSlotJson() throws Exception {
    assertTrue(Cupid.loadLibCupid(libraryPath()));
    Cupid.initialise(RuntimeEnvironment.getApplication());
    Cupid.createCupid(new CupidInitParam(1, CupidClientType.CLIENT_TYPE_GPHONE.value(), "user",
        "uaa", "/tmp/cupid.db", "1.0", 1080, 1920, 480, "15", "key", "agent", "", ""));

    int vvId = Cupid.initCupidEpisode(new CupidEpisodeParam(
        1, 2, (short) 0, false, false, false, "tv42", 0, 4, 1, 0L));
    assertTrue(vvId > 0);

    final List<String> slots = new ArrayList<>();
    Cupid.registerJsonDelegate(3, vvId, new IAdJsonDelegate() {
      @Override
      public void OnSlotReady(String jsonData) {
        slots.add(jsonData);
      }

      @Override
      public void OnSlotFailed(int slotType, int errCode) {
      }
    });
    // These two events are expected to deliver exactly one slot JSON, carrying this vvId and slot
    // type 3 from the registration.
    Cupid.onAdEvent(77, 1);
    Cupid.onVVEvent(vvId, 2);
    assertEquals(1, slots.size());
    JSONObject slot = new JSONObject(slots.get(0));
    assertEquals(vvId, slot.getInt("vvId"));
    assertEquals(3, slot.getInt("slotType"));

    Cupid.shutDownCupidEpisode(vvId);
    // After shutdown, another event for the same vv id must deliver no new slot.
    Cupid.onVVEvent(vvId, 3);
    assertEquals(1, slots.size());
    String log = Cupid.getExportLog();
    assertTrue(log, log.contains("episode vv=" + vvId + " tv=tv42\n")
        && log.contains("ad id=77 event=1\n") && log.contains("shutdown vv=" + vvId + "\n"));
    Cupid.destroyCupid();
  }
}
