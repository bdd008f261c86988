/*
 * Follows the launcher's About button to InfoActivity. The test takes the intent the launcher
 * fired, builds the screen from it, checks the title and version texts, and checks that the back
 * button finishes the screen.
 */
package com.iqiyi.amoeba.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.shareeasy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Before
    public void setUp() {
        // The screens' stats write to the session store; AppContext gives it its preferences once
        // the stats part is joined to the app's start.
    }

    @Test
    public void launcherOpensAboutWithVersion() throws Exception {
        Activity main = StartApp.launch();
        main.findViewById(R.id.btn_about).performClick();
        // Under Robolectric the click only records the intent it started, so the next line builds
        // and sets up the activity from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();

        assertEquals("About", ((TextView) info.findViewById(R.id.tv_page_title)).getText().toString());
        assertEquals("Version V1.0.0", ((TextView) info.findViewById(R.id.app_version)).getText().toString());

        info.findViewById(R.id.button_back).performClick();
        // isFinishing turns true once finish has been called, so the back button must end the
        // screen, not just hide views.
        assertTrue(info.isFinishing());
    }
}
