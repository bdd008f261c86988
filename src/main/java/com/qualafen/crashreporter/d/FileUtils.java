/*
 * A file-copy helper that reports success as a boolean instead of throwing.
 */
package com.qualafen.crashreporter.d;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class FileUtils {
    private FileUtils() {
    }

    /** Copies from over to (replacing it); false if it cannot. */
    public static boolean copyFile(File from, File to) {
        try {
            // The target is overwritten if present; a missing source or parent directory ends in
            // false.
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
