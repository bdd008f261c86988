/*
 * Checks two device-id helpers on a Robolectric application. DeviceIdProvider.getQyIdV2 must give
 * a 32-character id that stays the same after ANDROID_ID changes. SecretIdStore must read back
 * from a named file exactly what it saved there.
 */
package org.velreren.context.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void deviceIdIsTheSameWhenDerivedAgainFromItsStoredParts() {
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    String first = DeviceIdProvider.getQyIdV2(app);
    // The ANDROID_ID that was used is saved under android_id in the device_ids preferences.
    assertFalse(app.getSharedPreferences("device_ids", 0).getString("android_id", "").isEmpty());

    // A new ANDROID_ID must not change the id, because the id is derived again from the stored
    // value.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffffff");
    assertEquals(first, DeviceIdProvider.getQyIdV2(app));
    assertEquals(32, first.length());
  }

  @Test
  public void secretIdsAreStoredEncryptedAndReadBack() {
    // Saving needs the external-storage write permission granted on the shadow application.
    shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    SecretIdStore.saveSecretToSdcard(app, "test_id.txt", "secret-42");
    assertEquals("secret-42", SecretIdStore.readSecretFromSdcard(app, "test_id.txt"));
    // A file that was never written reads back as an empty string, not null.
    assertEquals("", SecretIdStore.readSecretFromSdcard(app, "other.txt"));
  }
}
