/*
 * Collects plain form fields and file parts for a multipart upload. Both collections are created
 * on the first add, so each getter returns null until something of its kind has been added.
 */
package org.velreren.c.multipart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * a class to hold multipart parameters.
 */
public class MultipartParams {

    List<FilePart> parts = null;
    Map<String, String> params = null;

    public List<FilePart> getParts() {
        return parts;
    }

    public void addParam(String name, String content) {
        if (params == null) {
            params = new HashMap<>();
        }
        // Fields are keyed by name in a HashMap, so adding a name twice keeps only the last
        // content, and iteration order is unspecified.
        params.put(name, content);
    }

    public void addFile(String name, String fileName, File file) {
        if (parts == null) {
            parts = new ArrayList<>();
        }
        parts.add(new FilePart(name, fileName, file));
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class FilePart {
        String name;
        String fileName;
        File file;
        byte[] bytes;

        /**
         * @param filePartName file part name
         * @param fileName     file name
         * @param file         file
         */
        public FilePart(String filePartName, String fileName, File file) {
            this.name = filePartName;
            this.fileName = fileName;
            this.file = file;
            // Parts made here carry their data as a file, and bytes stays null.
            this.bytes = null;
        }
    }
}
