/*
 * Drives the file picker through its real host screens in both modes. setUp fills FakeMediaStore
 * with files on the device and in the receive folder, gives every media file the same artist and
 * duration, and installs one package. open builds the host activity and settles the main looper,
 * then finds the picker by its tag. Helpers lay out a tab's list so its rows can be read, and the
 * selection count flows from ticks in any tab, through the picker's selection listener, into
 * FileManager. The tests check the permission flow, the sender tabs, the Files-tab breadcrumbs,
 * the receiver-only listing and a rescan.
 */
package com.iqiyi.amoeba.filepicker.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.iqiyi.amoeba.StartApp;
import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FakeMediaStore;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.amoeba.sdk.manager.PeerTransferTest;
import com.iqiyi.amoeba.receive.ReceiveActivity;
import com.iqiyi.amoeba.send.SendActivity;
import com.iqiyi.amoeba.filepicker.R;
import com.iqiyi.amoeba.filepicker.adapter.DirectoryAdapter;
import com.iqiyi.amoeba.filepicker.model.FileItem;
import com.iqiyi.amoeba.pingback.SessionStore;
import com.iqiyi.amoeba.util.HotspotNames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The five tabs hosted as SendActivity (sender) and ReceiveActivity (receiver) host them. */
@RunWith(RobolectricTestRunner.class)
// The Send screen's receivers panel scans for peers: the radio calls Robolectric lacks are quiet.
@Config(shadows = PeerTransferTest.QuietP2pManager.class)
public class FileSelectorFragmentTest {
    /**
     * Files under root count as elsewhere on the device; receiver mode lists only files under
     * received.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private final File received = new File(HotspotNames.getPath());
    /**
     * Set by open, and read by answerPermission and appTab.
     */
    private FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Granted up front so the picker loads at once; the denial test revokes it before opening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        StartApp.createStartedService();
        SessionStore.getInstance().setPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        // Empties the static rows left by an earlier test before the provider is registered again.
        FakeMediaStore.files.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // every opened media file reads as the same source: artist "Singer", 1 h 2 min 5 s
        DataSource.setFileDescriptorTransform((fd, offset) -> "media");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("media"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        // 3725000 ms is 3725 s, which the Videos tab shows as 01:02:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("media"), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        // Device files are modified at 100 s and received ones at 300 s, so received files are the
        // newer ones wherever the picker sorts newest first.
        FakeMediaStore.add(new File(root, "Movies/zoo.mp4"), 2048, 100);
        FakeMediaStore.add(new File(root, "Music/song.mp3"), 3000, 100);
        FakeMediaStore.add(new File(root, "DCIM/Camera/a.jpg"), 64, 100);
        FakeMediaStore.add(new File(root, "Download/tool.apk"), 64, 100);
        FakeMediaStore.add(new File(received, "clip.mp4"), 1024, 300);
        FakeMediaStore.add(new File(received, "tune.mp3"), 64, 300);
        FakeMediaStore.add(new File(received, "b.jpg"), 64, 300);
        FakeMediaStore.add(new File(received, "game.apk"), 64, 300);
        // Non-media files in the receive folder feed the receiver's category rows in tab 4.
        for (String name : new String[]{"got.pdf", "got.docx", "got.zip", "readme.xyz"}) {
            FakeMediaStore.add(new File(received, name), 64, 300);
        }
        // An installed package labelled "Notes", which is expected in the installed-apps list of
        // the Apps tab.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new android.content.pm.ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Notes";
        // Gives the package a real 64-byte APK file at its source path.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.apk");
        java.nio.file.Files.write(apk.toPath(), new byte[64]);
        notes.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
    }

    @After
    public void tearDown() {
        FileManager.getInstance().clearFiles();
        // Stops the service that setUp started through StartApp.
        AmoebaConnection.getInstance().stopService(RuntimeEnvironment.getApplication());
    }

    /** Opens the picker's host screen: Send (sender mode) or the received files (receiver mode). */
    private FileSelectorFragment open(boolean sender) throws Exception {
        // Sender mode opens the Send screen and receiver mode the received-files screen; both host
        // the picker under the tag "FileSelector".
        Class<? extends FragmentActivity> host = sender ? SendActivity.class : ReceiveActivity.class;
        activity = Robolectric.buildActivity(host).setup().get();
        settle();
        return (FileSelectorFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelector");
    }

    private static void settle() throws InterruptedException {
        // A fixed 40 rounds of 25 ms, about 1 s; unlike a poll, it always waits the full time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static View row(Fragment tab, int id, int position) {
        RecyclerView list = tab.getView().findViewById(id);
        // Measures and lays out the list at 480 x 1600 px so that view holders get bound; a row
        // not laid out inside that height has no holder, and itemView would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int box(Fragment tab) {
        // The visibility of the tick box in the first row of a tab's list.
        return row(tab, FilePickerResources.Ids.recyler, 0).findViewById(FilePickerResources.Ids.iv_select).getVisibility();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private AppPickerFragment appTab(int mode) {
        FileSelectorFragment picker = (FileSelectorFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelector");
        // The Apps tab holds one AppPickerFragment per mode; here mode 1 lists installed apps and
        // mode 2 the APK files, and null comes back when neither matches.
        for (Fragment f : picker.chooseFileFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof AppPickerFragment && ((AppPickerFragment) f).getMode() == mode) return (AppPickerFragment) f;
        }
        return null;
    }

    private static List<String> names(List<FileInfo> files) {
        List<String> names = new ArrayList<>();
        for (FileInfo f : files) names.add(f.getFileName());
        return names;
    }

    @Test
    public void withoutStoragePermissionThePickerWaitsADenialIsToldAndAGrantFillsIt() throws Exception {
        // Denied before opening, so the host asks for the permission and the picker waits.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_EXTERNAL_STORAGE");
        FileSelectorFragment picker = open(true);
        // No adapter on the pager means the tabs were never filled.
        assertNull(((android.support.v4.view.ViewPager) picker.getView().findViewById(FilePickerResources.Ids.view_pager)).getAdapter());
        answerPermission(android.content.pm.PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(FilePickerResources.string.tip_permission_denied_and_not_get_file_info_list),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // granted when the screen is opened again: the tabs fill at once
        picker = open(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        answerPermission(android.content.pm.PackageManager.PERMISSION_GRANTED);
        assertEquals(5, ((TabLayout) picker.getView().findViewById(FilePickerResources.Ids.tab_layout)).getTabCount());
    }

    /** The system's answer to the host's last permission request, handed to the host as on a device. */
    private void answerPermission(int result) {
        // Returns the request code and permissions the host last asked for, with a single result,
        // so it assumes a request for one permission.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result});
    }

    @Test
    public void senderTabsListTheDeviceAndTicksInSeveralTabsAddUp() throws Exception {
        FileSelectorFragment picker = open(true);
        AtomicInteger count = new AtomicInteger();
        // The listener reports the total selection size, which count keeps.
        picker.setSelectionListener(count::set);

        TabLayout tabs = picker.getView().findViewById(FilePickerResources.Ids.tab_layout);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Videos", tabs.getTabAt(1).getText().toString());

        // tab 1: every video on the device, name order, with size and duration
        assertEquals(List.of("clip.mp4", "zoo.mp4"), names(picker.audioFragment.items));
        View video = row(picker.audioFragment, FilePickerResources.Ids.recyler, 0);
        assertEquals("clip.mp4", text(video, FilePickerResources.Ids.tv_name));
        assertEquals("1.00KB", text(video, FilePickerResources.Ids.tv_size));
        assertEquals("01:02:05", text(video, FilePickerResources.Ids.tv_duration));
        // tab 2: audio with its artist
        assertEquals(List.of("song.mp3", "tune.mp3"), names(picker.documentFragment.items));
        View song = row(picker.documentFragment, FilePickerResources.Ids.recyler, 0);
        // 3000 B / 1024 = 2.93 KB, shown with two decimals.
        assertEquals("2.93KB", text(song, FilePickerResources.Ids.tv_size));
        assertEquals("Singer", text(song, FilePickerResources.Ids.audio_artist));
        // tab 3: installed apps and the APK files that are not installed
        assertTrue(names(appTab(1).items).contains("Notes"));
        // Only APK files whose package is not installed, one from the receive folder and one from
        // Download.
        assertEquals(List.of("game.apk", "tool.apk"), names(appTab(2).items));
        // The uninstall button's label carries the number of such APKs, 2.
        assertTrue(((TextView) picker.chooseFileFragment.getView().findViewById(FilePickerResources.Ids.btn_app_uninstall))
                .getText().toString().contains("2"));

        // Ticks in three tabs add up to 3 (video, song, app); unticking the song leaves 2.
        video.findViewById(FilePickerResources.Ids.iv_select).performClick();
        song.findViewById(FilePickerResources.Ids.iv_select).performClick();
        GridView apps = appTab(1).gridView;
        // Clicks the grid position of "Notes" in the installed-apps list.
        apps.performItemClick(null, names(appTab(1).items).indexOf("Notes"), 0);
        assertEquals(3, count.get());
        song.findViewById(FilePickerResources.Ids.iv_select).performClick();
        assertEquals(2, count.get());
        assertTrue(FileManager.getInstance().containsFilePath(new File(received, "clip.mp4").getPath()));

        // tab 0, Albums: one row per bucket by name; ticking a bucket adds its photos
        picker.mediaFragment.getView().findViewById(FilePickerResources.Ids.btn_album).performClick();
        settle();
        ImageFolderFragment albums = null;
        for (Fragment f : picker.mediaFragment.getChildFragmentManager().getFragments()) {
            if (f instanceof ImageFolderFragment) albums = (ImageFolderFragment) f;
        }
        // Position 1 of the folder list is the Camera bucket.
        View camera = row(albums, FilePickerResources.Ids.rv_main_imageFolders, 1);
        assertEquals("Camera", text(camera, FilePickerResources.Ids.tv_item_folderName));
        camera.findViewById(FilePickerResources.Ids.album_select).performClick();
        // The Camera album adds its one photo, so the clip, the app and a.jpg make 3.
        assertEquals(3, count.get());
        assertTrue(FileManager.getInstance().containsFilePath(new File(root, "DCIM/Camera/a.jpg").getPath()));
    }

    @Test
    public void senderFilesTabWalksBackUpTheBreadcrumbs() throws Exception {
        // apkFragment holds the Files tab.
        StorageFragment files = open(true).apkFragment;
        View localStorage = row(files, R.id.rv_list, 0);
        assertEquals("Local storage", text(localStorage, FilePickerResources.Ids.file_type_title));
        assertEquals("Documents", text(row(files, R.id.rv_list, 1), FilePickerResources.Ids.file_type_title));
        // Opens local storage, then sets the breadcrumbs to DCIM/Camera at depth 2, which gives
        // four crumbs.
        localStorage.performClick();
        files.setBreadcrumbs(new FileItem("Camera", "/storage/emulated/0/DCIM/Camera", 2));
        RecyclerView crumbs = files.getView().findViewById(R.id.rv_directory_tabs);
        assertEquals(4, crumbs.getAdapter().getItemCount());
        // goBack returns false while there is a level to pop (here DCIM becomes the last crumb)
        // and true only once the root list is showing.
        assertFalse(files.goBack());
        DirectoryAdapter path = (DirectoryAdapter) crumbs.getAdapter();
        assertEquals("DCIM", path.items.get(path.items.size() - 1).name);
        assertFalse(files.goBack());
        assertFalse(files.goBack());
        assertTrue(files.isShowingEmptyOrRoot());
        assertTrue(files.goBack());
    }

    @Test
    public void receiverTabsListOnlyTheReceiveFolder() throws Exception {
        FileSelectorFragment picker = open(false);
        // Each tab holds only the files in the receive folder: one of each media type, and one
        // photo in the grid.
        assertEquals(List.of("clip.mp4"), names(picker.audioFragment.items));
        assertEquals(List.of("tune.mp3"), names(picker.documentFragment.items));
        assertEquals(List.of("game.apk"), names(appTab(2).items));
        assertEquals(1, ((GridView) picker.mediaFragment.getView().findViewById(FilePickerResources.Ids.asset_grid)).getAdapter().getCount());
        // Edit shows the boxes in the Videos and Music tabs as well, and leaving it hides them
        activity.findViewById(R.id.tv_action).performClick();
        assertEquals(View.VISIBLE, box(picker.audioFragment));
        assertEquals(View.VISIBLE, box(picker.documentFragment));
        activity.findViewById(R.id.tv_action).performClick();
        assertEquals(View.INVISIBLE, box(picker.audioFragment));
        assertEquals(View.INVISIBLE, box(picker.documentFragment));

        // tab 4: the received files by category: documents, archives, e-books (pdf), other
        StorageFragment files = picker.apkFragment;
        // The received files are got.pdf, got.docx, got.zip and readme.xyz, and the pdf is counted
        // under both documents and e-books, giving 2, 1, 1, 1.
        String[] counts = {"2", "1", "1", "1"};
        for (int i = 0; i < 4; i++) {
            assertEquals(counts[i], text(row(files, R.id.rv_list, i), FilePickerResources.Ids.files_num));
        }
        // Opening the documents row lists its files, and the first one is one of the got. files;
        // goBack then returns false once, back to the categories, and true at the top.
        row(files, R.id.rv_list, 0).performClick();
        View doc = row(files, R.id.rv_list, 0);
        assertTrue(text(doc, FilePickerResources.Ids.tv_filename).startsWith("got."));
        assertFalse(files.goBack());
        assertTrue(files.goBack());
    }

    @Test
    public void receiverRefreshShowsFilesThatArriveAfterAnEmptyScan() throws Exception {
        // Takes out every .mp3 row before opening, so the music tab shows its empty view.
        FakeMediaStore.files.removeIf(row -> ((String) row.get("_data")).endsWith(".mp3"));
        FileSelectorFragment picker = open(false);
        assertTrue(picker.documentFragment.isEmptyVisible());
        FakeMediaStore.add(new File(received, "late.mp3"), 64, 400);
        FakeMediaStore.add(new File(received, "late.apk"), 64, 400);
        // Rescans every tab; late.apk, modified at 400 s, lists before game.apk at 300 s.
        picker.resumeFragments();
        settle();
        assertFalse(picker.documentFragment.isEmptyVisible());
        assertEquals(View.VISIBLE, picker.documentFragment.recyclerView.getVisibility());
        assertEquals(List.of("late.apk", "game.apk"), names(appTab(2).items)); // newest first
    }
}
