/*
 * Plain holder with public mutable fields; the constructor only copies its three arguments, so
 * null or empty values pass through unchanged.
 */
package com.iqiyi.amoeba.filepicker.model;

/**
 * One breadcrumb of the storage tab: a label, the folder path it stands for ("root" for the top,
 * "" for a category) and its type (1 top, 2 folder, 3..6 the categories).
 */
public class FileItem {
    public String name;
    public String path;
    public int type;

    public FileItem(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.type = type;
    }
}
