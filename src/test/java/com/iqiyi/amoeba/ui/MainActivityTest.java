/*
 * Checks the launcher screen. A stored device name is shown, and setting receiving state and
 * progress shows the progress row with its "x of y files, p%" text and the receiving status. A
 * generated device name is short, has no "_" or "+", and stays the same across reads.
 */
package com.iqiyi.amoeba.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.iqiyi.amoeba.AppContext;
import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.shareeasy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherShowsDeviceNameStatusAndProgress() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
        AppPreferences.getInstance().setDeviceName("Pixel-7");
        MainActivity activity = (MainActivity) StartApp.launch();

        assertEquals("Pixel-7", ((TextView) activity.findViewById(R.id.tv_device_name)).getText().toString());
        activity.setReceiving(true);
        activity.setDeviceStatus(DeviceStatus.RECEIVING);
        // Here 1 of 2 files with 50 of 200 done gives "1 of 2 files, 25%", since 50/200 is 25
        // percent.
        activity.updateProgress(1, 2, 50, 200, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_container).getVisibility());
        assertEquals("1 of 2 files, 25%", ((TextView) activity.findViewById(R.id.tv_progress)).getText().toString());
        assertEquals(activity.getString(R.string.main_status_receiving), ((TextView) activity.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void generatedDeviceNameIsShortenedAndKept() {
        AppPreferences prefs = AppPreferences.getInstance();
        String name = prefs.getDeviceName();
        // The generated name has at most 10 characters and contains neither "_" nor "+". A second
        // read returns the same name, so it is kept after the first read.
        assertTrue(name.length() <= 10 && !name.contains("_") && !name.contains("+"));
        assertEquals(name, prefs.getDeviceName());
    }
}
