/*
 * Checks the broadcasts that AppStatusMonitor sends as an activity lifecycle callback.
 * ENTER_FOREGROUND goes out on the first resume, and ENTER_BACKGROUND only once every started
 * activity has stopped. While the keyguard is in restricted input mode, nothing is sent.
 * broadcasts() lists every action the shadow application has seen, in order, so each assertion
 * covers the whole history of the test.
 */
package org.velreren.context.monitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A fresh monitor on a plain Application, so no other test's activities are counted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStatusMonitorTest {

  private static final String FOREGROUND = "com.velreren.video.action.ENTER_FOREGROUND";
  private static final String BACKGROUND = "com.velreren.video.action.ENTER_BACKGROUND";

  private final Application app = RuntimeEnvironment.getApplication();

  private List<String> broadcasts() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      actions.add(intent.getAction());
    }
    return actions;
  }

  @Test
  public void foregroundOnResumeAndBackgroundWhenAllActivitiesStop() {
    app.registerActivityLifecycleCallbacks(new AppStatusMonitor());
    ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
    // create and start alone send nothing; the foreground broadcast waits for resume.
    assertEquals(Arrays.asList(), broadcasts());
    first.resume();
    assertEquals(Arrays.asList(FOREGROUND), broadcasts());

    // setup takes the second activity through create, start and resume, and that resume sends no
    // second foreground broadcast because the app is already in front.
    ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
    first.pause().stop();
    // The second activity is still started, so stopping the first sends nothing.
    assertEquals(Arrays.asList(FOREGROUND), broadcasts());
    second.pause().stop();
    assertEquals(Arrays.asList(FOREGROUND, BACKGROUND), broadcasts());
  }

  @Test
  public void noForegroundWhileTheScreenIsLocked() {
    app.registerActivityLifecycleCallbacks(new AppStatusMonitor());
    KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    // With the keyguard in restricted input mode, even a full setup including resume must send no
    // broadcast.
    shadowOf(keyguard).setinRestrictedInputMode(true);
    Robolectric.buildActivity(Activity.class).setup();
    assertEquals(Arrays.asList(), broadcasts());
  }
}
