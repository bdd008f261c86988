/*
 * Holds a file's name and path, both fixed at construction, plus an integer type that is public
 * and can be changed.
 */
package com.iqiyi.amoeba.filepicker.model;

public class FileItem2 {
    private String name;
    private String path;
    public int type;

    public FileItem2(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
