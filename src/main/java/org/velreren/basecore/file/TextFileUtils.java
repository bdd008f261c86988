/*
 * Writes text to a file path and reports success as a boolean.
 */
package org.velreren.basecore.file;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class TextFileUtils {
    private TextFileUtils() {
    }

    /** Replaces the file's content with text (UTF-8); false if it cannot be written. */
    public static boolean write(String text, String path) {
        // FileOutputStream creates or truncates the file, and try-with-resources closes it even
        // when the write fails. text must not be null, since a NullPointerException is not caught.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
