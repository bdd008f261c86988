/*
 * Mutable holder for a numbered group. It has a title, a summary, an integer mode that starts at
 * 1, and a growing list of paths. getPaths returns the live list, so changes made through it show
 * in the group.
 */
package com.iqiyi.amoeba.filepicker.model;

import java.util.ArrayList;
import java.util.List;

public class FileGroup {

    private Integer id;
    private String title;
    private String summary;
    private int mode = 1;

    private List<String> paths = new ArrayList<>();

    public FileGroup(int id, String title, String summary) {
        this.id = id;
        this.title = title;
        this.summary = summary;
    }

    public Integer getId() {
        return id;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addPath(String path) {
        paths.add(path);
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getMode() {
        return mode;
    }

    public List<String> getPaths() {
        return paths;
    }
}
