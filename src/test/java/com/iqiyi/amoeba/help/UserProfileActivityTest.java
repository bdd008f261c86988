/*
 * Robolectric tests of the profile screen reached from the main screen's profile button. Each test
 * opens it through openProfile and moves the avatar picker by smooth-scrolling its RecyclerView
 * while idling the main looper for the snap. It then saves or backs out, and checks the stored
 * avatar id and name, the local Wi-Fi Direct device and the main screen.
 */
package com.iqiyi.amoeba.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.sdk.manager.WifiDirectManager;
import com.iqiyi.amoeba.ui.MainActivity;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.shareeasy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Before
    public void setUp() {
        // The screens' stats write to the session store; AppContext gives it its preferences once
        // the stats part is joined to the app's start.
    }

    @Test
    public void pickedAvatarAndNameAreSavedAndShownByLauncher() throws Exception {
        // The stored name is seeded so that the edit field can be checked to start from it.
        AppPreferences.getInstance().setDeviceName("Old");
        ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = launcher.get();
        UserProfileActivity profile = openProfile(main);
        assertEquals("Profile", ((TextView) profile.findViewById(R.id.tv_page_title)).getText().toString());
        EditText name = profile.findViewById(R.id.et_device_name);
        assertEquals("Old", name.getText().toString());

        // One step forward from the default avatar lands on id 1, as the assertions below expect.
        flingToNextAvatar(profile);
        name.setText("Desk");
        profile.findViewById(R.id.btn_save).performClick();

        assertTrue(profile.isFinishing());
        assertEquals(1, AppPreferences.getInstance().getAvatarId());
        assertEquals("Desk", AppPreferences.getInstance().getDeviceName());
        assertEquals("Desk", WifiDirectManager.getInstance().getLocalDevice().getName());
        // The local device's flags carry the avatar id, 1 here.
        assertEquals(1, WifiDirectManager.getInstance().getLocalDevice().getFlags());
        // The main screen is paused and resumed before its name and avatar views are read.
        launcher.pause().resume();
        assertEquals("Desk", ((TextView) main.findViewById(R.id.tv_device_name)).getText().toString());
        ImageView avatar = main.findViewById(R.id.iv_avatar);
        assertEquals(R.drawable.avatar_1, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pickerWrapsFromLastToFirstAvatarAndBackSavesNothing() throws Exception {
        // Starting at avatar 4, one step forward wraps the picker to index 0.
        AppPreferences.getInstance().setAvatarId(4);
        UserProfileActivity profile = openProfile((MainActivity) StartApp.launch());

        AvatarOverFlyingLayoutManager layoutManager = flingToNextAvatar(profile);
        assertEquals(0, layoutManager.getCurrentIndex());
        profile.findViewById(R.id.button_back).performClick();

        assertTrue(profile.isFinishing());
        // Back leaves the stored id at 4 even though the picker shows index 0.
        assertEquals(4, AppPreferences.getInstance().getAvatarId());
    }

    @Test
    public void pickerFlungBackByAllAvatarsSavesTheFirst() throws Exception {
        UserProfileActivity profile = openProfile((MainActivity) StartApp.launch());
        RecyclerView avatars = profile.findViewById(R.id.rv_avatar);
        shadowOf(Looper.getMainLooper()).idle();
        // One avatar's width minus the overlap is the distance between neighbouring avatars.
        int spacing = avatars.getChildAt(0).getWidth() - profile.getResources().getDimensionPixelSize(R.dimen.profile_avatar_overlap);
        // Scrolling left by that distance times the number of avatars covers at least the whole
        // list, so it ends on the first avatar from any start.
        avatars.smoothScrollBy(-spacing * avatars.getAdapter().getItemCount(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        profile.findViewById(R.id.btn_save).performClick();

        assertEquals(0, AppPreferences.getInstance().getAvatarId());
    }

    private static UserProfileActivity openProfile(MainActivity main) {
        // The click only records the started intent; the profile activity is then built from that
        // intent.
        main.findViewById(R.id.btn_profile).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
    }

    /** Flings a little past the next avatar: the snap brings it to the centre and selects it. */
    private static AvatarOverFlyingLayoutManager flingToNextAvatar(UserProfileActivity profile) {
        RecyclerView avatars = profile.findViewById(R.id.rv_avatar);
        shadowOf(Looper.getMainLooper()).idle();
        int spacing = avatars.getChildAt(0).getWidth() - profile.getResources().getDimensionPixelSize(R.dimen.profile_avatar_overlap);
        // Five pixels past one spacing makes the snap settle on the next avatar; three seconds of
        // looper time let the scroll and the snap finish.
        avatars.smoothScrollBy(spacing + 5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return (AvatarOverFlyingLayoutManager) avatars.getLayoutManager();
    }
}
