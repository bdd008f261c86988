/*
 * Checks the sender's photo tab and its grid headers against a provider that returns a fixed
 * cursor of photos. The first test writes three photos, registers the provider and opens the
 * fragment, then polls until the grid has an adapter. It then ticks day headers and single photos
 * through PhotoGridFragment and counts the selection held in FileManager. The second test binds
 * StickyGridAdapter headers directly, with no fragment.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.adapter.StickyGridAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FileManager is a singleton, so clear runs after each test to empty the scanned and checked
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildImageFragmentTest {
    /** MediaStore's images table: one row per photo the test put on the device. */
    public static class FakeMedia extends ContentProvider {
        /**
         * One static cursor that photo appends to and that query hands back, so rows added before
         * the fragment loads are what it sees.
         */
        static final MatrixCursor rows = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATE_MODIFIED});

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Rewinds the shared cursor before every query, so a second read starts at the first
            // row instead of after the last one.
            rows.moveToPosition(-1);
            return rows;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Writes a 64-byte file into DCIM/Camera and adds its row with bucket 1 "Camera", date taken
     * in ms, and date modified in s (taken / 1000).
     */
    private static void photo(String name, long taken) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        FakeMedia.rows.addRow(new Object[]{file.getPath(), "image/jpeg", 1, "Camera", taken, taken / 1000});
    }

    @After
    public void clear() {
        FileManager.getInstance().clearFiles();
    }

    @Test
    public void senderPhotosGroupByDayAndTicksReachTheSelection() throws Exception {
        // Calendar months are zero-based; this is 08:00 local time, b is 17:00 on the same day,
        // and c is exactly one day earlier.
        long morning = new java.util.GregorianCalendar(2020, 8, 13, 8, 0).getTimeInMillis();
        photo("a.jpg", morning);
        photo("b.jpg", morning + 9 * 3600_000L);
        photo("c.jpg", morning - 24 * 3600_000L);
        // Registers the provider under the "media" authority, so MediaStore image queries reach
        // FakeMedia.
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        // Gives SessionStore its preferences before the fragment starts.
        com.iqiyi.amoeba.pingback.SessionStore.getInstance().setPreferences(
                android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ChildImageFragment fragment = ChildImageFragment.newInstance(true, true);
        AtomicInteger changes = new AtomicInteger();
        // Counts every photo-selection change that the fragment reports.
        fragment.setPhotoListener(changes::incrementAndGet);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        GridView grid = null;
        // Repeats until the grid has an adapter or 100 rounds have passed (about 2 s): idling runs
        // queued main-thread work, and the sleep gives off-thread loading time to finish.
        for (int i = 0; i < 100 && (grid == null || grid.getAdapter() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = activity.findViewById(FilePickerResources.Ids.asset_grid);
            Thread.sleep(20);
        }
        // Each of the three photos is one grid item.
        assertEquals(3, grid.getAdapter().getCount());
        // The photo grid is the first child fragment.
        PhotoGridFragment photos = (PhotoGridFragment) fragment.getChildFragmentManager().getFragments().get(0);
        // grouped by day: the morning and evening photos share a header, the one of the day before has its own
        long day = FileManager.getInstance().getScannedFile(0).getDateTaken();
        assertEquals(day, FileManager.getInstance().getScannedFile(1).getDateTaken());
        // Ticking the header of that day selects its two photos, the morning and evening ones, and
        // notifies the listener.
        photos.onCheckChanged(day, true);
        assertEquals(2, FileManager.getInstance().getFileMap().size());
        assertTrue(changes.get() > 0);

        // Selecting the third photo on its own brings the selection to 3.
        photos.onItemSelected(FileManager.getInstance().getScannedFile(2));
        assertEquals(3, FileManager.getInstance().getFileMap().size());
        // The same header call on an already full day takes out that day's two photos, leaving
        // only c.
        photos.onCheckChanged(day, true);
        assertEquals(1, FileManager.getInstance().getFileMap().size());
    }

    @Test
    public void albumHeaderShowsANameWithAPercentSignAndAnEmptyPosition() {
        FileInfo photo = new FileInfo();
        photo.setAlbum("50% off");
        // The category is the key that the adapter's count map uses, so 4 -> 1 gives this album a
        // count of 1.
        photo.setCategory(4);
        // Marks the photo as checked, which is the state the header is bound from.
        FileManager.getInstance().setCheckedFiles(List.of(photo));
        Context context = RuntimeEnvironment.getApplication();
        StickyGridAdapter adapter = new StickyGridAdapter(context, List.of(photo), Map.of(4, 1));
        View header = adapter.getHeaderView(0, null, new FrameLayout(context));
        // The header shows the album name followed by its count in brackets, and the % in the name
        // comes through unchanged.
        assertEquals("50% off(1)", ((TextView) header.findViewById(FilePickerResources.Ids.header)).getText().toString());
        // a position with no photo binds an unticked header
        assertFalse(((CheckBox) adapter.getHeaderView(1, null, new FrameLayout(context)).findViewById(FilePickerResources.Ids.iv_head_select)).isChecked());
    }
}
