/*
 * Takes one BackPopupInfo through its life. It displays only with non-empty content, and an
 * intent: URI action starts the activity that URI names. A copy made through a Parcel keeps the
 * action but does not display, and reset hides the original again while its height stays positive.
 */
package org.velreren.context.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackPopupInfoTest {

  @Test
  public void popupShowsWithContentAndStartsItsAction() {
    Application app = RuntimeEnvironment.getApplication();
    BackPopupInfo info = new BackPopupInfo();
    info.setContent("");
    assertFalse(info.shouldDisplay());
    info.setContent("Back to the app");
    info.setPackageName(app.getPackageName());
    info.setAction("intent:#Intent;component=" + app.getPackageName()
        + "/com.iqiyi.amoeba.ui.MainActivity;end");
    assertTrue(info.shouldDisplay() && info.isActionValid());
    // Once the package name is set, title is expected to equal it.
    assertEquals(app.getPackageName(), info.title);

    assertTrue(info.startAction(app));
    // Robolectric records started activities instead of launching them, so the component parsed
    // from the URI can be read back.
    assertEquals("com.iqiyi.amoeba.ui.MainActivity",
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    Parcel parcel = Parcel.obtain();
    info.writeToParcel(parcel, 0);
    // Rewinds the parcel so that createFromParcel reads from the first byte writeToParcel wrote.
    parcel.setDataPosition(0);
    BackPopupInfo copy = BackPopupInfo.CREATOR.createFromParcel(parcel);
    assertEquals(info.action, copy.action);
    // The copy carries the action, yet it is expected not to display.
    assertFalse(copy.shouldDisplay());
    info.reset();
    assertFalse(info.shouldDisplay());
    assertTrue(info.getHeight() > 0);
  }
}
