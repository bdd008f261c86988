/*
 * One shared file as held in a device's resource map, with display name, path, length, URI, an
 * optional thumbnail and a transfer protocol. The four-argument constructor sets only the name,
 * path, length and URI, so every other field keeps its default, HTTP included.
 */
package com.iqiyi.amoeba.sdk.device;

import android.graphics.Bitmap;

public class ShareItem {
    public enum Protocol {
        PROTOCOL_HTTP,
        PROTOCOL_KCP,
    }

    public String resourceId = "";
    public String listId = "";
    public String clientId = "";
    public String type = "";
    public String displayName = "file";
    public String pathName = "";
    public long length = 0;
    public String uri = "";
    public Object data;
    public Protocol protocol = Protocol.PROTOCOL_HTTP;
    public Bitmap thumbnail = null;

    public ShareItem() {
    }

    public ShareItem(String name, String path, long len, String uri) {
        this.displayName = name;
        this.pathName = path;
        this.length = len;
        this.uri = uri;
    }

    /**
     * Returns the path, not the display name.
     */
    @Override
    public String toString() {
        return pathName;
    }
}
