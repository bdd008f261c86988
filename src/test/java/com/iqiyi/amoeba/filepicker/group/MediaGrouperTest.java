/*
 * Checks that MediaGrouper.groupItems groups images by bucket, which is the FileInfo category,
 * into groups sorted by title regardless of case. Each group carries its paths, its image count as
 * mode and its first path as summary, and grouping records in FileManager.counts the grid cell at
 * which each bucket's block starts.
 */
package com.iqiyi.amoeba.filepicker.group;

import static org.junit.Assert.assertEquals;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.model.FileGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaGrouperTest {
    /**
     * The bucket id goes in as the category, the field the grouper keys on.
     */
    private static void image(List<FileInfo> list, int bucket, String album, String path) {
        FileInfo info = new FileInfo();
        info.setCategory(bucket);
        info.setAlbum(album);
        info.setFilePath(path);
        list.add(info);
    }

    @Test
    public void albumsGroupByBucketSortByTitleAndStartOnGridRows() {
        // counts lives on the FileManager singleton, so it is emptied first.
        FileManager.getInstance().counts.clear();
        List<FileInfo> images = new ArrayList<>();
        for (int i = 0; i < 4; i++) image(images, 7, "Camera", "/dcim/c" + i + ".jpg");
        for (int i = 0; i < 3; i++) image(images, 3, "Screenshots", "/pics/s" + i + ".png");
        image(images, 9, "album", "/a/x.jpg");

        List<FileGroup> groups = MediaGrouper.groupItems(null, images);

        assertEquals(3, groups.size());
        assertEquals("album", groups.get(0).getTitle());
        assertEquals("Camera", groups.get(1).getTitle());
        // Mode is the bucket's image count, 4.
        assertEquals(4, groups.get(1).getMode());
        assertEquals(List.of("/pics/s0.png", "/pics/s1.png", "/pics/s2.png"), groups.get(2).getPaths());
        assertEquals("/dcim/c0.jpg", groups.get(1).getSummary());
        // a header row plus the rows of a three-column grid: 1 image takes 6 cells, 4 take 9
        assertEquals(Integer.valueOf(0), FileManager.getInstance().counts.get(9));
        assertEquals(Integer.valueOf(6), FileManager.getInstance().counts.get(7));
        assertEquals(Integer.valueOf(15), FileManager.getInstance().counts.get(3));
    }
}
