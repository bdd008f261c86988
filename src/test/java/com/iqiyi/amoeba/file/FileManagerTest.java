/*
 * Checks FileManager's selection rules. Selected files are keyed by path: re-adding a path changes
 * nothing, removing one marks a change, and drainFiles empties the selection. A date or duration
 * group counts as ticked only when all its checked files are selected. linkDurationsAndDates
 * copies the missing number between a scanned photo and a checked album entry that share a path.
 */
package com.iqiyi.amoeba.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * One number serves as both date taken and duration, so a file falls in the same group under
     * both groupings.
     */
    private static FileInfo file(String path, long group) {
        FileInfo info = new FileInfo();
        info.setFilePath(path);
        info.setDateTaken(group);
        info.setDuration(group);
        return info;
    }

    @Test
    public void selectionIsKeyedByPathAndMarksEachChange() {
        FileManager files = new FileManager();
        files.addFile(file("/a.mp4", 0));
        // Cleared first, so the assert below shows that re-adding an existing path does not mark a
        // change.
        files.setChanged(false);
        files.addFile(file("/a.mp4", 0));
        assertFalse(files.isChanged());
        assertEquals(1, files.getFileMap().size());
        // A fresh FileInfo with the same path matches, so lookup goes by path rather than by
        // object.
        assertTrue(files.containsFileInfo(file("/a.mp4", 0)));
        files.removeFile(file("/a.mp4", 0));
        assertTrue(files.isChanged());
        assertFalse(files.hasFiles());

        files.addFile(file("/b.mp3", 0));
        files.addFile(file("/c.apk", 0));
        assertEquals(2, files.drainFiles().size());
        assertEquals(0, files.getFileMap().size());
    }

    @Test
    public void aGroupCountsAsTickedOnlyWhenAllItsFilesAre() {
        FileManager files = new FileManager();
        List<FileInfo> scanned = Arrays.asList(file("/1.jpg", 1), file("/2.jpg", 1), file("/3.jpg", 2));
        files.setScannedFiles(scanned);
        files.setCheckedFiles(scanned);
        files.addFile(scanned.get(0));
        // Only /1.jpg of group 1 is selected, so the group is not yet complete.
        assertFalse(files.containsDateTaken(1));
        assertFalse(files.containsDuration(1));
        files.addFile(scanned.get(1));
        assertTrue(files.containsDateTaken(1));
        assertTrue(files.containsDuration(1));
        assertFalse(files.containsDateTaken(2));
        // Group 5 has no files at all and still does not count as ticked.
        assertFalse(files.containsDateTaken(5));
    }

    @Test
    public void photosAndAlbumsFillEachOthersMissingGroupNumbers() {
        FileManager files = new FileManager();
        FileInfo photo = file("/1.jpg", 0);
        photo.setDateTaken(4);
        // Same path but a separate object: each of the two has only one of the numbers set.
        FileInfo album = file("/1.jpg", 0);
        album.setDuration(2);
        files.setScannedFiles(Arrays.asList(photo));
        files.setCheckedFiles(Arrays.asList(album));
        files.linkDurationsAndDates();
        assertEquals(2, photo.getDuration());
        assertEquals(4, album.getDateTaken());
    }
}
