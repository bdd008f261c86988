/*
 * Opens Help from the launcher by capturing the intent the help button starts and building
 * HelpActivity from it. The test then checks the page title and the help text with its placeholder
 * filled in, that the settings button opens this app's details screen, and that back finishes the
 * activity.
 */
package com.iqiyi.amoeba.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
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
public class HelpActivityTest {
    @Before
    public void setUp() {
        // The screens' stats write to the session store; AppContext gives it its preferences once
        // the stats part is joined to the app's start.
    }

    @Test
    public void launcherOpensHelpWithTextAndPermissionSettings() throws Exception {
        // Returns the running launcher activity.
        Activity main = StartApp.launch();
        main.findViewById(R.id.btn_help).performClick();
        // Robolectric records started activities instead of launching them, so the test builds the
        // help screen from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        assertEquals("Help", ((TextView) help.findViewById(R.id.tv_page_title)).getText().toString());
        String text = ((TextView) help.findViewById(R.id.help_text)).getText().toString();
        assertTrue(text, text.contains("Welcome to ShareEasy"));
        // The app name placeholder must already be substituted in the shown text.
        assertFalse(text.contains("%appname%"));

        help.findViewById(R.id.help_button).performClick();
        Intent settings = shadowOf(help).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details screen is addressed with a package: URI naming this app.
        assertEquals("package:" + help.getPackageName(), settings.getDataString());

        help.findViewById(R.id.button_back).performClick();
        assertTrue(help.isFinishing());
    }
}
