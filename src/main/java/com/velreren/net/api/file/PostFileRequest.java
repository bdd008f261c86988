/*
 * Collects the parts of a multipart upload: any number of file entries, each pairing a form field
 * name and a file name with the file to read, plus a map of plain text fields given once at
 * construction. addFile returns the same request, so calls can be chained.
 */
package com.velreren.net.api.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The content of a multipart upload: files and text fields.
 */
public class PostFileRequest {
    /**
     * Entries keep insertion order, so parts follow the order of the addFile calls; getFiles
     * returns this live list itself.
     */
    private final List<FileEntry> files = new ArrayList<>();
    private final Map<String, String> params;

    public PostFileRequest(Map<String, String> params) {
        // The map is stored as given, so later changes made by the caller show up in getParams.
        this.params = params;
    }

    public PostFileRequest addFile(String name, String fileName, File file) {
        files.add(new FileEntry(name, fileName, file));
        return this;
    }

    public List<FileEntry> getFiles() {
        return files;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class FileEntry {
        private final String name;
        private final String fileName;
        private final File file;

        public FileEntry(String name, String fileName, File file) {
            this.name = name;
            this.fileName = fileName;
            this.file = file;
        }

        public String getName() {
            return name;
        }

        public String getFileName() {
            return fileName;
        }

        public File getFile() {
            return file;
        }
    }
}
