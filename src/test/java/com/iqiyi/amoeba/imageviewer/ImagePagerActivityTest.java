/*
 * Robolectric tests for the image pager. Each test fills the shared FileManager singleton with
 * photo lists and starts ImagePagerActivity with intent extras. It then checks which list the
 * pager shows, the page it opens on, the checkbox's visibility and state, and the result code left
 * on finish. Because the singleton outlives each test, the @After hook empties it so one test's
 * files cannot leak into the next.
 */
package com.iqiyi.amoeba.imageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {
    /**
     * Only the path is set, so entries differ by name alone and every other FileInfo field keeps
     * its default.
     */
    private static List<FileInfo> images(String... names) {
        List<FileInfo> list = new ArrayList<>();
        for (String name : names) {
            FileInfo info = new FileInfo();
            info.setFilePath("/sdcard/DCIM/" + name);
            list.add(info);
        }
        return list;
    }

    private static ImagePagerActivity start(Intent intent) {
        // Making the caller's intent explicit lets Robolectric resolve the activity while keeping
        // the extras already put on it.
        intent.setClass(RuntimeEnvironment.getApplication(), ImagePagerActivity.class);
        ActivityController<ImagePagerActivity> controller = Robolectric.buildActivity(ImagePagerActivity.class, intent);
        // setup drives create, start and resume, so the pager and checkbox exist by the time the
        // test reads them.
        return controller.setup().get();
    }

    @After
    public void clear() {
        // FileManager.getInstance() is the same object in every test, so its files are cleared
        // after each one.
        FileManager.getInstance().clearFiles();
    }

    @Test
    public void pagesThePhotosFromPosTicksTheShownOneAndAsksForARedraw() {
        List<FileInfo> photos = images("a.jpg", "b.jpg", "c.jpg");
        FileManager.getInstance().setScannedFiles(photos);
        // pos 1 opens on b.jpg, the second of three pages, and the two checkbox extras make the
        // box shown and clickable.
        ImagePagerActivity activity = start(new Intent().putExtra("pos", 1).putExtra("photomode", true)
                .putExtra("checkboxVisuable", true).putExtra("isCheckBoxEnabled", true));

        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals(1, activity.pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.checkBox.getVisibility());
        activity.checkBox.performClick();
        // A click adds the photo on screen, photos.get(1), to the manager's checked files and
        // ticks the box.
        assertTrue(FileManager.getInstance().containsFileInfo(photos.get(1)));
        assertTrue(activity.checkBox.isChecked());

        // c.jpg was never ticked, so the box clears when the pager moves there. Back on b.jpg, a
        // second click removes b.jpg from the checked files.
        activity.pager.setCurrentItem(2);
        assertFalse(activity.checkBox.isChecked());
        activity.pager.setCurrentItem(1);
        activity.checkBox.performClick();
        assertFalse(FileManager.getInstance().containsFileInfo(photos.get(1)));

        activity.finish();
        ShadowActivity shadow = shadowOf(activity);
        // The result code is read from the shadow after finish, so this shows the activity set
        // RESULT_REDRAW itself.
        assertEquals(ImagePagerActivity.RESULT_REDRAW, shadow.getResultCode());
    }

    @Test
    public void picksTheListByCallerAndHidesTheBoxWhenAsked() {
        // With from=101 the pager takes displayedFiles (two entries) and not the checked list. No
        // checkbox extra is passed, so the box is GONE.
        FileManager.getInstance().displayedFiles = images("x.png", "y.png");
        FileManager.getInstance().setCheckedFiles(images("album.png"));
        ImagePagerActivity fromList = start(new Intent().putExtra("from", 101).putExtra("photomode", true));
        assertEquals(2, fromList.pager.getAdapter().getCount());
        assertEquals(View.GONE, fromList.checkBox.getVisibility());

        // Without from and with photomode false, the pager shows the checked files, here only
        // album.png, so the count is 1.
        ImagePagerActivity album = start(new Intent().putExtra("photomode", false));
        assertEquals(1, album.pager.getAdapter().getCount());
    }
}
