/*
 * Static helpers for app metadata, storage directories, file reading, extension parsing and MD5
 * hashing. Each method stands alone, with no shared state. Several of them catch failures and
 * return null or an empty string instead of throwing.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppInfoUtils {
    /**
     * 获取应用程序名称
     */
    public static synchronized String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            // The label is looked up as a string resource; an app whose label is not a resource
            // has labelRes 0, getString then throws, and null is returned.
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getExternalDir(Context context, String type) {
        String dir;
        String state = Environment.getExternalStorageState();
        // When external storage is mounted, the app-specific external directory for type is used;
        // otherwise a type subfolder of internal files storage is used, and either directory is
        // created if absent.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File file = context.getExternalFilesDir(type);
            dir = file.getAbsolutePath();
        } else {
            dir = context.getFilesDir() + File.separator + type;
        }
        //mkdirs
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }

        return dir;
    }

    public static String readFileToString(String path) {
        String result = "";
        try {
            File file = new File(path);
            if (file.exists()) {
                // The buffer is sized from file.length() and the bytes are decoded as UTF-8; a
                // missing file or any exception returns "".
                byte[] buffer = new byte[(int) file.length()];
                FileInputStream fis = new FileInputStream(file);
                fis.read(buffer);
                fis.close();
                result = new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取Manifest 中的Version Name 信息
     */
    public static synchronized String getAppVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getFileExtension(String filePath) {
        String typeStr = filePath;
        // Needs a dot that is not the last character: "clip.mp4" gives "mp4", while "clip" and
        // "clip." come back unchanged and null stays null.
        if ((typeStr != null) && (typeStr.length() > 0) &&
                typeStr.lastIndexOf('.') > -1 && typeStr.lastIndexOf('.') < typeStr.length() - 1)
            typeStr = typeStr.substring(typeStr.lastIndexOf('.') + 1);

        return typeStr;
    }

    /**
     * 将字符串转成MD5值
     */
    public static String getMd5(String string) {
        String hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. Each digest byte is masked with 0xff to
            // get 0 to 255 and padded to two hex digits, e.g. 10 gives "0a" and -1 gives "ff", so
            // the result is 32 lowercase characters.
            byte[] bytes = md.digest(string.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                int i = b & 0xff;
                if (Integer.toHexString(i).length() == 1)
                    sb.append("0").append(Integer.toHexString(i));
                else
                    sb.append(Integer.toHexString(i));
            }
            hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

}
