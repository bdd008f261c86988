/*
 * Holds the metadata for one file entry as a serializable bean, along with static extension tables
 * used to classify file names. getExtension takes the last dot-suffix from a name. getFileCategory
 * then matches that suffix, ignoring case, against the app, short video, short audio and image
 * tables in turn, and returns one of five category strings. Callers write the public checked and
 * position fields directly; the other fields are private and reached through accessors.
 */
package com.iqiyi.amoeba.file;

import java.io.Serializable;

public class FileInfo implements Serializable {
    /**
     * getFileCategory matches this table in full, but only after the app, video and audio checks
     * have missed.
     */
    public static final String[] IMAGE_EXTENSIONS = {
            ".jpg", ".jpeg", ".gif", ".bmp", ".png", ".wbmp", ".webp"
    };

    public static final String[] APK_EXTENSIONS = {
            ".apk"
    };

    public static final String[] VIDEO_EXTENSIONS = {
            ".mp4", ".wmv", ".asf", ".dvr-ms", ".wm", ".rm", ".rmvb", ".mov", ".qt", ".f4v", ".hlv",
            ".m1v", ".m2p", ".m2t", ".m2ts", ".m2v", ".m4b", ".m4v", ".mpe", ".mpeg", ".tp", ".ts",
            ".m4p", ".mpg", ".vob", ".3g2", ".3gp", ".3gpp", ".264", ".avi", ".divx", ".evo",
            ".h264", ".k3g", ".mkv", ".mod", ".mts", ".ogm", ".ogv", ".pfv", ".pmf", ".pmp", ".pss",
            ".qsv", ".skm", ".trp", ".vdat", ".vp6", ".vp7", ".webm", ".wtv"
    };

    /**
     * getFileCategory uses this table to recognise video. It holds .flv and .amv, which
     * VIDEO_EXTENSIONS does not, so a name can count as video here without appearing in the longer
     * list.
     */
    public static final String[] VIDEO_EXTENSIONS_SHORT = {
            ".mp4", ".wmv", ".asf", ".rm", ".rmvb", ".mov", ".f4v", ".flv",
            ".mpeg", ".mpg", ".vob", ".amv", ".avi", ".mkv", ".qsv", ".3gp", ".3gpp"
    };

    public static final String[] AUDIO_EXTENSIONS = {
            ".mp3", ".ape", ".cda", ".flac", ".tta", ".wav", ".wv", ".au", ".aac", ".ac3", ".aif",
            ".aiff", ".amr", ".dts", ".eac3", ".m4a", ".mid", ".midi", ".mp2", ".mp5", ".mpa",
            ".mpc", ".ogg", ".rmi", ".tak", ".wma"
    };

    /**
     * getFileCategory uses this table to recognise audio. Formats listed only in AUDIO_EXTENSIONS,
     * such as .ogg or .amr, fall through to "file".
     */
    public static final String[] AUDIO_EXTENSIONS_SHORT = {
            ".mp3", ".ape", ".wma", ".flac", ".wav", ".aac", ".m4a"
    };

    public static final String[] DOCUMENT_EXTENSIONS = {
            ".pdf", ".doc", ".docx", ".ppt", ".pptx", ".txt", ".xls", ".xlsx"
    };

    /**
     * Shares .txt and .pdf with DOCUMENT_EXTENSIONS, so one name can match both tables.
     */
    public static final String[] EBOOK_EXTENSIONS = {
            ".txt", ".ebk3", ".umd", ".chm", ".epub", ".pdf"
    };

    public static final String[] ARCHIVE_EXTENSIONS = {
            ".zip", ".rar", ".7z", ".iso", ".zipx"
    };

    public static final String[] VIDEO_EXTENSIONS_ALL = {
            ".asf", ".dvr-ms", ".wm", ".wmp", ".wmv", ".rm", ".rmvb", ".mov", ".qt",
            ".f4v", ".flv", ".hlv", ".swf", ".dat", ".m1v", ".m2p", ".m2t", ".m2ts", ".m2v", ".m4b",
            ".m4v", ".mp2v", ".mp4", ".mpe", ".mpeg", ".mpeg1", ".mpeg2", ".mpv2", ".pva", ".tp",
            ".ts", ".m4p", ".mpeg4", ".mpg", ".ifo", ".vob", ".3g2", ".3gp", ".3gp2", ".3gpp",
            ".264", ".amv", ".avi", ".bik", ".csf", ".divx", ".dpg", ".dv", ".evo", ".h264", ".ivm",
            ".k3g", ".mkv", ".mod", ".mts", ".mtv", ".mp4v", ".mxf", ".nsr", ".nsv", ".ogm",
            ".ogv", ".pfv", ".pmf", ".pmp", ".pss", ".qsv", ".scm", ".skm", ".tod", ".tpr", ".trp",
            ".vdat", ".vp6", ".vp7", ".vro", ".webm", ".wtv"
    };

    public static final String[] AUDIO_EXTENSIONS_ALL = {
            ".wma", ".ra", ".ram", ".ape", ".cda", ".flac", ".tta", ".wav", ".wv", ".au", ".aac",
            ".ac3", ".aif", ".aiff", ".amr", ".dtshd", ".dts", ".eac3", ".m1a", ".m2a", ".m4a",
            ".m4r", ".mid", ".midi", ".mka", ".mp2", ".mp3", ".mp5", ".mpa", ".mpc",
            ".ogg", ".ogx", ".rmi", ".tak"
    };

    //是否选中
    public boolean checked;
    //音视频播放位置
    public long position;

    /**
     * FileManager uses this path as the map key that identifies an entry.
     */
    private String filePath;
    //图片，apk，音频等
    private int fileType;
    //文件大小
    private long size;
    private String fileName;
    private long lastModified;
    /**
     * Zero means unknown here: FileManager.linkDurationsAndDates copies a non-zero value into an
     * entry with the same path whose value is zero.
     */
    private long dateTaken;
    //title
    private String title;

    private String mimeType;
    private String artist;
    private String album;
    //分类
    private Integer category;
    //音视频时长
    private long duration;
    //最近添加时间
    private long dateAdded;
    //所处的文件夹
    private String folder;

    private String md5;

    private String thumbnailPath;


    /**
     * Splits on every literal dot, keeps the last piece and puts the dot back, leaving case
     * unchanged. For example, "a.b.MP4" gives ".MP4", "notes" gives "", and ".hidden" gives
     * ".hidden" because the leading empty piece still makes two parts. "file." gives "" because
     * split drops trailing empty strings. fileName must not be null.
     */
    public static String getExtension(String fileName) {
        String result = "";
        String[] ext = fileName.split("\\.");

        if (ext.length > 1) {
            result = ext[ext.length - 1];
        }

        return (!result.isEmpty()) ? ("." + result) : result;
    }


    /**
     * The first table holding the suffix wins, in the order .apk, short video, short audio, then
     * image. For example, "clip.MKV" yields ".MKV", which matches ".mkv" ignoring case and returns
     * "video". A name with no suffix compares "" against every table and returns "file".
     */
    public static String getFileCategory(String fileName){
        String ext = getExtension(fileName);
        boolean flag = false;

        if(ext.equalsIgnoreCase(".apk")){
            return "app";
        }

        for(String suffix : VIDEO_EXTENSIONS_SHORT){
            if(ext.equalsIgnoreCase(suffix)){
                flag = true;
                break;
            }
        }
        if(flag){
            return "video";
        }
        flag = false;
        for(String suffix : AUDIO_EXTENSIONS_SHORT){
            if(ext.equalsIgnoreCase(suffix)){
                flag = true;
                break;
            }
        }
        if(flag){
            return "audio";
        }
        flag = false;
        for(String suffix : IMAGE_EXTENSIONS){
            if(ext.equalsIgnoreCase(suffix)){
                flag = true;
                break;
            }
        }
        if(flag){
            return "image";
        }
        return "file";
    }

    public long getSize() {
        return size;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * Any other fileType returns fileName unchanged, null included.
     */
    public String getDisplayName() {
        // file type 1 is an app package, shown with its .apk suffix
        if (fileType == 1) {
            return fileName + ".apk";
        }

        return fileName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getFolder() {
        return folder;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Integer getCategory() {
        return category;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAlbum() {
        return album;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getArtist() {
        return artist;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getMd5() {
        return md5;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public long getDuration() {
        return duration;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    /**
     * Prints only path, type and size, so two entries that differ in other metadata print alike.
     */
    @Override
    public String toString() {
        return "FileInfo{" +
                "filePath='" + filePath + '\'' +
                ", fileType=" + fileType +
                ", size=" + size +
                '}';
    }
}
