/*
 * Mutable record for one transferable file, filled field by field from JSON messages and passed to
 * the download and progress reporting code.
 */
package com.iqiyi.amoeba.sdk.device;

public class ResourceData {
    public String resourceId;
    public String clientId;
    public String type;
    public String displayName;
    public String pathName;
    public String uri;
    public long length;
    public String thumbUrl;
    public Object data;
    public ShareItem.Protocol protocol = ShareItem.Protocol.PROTOCOL_HTTP;
    public String groupId;
    /**
     * crc, progress and lastUpdateTime stay zero until they are set.
     */
    public long crc = 0;
    public long progress = 0;
    public long lastUpdateTime = 0;

    /**
     * Leaves out protocol, crc, groupId and progress.
     */
    @Override
    public String toString() {
        return "ResourceData{" +
                "resourceId='" + resourceId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", type='" + type + '\'' +
                ", displayName='" + displayName + '\'' +
                ", pathName='" + pathName + '\'' +
                ", length=" + length +
                ", uri='" + uri + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                ", data=" + data +
                '}';
    }
}
