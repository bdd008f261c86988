/*
 * Exercises FileUtils on a path two folders below a new temp directory. Writing creates the
 * folders, append adds to the end, overwrite replaces, and null content returns false. Length and
 * delete report -1 or false for a folder or an absent file.
 */
package org.velreren.android.io.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

  @Test
  public void writesAppendsMeasuresAndDeletes() throws Exception {
    File file = new File(Files.createTempDirectory("io").toFile(), "a/b/log.txt");
    assertTrue(FileUtils.writeStringToFile("hello", file.getPath(), false));
    assertTrue(FileUtils.writeStringToFile(" world", file.getPath(), true));
    assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertTrue(FileUtils.writeStringToFile("new", file.getPath(), false));
    assertEquals(3, FileUtils.getFileLength(file.getPath()));
    assertFalse(FileUtils.writeStringToFile(null, file.getPath(), false));

    // A directory reports length -1, the same as the deleted file below.
    assertEquals(-1, FileUtils.getFileLength(file.getParent()));
    assertTrue(FileUtils.deleteFile(file));
    assertFalse(FileUtils.deleteFile(file));
    assertEquals(-1, FileUtils.getFileLength(file.getPath()));
  }
}
