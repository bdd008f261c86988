/*
 * Collects FileInfo lists from MediaStore and the package manager, then fills in display fields
 * and sorts them. getFiles is the main path: getFilesByType picks the source by a numeric type
 * (installed apps, APK scans, images, audio, video, documents, archives, e-books). scanFiles and
 * scanPhotos build MediaStore selections that cover either the whole device or only paths with an
 * "/amoeba/" folder. prepareFileList then adds size text, audio or video metadata and the type.
 * Several FileInfo fields are reused for other values, such as the version name in thumbnailPath,
 * timestamps in md5 and a date text in artist.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.iqiyi.amoeba.common.R;
import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstNameComparator;

import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaFileUtils {
    private final static String TAG = "f";

    /**
     * Up to two decimals with trailing zeros dropped, e.g. 4.70 prints "4.7" and 3.00 prints "3".
     */
    public static final DecimalFormat PRECISE_FORMAT = new DecimalFormat("####.##");

    public static final DecimalFormat SHORT_FORMAT = new DecimalFormat("####.#");

    public static int getFileType(String filePath) {
        int type = 8;
        if ((filePath != null) && !filePath.equals("") && filePath.contains(".")) {
            // The extension keeps its dot and case, e.g. "/x/Song.MP3" gives ".MP3", and it is
            // matched with equals against the FileInfo arrays. A dot only in a folder name, as in
            // "/a.b/c", gives ".b/c", which matches nothing. Video is tested first, the first hit
            // wins, and no hit leaves 8.
            String extension = filePath.substring(filePath.lastIndexOf("."));
            if (ArrayUtils.contains(FileInfo.VIDEO_EXTENSIONS_ALL, extension)) {
                type = 4;
            } else if (ArrayUtils.contains(FileInfo.AUDIO_EXTENSIONS_ALL, extension)) {
                type = 3;
            } else if (ArrayUtils.contains(FileInfo.IMAGE_EXTENSIONS, extension)) {
                type = 2;
            } else if (ArrayUtils.contains(FileInfo.APK_EXTENSIONS, extension)) {
                type = 1;
            } else if (ArrayUtils.contains(FileInfo.DOCUMENT_EXTENSIONS, extension)) {
                type = 5;
            } else if (ArrayUtils.contains(FileInfo.ARCHIVE_EXTENSIONS, extension)) {
                type = 6;
            } else if (ArrayUtils.contains(FileInfo.EBOOK_EXTENSIONS, extension)) {
                type = 7;
            }
        }
        return type;
    }




    /**
     * 格式化文件大小
     */
    public static String formatFileSize(long size) {
        String resultBuffer;
        // The unit is picked by integer division. For example, 1536 fails the byte test (1536 /
        // 1024 = 1) and lands in KB as "1.50KB". A negative size prints "0B", and 0 also prints
        // "0B" through the byte branch.
        if (size < 0) {
            resultBuffer = "0B";
        } else if (size / 1024 < 1) {
            resultBuffer = (size) + "B";
        } else if (size / (1024 * 1024) < 1) {
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            String temp = decimalFormat.format((float) (size) / 1024);
            resultBuffer = temp + "KB";
        } else if (size / (1024 * 1024 * 1024) < 1) {
            // size * 100 is divided as a long first, so the value is truncated rather than rounded
            // to two decimals. For example, 5,000,000 bytes gives 500,000,000 / 1,048,576 = 476,
            // then 4.76, shown as "4.76MB".
            double temp = (float) (size * 100 / (1024 * 1024)) / 100;
            resultBuffer = PRECISE_FORMAT.format(temp) + "MB";
        } else {
            double temp = (float) (size * 100 / (1024 * 1024 * 1024)) / 100;
            resultBuffer = PRECISE_FORMAT.format(temp) + "GB";
        }
        return resultBuffer;
    }



    /**
     * 格式化时间
     */
    public static String formatTime(long time, String timeFormat) {
        // A new SimpleDateFormat is built on each call with the default locale and time zone; an
        // invalid timeFormat pattern makes the constructor throw IllegalArgumentException.
        SimpleDateFormat format = new SimpleDateFormat(timeFormat);
        return format.format(new Date(time));
    }

    /**
     * Returns images of seven common MIME types from external MediaStore, newest DATE_TAKEN first;
     * a null cursor yields an empty list.
     */
    public static List<FileInfo> getAllImages(Context context) {
        List<FileInfo> imageList = new ArrayList<FileInfo>();
        Cursor imagesCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA,
                        MediaStore.Images.Media.MIME_TYPE,
                        MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.Media.DATE_TAKEN}, MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png", "image/gif", "image/bmp", "image/x-ms-bmp",
                        "image/vnd.wap.wbmp", "image/webp"}, MediaStore.Images.Media.DATE_TAKEN + " desc");
        if (imagesCursor != null) {
            while (imagesCursor.moveToNext()) {
                // 路径
                String path = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // 分组Id
                Integer bucketId = imagesCursor.getInt(imagesCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                // 分组名称
                String bucketName = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                FileInfo info = new FileInfo();
                info.setFilePath(path);
                info.setFileName(MediaFileUtils.getFileName(path));
                try {
                    long fileSize = (new File(path)).length();
                    // File.length() is 0 for a missing file, so entries whose file is gone are
                    // left out along with files of at most 10 bytes.
                    if (fileSize <= 10) {
                        continue;
                    }
                    info.setSize(fileSize);
                } catch (Exception e) {
                }
                // The bucket id goes into category and the bucket name into album, so callers can
                // group images by folder.
                info.setCategory(bucketId);
                info.setAlbum(bucketName);
                imageList.add(info);
            }
            imagesCursor.close();
        }
        return imageList;
    }

    /**
     * 获取指定类型文件列表
     * fileType: 1 已安装的APK，2 未安装的APK，3 图片，4 音频，5 视频
     */
    public static List<FileInfo> getFilesByType(Context context, int fileType, boolean wholeDevice) {
        // Unlike scanFiles and scanPhotos, a null context returns null here rather than an empty
        // list, and getFiles passes that null on.
        if (context == null) {
            Log.e(TAG, "getSpecificTypeFiles: context is null");
            return null;
        }
        List<FileInfo> list = new ArrayList<FileInfo>();

        if (fileType == 1) {
            // With wholeDevice, installed non-system apps come straight from the package manager;
            // without it, APK files under an amoeba folder are kept when their installed version
            // matches.
            if (wholeDevice) {
                PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> packList = packageManager.getInstalledPackages(0);
                for (int i = 0; i < packList.size(); i++) {
                    PackageInfo packInfo = packList.get(i);
                    // Only apps without FLAG_SYSTEM are listed. thumbnailPath holds the version
                    // name, filePath the installed APK and md5 the lastUpdateTime in ms as text.
                    if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        FileInfo app = new FileInfo();
                        String appName = packInfo.applicationInfo.loadLabel(packageManager).toString();
                        String version = packInfo.versionName;
                        long time = packInfo.lastUpdateTime;
                        app.setFileName(appName);
                        app.setThumbnailPath(version);
                        app.setFilePath(packInfo.applicationInfo.publicSourceDir);
                        app.setMd5(String.valueOf(time));
                        try {
                            long size = (new File(packInfo.applicationInfo.publicSourceDir)).length();
                            app.setSize(size);
                        } catch (Exception e) {
                        }
                        list.add(app);
                    }
                }
            } else {
                List<FileInfo> apkList = scanFiles(context, new String[]{".apk"}, wholeDevice);
                for (FileInfo apk : apkList) {
                    // isInstalledApk is true only when the same package is installed with the same
                    // version name.
                    if (isInstalledApk(context, apk.getFilePath())) {
                        list.add(apk);
                    }
                }
                Log.i(TAG, "APK getSize ===>>> " + list.size());
            }

            Log.i(TAG, "APK getSize ===>>> " + list.size());
        } else if (fileType == 2) {
            List<FileInfo> apkList = scanFiles(context, new String[]{".apk"}, wholeDevice);
            for (FileInfo apk : apkList) {
                // This keeps APKs whose package is not installed, whose archive cannot be parsed,
                // or whose installed version name differs.
                if (!isInstalledApk(context, apk.getFilePath())) {
                    list.add(apk);
                }
            }
            Log.i(TAG, "APK uninstall getSize ===>>> " + list.size());
        } else if (fileType == 3) {

            // Type 3 ignores wholeDevice and always uses the image query above.
            list = getAllImages(context);
            Log.i(TAG, "JPG getSize ===>>> " + list.size());
        } else if (fileType == 4) {
            list = scanFiles(context, FileInfo.AUDIO_EXTENSIONS_SHORT, wholeDevice);
            Log.i(TAG, "Mp3 getSize ===>>> " + list.size());
        } else if (fileType == 5) {
            list = scanFiles(context, FileInfo.VIDEO_EXTENSIONS_SHORT, wholeDevice);
            Log.i(TAG, "Mp4 getSize ===>>> " + list.size());
        } else if (fileType == 10) {
            list = scanFiles(context, FileInfo.DOCUMENT_EXTENSIONS, wholeDevice);
        } else if (fileType == 11) {
            list = scanFiles(context, FileInfo.ARCHIVE_EXTENSIONS, wholeDevice);
        } else if (fileType == 12) {
            list = scanFiles(context, FileInfo.EBOOK_EXTENSIONS, wholeDevice);
        }
        // Any other fileType matches no branch, and the empty list is returned.
        Log.i(TAG, "getSize ===>>> " + list.size());
        return list;
    }

    /**
     * Lists images with a display date; unlike getAllImages, rows are selected by folder and no
     * sort order is requested.
     */
    public static List<FileInfo> scanPhotos(Context context, boolean wholeDevice) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        if (context == null) {
            Log.e(TAG, "scanPhotos: context is null");
            return list;
        }
        String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_MODIFIED};

        String selection = "";
        String[] selectionArgs = null;

        String dcimPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath();

        // getStoragePaths returns at least one entry. With wholeDevice, the selection therefore
        // has the primary DCIM pattern plus one pattern per other volume. For example, one extra
        // volume gives "_data like ? or _data LIKE ?" with args "<dcim>%" and "<volume>/DCIM/%".
        String[] storagePaths = getStoragePaths(context);
        int musicPathCount = storagePaths.length;
        if (wholeDevice) {
            selectionArgs = new String[1 + musicPathCount];
            selectionArgs[0] = dcimPath + "%";
            selection = MediaStore.Images.Media.DATA + " like ?";
            for (int i = 0; i < musicPathCount; i++) {
                selection += " or " + MediaStore.Images.Media.DATA
                        + " LIKE ?";
                selectionArgs[i + 1] = storagePaths[i] + "/DCIM/%";
            }
            selectionArgs = selectionArgs.clone();

        }else{
            // Without wholeDevice, only paths that contain an "/amoeba/" folder are read.
            selection = MediaStore.Images.Media.DATA + " LIKE '/%/amoeba/%'";
            selectionArgs=null;
        }
        Cursor imagesCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, selection, selectionArgs, null);
        if (imagesCursor != null) {
            while (imagesCursor.moveToNext()) {
                long time;
                String path = imagesCursor.getString(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                // DATE_TAKEN is already in milliseconds while DATE_MODIFIED is in seconds, hence
                // the * 1000, so both branches yield ms.
                if (wholeDevice) {
                    time = imagesCursor.getLong(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                } else {
                    time = imagesCursor.getLong(imagesCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000;
                }
                FileInfo info = new FileInfo();
                info.setFilePath(path);
                info.setFileName(MediaFileUtils.getFileName(path));
                try {
                    long fileSize = (new File(path)).length();
                    if (fileSize <= 10) {
                        continue;
                    }
                    info.setSize(fileSize);
                } catch (Exception e) {
                }
                // The artist field carries the date text formatted with R.string.text_time_format,
                // while lastModified keeps the raw ms value.
                info.setArtist(formatTime(time, context.getString(R.string.text_time_format)));
                info.setLastModified(time);
                list.add(info);
            }
            imagesCursor.close();
        }
        return list;
    }

    /**
     * Queries the MediaStore Files table for paths ending in any given extension, in ascending
     * DATE_MODIFIED order. It returns the rows whose file is not hidden and is larger than 10
     * bytes.
     */
    public static List<FileInfo> scanFiles(Context context, String extensions[], boolean wholeDevice) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        if (context == null) {
            Log.e(TAG, "scanFileInfo: context is null");
            return list;
        }
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] columns = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.DATE_MODIFIED};
        boolean isApkFile = false;
        // A ".apk" entry anywhere in extensions turns on reading each file's version name from the
        // archive into thumbnailPath.
        for (int i = 0; i < extensions.length; i++) {
            if (extensions[i].equals(".apk")) {
                isApkFile = true;
                break;
            }
        }
        String selection = "";
        // Without wholeDevice the filter is the amoeba folder AND any extension, e.g. {".apk"} gives
        // _data LIKE '/%/amoeba/%' AND (_data LIKE '%.apk'); j records whether the bracket was
        // opened.
        if (!wholeDevice)
        {
            selection = "_data LIKE '/%/amoeba/%'";
            int j = 0;
            for (int i = 0; i < extensions.length; i++) {
                if (j == 0) {
                    selection = selection + " AND (";
                    j = 1;
                } else {
                    selection = selection + " OR ";
                }
                selection += "_data LIKE '%" + extensions[i] + "'";
            }
            if (j != 0) {
                selection += ")";
            }
        } else {
            // With wholeDevice, the extensions are only ORed, with no folder limit.
            for (int i = 0; i < extensions.length; i++) {
                // For {".mp3", ".aac"} this builds _data LIKE '%.mp3' OR _data LIKE '%.aac'.
                if (!selection.isEmpty()) {
                    selection = selection + " OR ";
                }
                selection += "_data LIKE '%" + extensions[i] + "'";
            }
        }
        // An empty extension array with wholeDevice set leaves the selection empty, so no query runs
        // and the list is empty.
        if (!selection.isEmpty()) {
            Log.i("FileUtils", " selection: " + selection);
            Cursor cursor = context.getContentResolver().query(uri, columns, selection, null, MediaStore.Files.FileColumns.DATE_MODIFIED);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String data;
                    FileInfo fileInfo;
                    try {
                        // Column 0 is DATA, the first entry of columns; any failure while reading
                        // the row or parsing an APK skips that row.
                        data = cursor.getString(0);
                        Log.i("FileUtils", " data: " + data);
                        fileInfo = new FileInfo();
                        if (!wholeDevice) {
                            // md5 holds the modified time in ms as text only for folder scans;
                            // whole-device scans leave it unset.
                            fileInfo.setMd5(String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED)) * 1000));
                        }
                        fileInfo.setFilePath(data);
                        if (isApkFile) {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo packageInfo = pm.getPackageArchiveInfo(fileInfo.getFilePath(),
                                    PackageManager.GET_ACTIVITIES);
                            if (packageInfo != null) {
                                fileInfo.setThumbnailPath(packageInfo.versionName);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("FileUtils", "------>>>" + e.getMessage());
                        continue;
                    }
                    try {
                        File file = new File(data);
                        long fileSize = file.length();
                        fileInfo.setFileName(MediaFileUtils.getFileName(fileInfo.getFilePath()));
                        // Files of at most 10 bytes, including missing ones whose length is 0, are
                        // dropped, and so are hidden files; a failure here also drops the row
                        // because it is added last.
                        if (fileSize > 10) {
                            fileInfo.setSize(fileSize);
                            if (!file.isHidden()) {
                                list.add(fileInfo);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                cursor.close();
            }
        }
        return list;
    }

    /**
     * 补全文件信息并排序
     */
    public static List<FileInfo> prepareFileList(List<FileInfo> fileList, int fileType) {
        // A null or empty list is returned as is; otherwise entries are updated in place, and the
        // same list is sorted and returned.
        if (fileList != null && fileList.size() > 0) {
            for (FileInfo fileInfo : fileList) {
                if (fileInfo != null) {
                    // The name is filled from the last path segment only when it was not set
                    // earlier.
                    if (fileInfo.getFileName() == null) {
                        fileInfo.setFileName(MediaFileUtils.getFileName(fileInfo.getFilePath()));
                    }
                    // mimeType gets the size text the rows show, while fileType gets the caller's
                    // category.
                    fileInfo.setMimeType(formatFileSize(fileInfo.getSize()));
                    try {
                        // Type 4 puts the artist in title, and type 5 puts the duration string in
                        // folder, where the audio and video rows read them; any metadata failure
                        // leaves those fields unset.
                        if (fileType == 4) {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            try {
                                // The file is opened as a stream and its descriptor is handed to
                                // the retriever; the nested finally blocks close the stream and
                                // release the retriever even when extraction throws.
                                FileInputStream inputStream = new FileInputStream(new File(fileInfo.getFilePath()).getAbsolutePath());
                                try {
                                    metaRetriever.setDataSource(inputStream.getFD());

                                    String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                    fileInfo.setTitle(artist);
                                } finally {
                                    inputStream.close();
                                }
                            } finally {
                                metaRetriever.release();
                            }
                        } else if (fileType == 5) {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            try {
                                FileInputStream inputStream = new FileInputStream(new File(fileInfo.getFilePath()).getAbsolutePath());
                                try {
                                    metaRetriever.setDataSource(inputStream.getFD());

                                    String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    // The duration is stored as the retriever's text value, in
                                    // milliseconds.
                                    fileInfo.setFolder(duration);
                                } finally {
                                    inputStream.close();
                                }
                            } finally {
                                metaRetriever.release();
                            }
                        }
                    } catch (Exception e) {
                    }
                    // fileType is set after the metadata block, so it is recorded even when
                    // metadata reading failed.
                    fileInfo.setFileType(fileType);
                }
            }

            // The sort happens in place with FolderFirstNameComparator, so callers holding the
            // list see the new order.
            Collections.sort(fileList, new FolderFirstNameComparator());
        }
        return fileList;
    }

    public static void scanMediaFile(Context context, String filePath) {
        // Asks the system media scanner to index the file, so later MediaStore queries in this
        // class can find it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    public static String getFileName(String filePath) {
        String fileName = "";
        if (filePath != null && !filePath.equals("")) {
            // Takes the text after the last "/": "/a/b.mp3" gives "b.mp3", a path without "/" is
            // returned whole, and a path ending in "/", an empty path and null all give "".
            fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    public static List<FileInfo> getFiles(Context context, int fileType, boolean wholeDevice) {
        // The raw list for fileType is completed and sorted using the same fileType code.
        return prepareFileList(getFilesByType(context, fileType, wholeDevice), fileType);
    }

    private static boolean isInstalledApk(Context context, String fullPath) {
        PackageManager pm = context.getPackageManager();
        try {
            // The archive's package name and version name are read from the file. A package that
            // is not installed throws NameNotFoundException and gives false, and any other
            // exception is printed and gives false.
            PackageInfo packageInfo = pm.getPackageArchiveInfo(fullPath, 0);
            if (packageInfo != null) {
                PackageInfo pInfo = pm.getPackageInfo(packageInfo.packageName, PackageManager.GET_ACTIVITIES);
                if (pInfo.versionName.equals(packageInfo.versionName)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String[] getStoragePaths(Context ctx) {
        List<String> list = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Each app-specific dir other than the primary one is cut before "/Android/data" to
            // get its volume root, then canonicalized. For example,
            // "/storage/X/Android/data/<pkg>/files/external" gives "/storage/X".
            for (File file : ctx.getExternalFilesDirs("external")) {
                if (file != null && !file.equals(ctx.getExternalFilesDir("external"))) {
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        Log.w("#####@", "Unexpected external file dir: " + file.getAbsolutePath());
                    } else {
                        String path = file.getAbsolutePath().substring(0, index);
                        try {
                            path = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                            // Keep non-canonical path.
                        }
                        list.add(path);
                    }
                }
            }
            // When no secondary volume is found, or before KitKat, the fixed "/storage/sdcard1"
            // path is used, so the array is never empty.
            if (list.isEmpty()) {
                list.add("/storage/sdcard1");
            }
        } else {
            list.add("/storage/sdcard1");
        }
        return list.toArray(new String[0]);
    }

    public static String[] splitPath(String path) {
        String prefix = "root";
        // "root" is prepended without a separator and a trailing "/" is ensured. For example,
        // "/sdcard/Music" becomes "root/sdcard/Music/" and splits into ["root", "sdcard",
        // "Music"], because split drops trailing empty strings.
        path = prefix + (path.endsWith("/") ? path : (path + "/"));

        return path.split("/");
    }

    public static String[] getParentPaths(String path) {
        // Expects a path starting with "/". For example, "/a/b/" becomes "/a/b", and the loop
        // collects "/a/b" and "/a" until the prefix is empty. After adding "/" and reversing, the
        // result is ["/", "/a", "/a/b"]. Input "/" gives just ["/"].
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        List<String> list = new ArrayList<String>();
        while (path.length() > 0) {
            list.add(path);
            path = path.substring(0, path.lastIndexOf("/"));
        }
        list.add("/");
        Collections.reverse(list);
        return (String[]) list.toArray(new String[list.size()]);
    }
}
