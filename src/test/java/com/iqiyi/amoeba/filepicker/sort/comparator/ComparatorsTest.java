/*
 * Sorts four fixed FileInfo entries with each comparator and compares the resulting name order. In
 * these entries, checked marks a folder, position holds the last-modified value used by the value
 * comparator, lastModified feeds ItemCountComparator, and album repeats the name for
 * NameIgnoreCaseComparator.
 */
package com.iqiyi.amoeba.filepicker.sort.comparator;

import static org.junit.Assert.assertEquals;

import com.iqiyi.amoeba.file.FileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorsTest {
    /** name, folder flag (checked), position (last-modified of a listed file), lastModified, album */
    private static FileInfo file(String name, boolean folder, long position, long modified) {
        FileInfo info = new FileInfo();
        info.setFileName(name);
        info.setAlbum(name);
        info.checked = folder;
        info.position = position;
        info.setLastModified(modified);
        return info;
    }

    /**
     * A shared static list; the test that changes a position puts it back so the other test sees
     * the original values.
     */
    private static final List<FileInfo> FILES = Arrays.asList(file("beta.txt", false, 5, 30),
            file("Zed", true, 1, 10), file("Alpha.txt", false, 9, 20), file("docs", true, 7, 40));

    private static String order(Comparator<FileInfo> comparator) {
        List<FileInfo> list = new ArrayList<>(FILES);
        list.sort(comparator);
        StringBuilder names = new StringBuilder();
        for (FileInfo f : list) names.append(f.getFileName()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void folderFirstOrdersFoldersBeforeFilesThenByNameIgnoringCaseOrByNewest() {
        // Folders come first (docs, Zed) and files follow, by name regardless of case.
        assertEquals("docs Zed Alpha.txt beta.txt", order(new FolderFirstNameComparator()));
        // Folders first, then larger position first: docs 7 before Zed 1, and Alpha 9 before beta
        // 5.
        assertEquals("docs Zed Alpha.txt beta.txt", order(new FolderFirstValueComparator()));
        // Dropping Alpha's position to 1 puts beta (5) ahead of it.
        FILES.get(2).position = 1;
        assertEquals("docs Zed beta.txt Alpha.txt", order(new FolderFirstValueComparator()));
        FILES.get(2).position = 9;
    }

    @Test
    public void photosNewestFirstAndAlbumsByNameIgnoringCase() {
        // Larger lastModified first: 40, 30, 20, 10.
        assertEquals("docs beta.txt Alpha.txt Zed", order(new ItemCountComparator()));
        // The albums are compared regardless of case: alpha, beta, docs, zed.
        assertEquals("Alpha.txt beta.txt docs Zed", order(new NameIgnoreCaseComparator()));
    }
}
