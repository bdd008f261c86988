package com.iqiyi.amoeba.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerTest {
    private static File write(String name) throws Exception {
        // The files go into an amoeba folder on external storage, created if missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "amoeba");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("some bytes here".getBytes());
        }
        return file;
    }

    @Test
    public void firesAViewIntentThroughTheProvider() throws Exception {
        // A plain Activity is enough, since the test only reads, through its shadow, what was
        // started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileOpener.open(activity, write("app.apk"));
        Intent apk = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, apk.getAction());
        assertEquals("content", apk.getData().getScheme());
        assertEquals("com.iqiyi.shareeasy.provider", apk.getData().getAuthority());
        assertEquals(FileOpener.APK_MIME_TYPE, apk.getType());
        assertTrue((apk.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        FileOpener.openFile(activity, write("notes.unknownext").getPath());
        // Started intents are taken in order, so this is the second one, from openFile.
        assertEquals("*/*", shadowOf(activity).getNextStartedActivity().getType());
    }
}
