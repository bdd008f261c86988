package org.velreren.context.device;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velreren.core.util.StringUtils;

import com.iqiyi.amoeba.util.AppInfoUtils;
import com.velreren.cupid.utils.DeviceInfo;

import java.io.File;

import org.velreren.android.core.debug.DebugLog;
import org.velreren.basecore.prefs.IdPrefs;
import org.velreren.basecore.prefs.PrefsHelper;

/**
 * A separate id with its own keys and files. "0" marks a missing value, and the caches start as
 * "".
 */
public class QiyiIdUtils {
    private static String qiyiIdCache = "";
    private static String openUdidV1Cache = "";
    private static String imeiV1Cache = "";
    private static String macMd5V1Cache = "";

    /**
     * Changes memory only and ignores empty and "0". Use saveQiyiId to persist.
     */
    public static void updateQiyiId(String qiyiId) {
        if (!TextUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)) {
            DebugLog.debug("QyIdUtils", "update qyid from " + qiyiIdCache + " to " + qiyiId);
            qiyiIdCache = qiyiId;
        }
    }

    /**
     * Order is memory, new key qyid_v1, old key QIYI_QIYIID, stored file, then generation. A value
     * from the old key is cached but not copied to the new key; a file value is. "0" counts as
     * missing at every step.
     */
    public static String getQiyiId(Context context) {
        if (!TextUtils.isEmpty(qiyiIdCache)) {
            DebugLog.log("QyIdUtils", "getQiyiId:from memory: ", qiyiIdCache);
            return qiyiIdCache;
        }else {
            String fromSp = IdPrefs.get(context, "qyid_v1");
            if(!TextUtils.isEmpty(fromSp) && !TextUtils.equals("0", fromSp)) {
                DebugLog.log("QyIdUtils", "getQiyiId:from new sp file: ", fromSp);
                qiyiIdCache = fromSp;
                return fromSp;
            }else {
                fromSp = PrefsHelper.getString(context, "QIYI_QIYIID", "");
                if (!TextUtils.isEmpty(fromSp) && !TextUtils.equals("0", fromSp)) {
                    DebugLog.log("QyIdUtils", "getQiyiId:from old sp file: ", fromSp);
                    qiyiIdCache = fromSp;
                    return fromSp;
                }else {
                    String fromSdcard = readStoredValue(context, "qyid_v1.txt");
                    if (!TextUtils.isEmpty(fromSdcard) && !TextUtils.equals("0", fromSdcard)) {
                        DebugLog.log("QyIdUtils", "getQiyiId:from sdcard file: ", fromSdcard);
                        IdPrefs.put(context, "qyid_v1", fromSdcard);
                        qiyiIdCache = fromSdcard;
                        return fromSdcard;
                    }else {
                        String selfId = generateQyIdBySelf(context);
                        DebugLog.log("QyIdUtils", "getQiyiId: generateQyIdBySelf: ", selfId);
                        return selfId;
                    }
                }
            }

        }

    }

    /**
     * First pass uses stored values (from=true): IMEI via deriveId, then MAC MD5, then open UDID.
     * If all are missing or "0", a second pass (from=false) skips caches and stored files and asks
     * the APIs directly. Only a non-empty, non-"0" result is saved; otherwise "" or "0" is
     * returned uncached.
     */
    private static String generateQyIdBySelf(Context context) {
        String imei = getImeiV1(context, true, false);
        Object[] sb;
        String qiyiId;
        if (!TextUtils.isEmpty(imei) && !TextUtils.equals("0", imei)) {
            qiyiId = StringUtils.deriveId(imei);
            sb = new Object[]{"generateQyIdBySelf: imei=", imei};
        } else {
            qiyiId = getMacAddrMd5V1(context, true, false);
            if(!TextUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)) {
                sb = new Object[]{"genearateQyIdBySelf: mac address=", qiyiId};
            }else {
                qiyiId = getOpenUdidV1(context, true);
                sb = new Object[]{"genearateQyIdBySelf: openudid=", qiyiId};
            }
        }

        DebugLog.log("QyIdUtils", sb);

        if (!TextUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)) {
            saveQiyiId(context, qiyiId);
            return qiyiId;
        }else {
            String imeiApi = getImeiV1(context, false, false);
            if (!TextUtils.isEmpty(imeiApi) && !TextUtils.equals("0", imeiApi)) {
                qiyiId = StringUtils.deriveId(imeiApi);
                sb = new Object[]{"generateQyIdBySelf from api: imei=", imeiApi};
            }else {
                qiyiId = getMacAddrMd5V1(context, false, false);
                if(!TextUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)) {
                    sb = new Object[]{"genearateQyIdBySelf from api: mac address=", qiyiId};
                }else {
                    qiyiId = getOpenUdidV1(context, false);
                    sb = new Object[]{"genearateQyIdBySelf from api: openudid=", qiyiId};
                }
            }
            DebugLog.log("QyIdUtils", sb);
            if(!TextUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)) {
                saveQiyiId(context, qiyiId);
                return qiyiId;
            }else {
                return qiyiId;
            }
        }

    }

    /**
     * from=true tries memory, prefs and file before the API; false goes straight to the API. With
     * defaultIfNull an empty API result is stored as "0"; without it nothing is stored. The result
     * is always normalized, so callers see "0" for missing.
     */
    private static String getImeiV1(Context context, boolean from, boolean defaultIfNull) {
        Object[] sb;
        if(from){
            if(!TextUtils.isEmpty(imeiV1Cache)) {
                DebugLog.log("QyIdUtils", "getImeiV1 from memory:", imeiV1Cache);
                return normalizeValue(imeiV1Cache);
            }else {
                //from sp
                String imei = IdPrefs.get(context, "imei_v1");
                if(!TextUtils.isEmpty(imei)) {
                    sb = new Object[]{"getImeiV1 from sp:", imei};
                    DebugLog.log("QyIdUtils", sb);
                    imeiV1Cache = imei;
                    return normalizeValue(imeiV1Cache);
                }else {
                    //from sdcard
                    imei = readStoredValue(context, "imei_v1.txt");
                    if(!TextUtils.isEmpty(imei)) {
                        IdPrefs.put(context, "imei_v1", imei);
                        sb = new Object[]{"getImeiV1 from sdcard: ", imei};
                        DebugLog.log("QyIdUtils", sb);
                        imeiV1Cache = imei;
                        return normalizeValue(imeiV1Cache);
                    }
                }
            }
        }

        //from system api
        String imei = DeviceInfo.getImei(context);
        DebugLog.log("QyIdUtils", "getImeiV1 from system api: ", imei);
        if (TextUtils.isEmpty(imei) && defaultIfNull) {
            imei = "0";
        }

        if(!TextUtils.isEmpty(imei)) {
            imeiV1Cache = imei;
            IdPrefs.put(context, "imei_v1", imei);
            saveToFileStore(context, imei, "imei_v1.txt");
        }

        return normalizeValue(imei);
    }


    /**
     * The API address is stripped of '-', ':' and spaces and upper-cased before MD5. Example:
     * "aa:bb:cc:dd:ee:ff" hashes "AABBCCDDEEFF". An empty stripped address yields "0" through
     * normalizeValue.
     */
    private static String getMacAddrMd5V1(Context context, boolean from, boolean defaultIfNull){
        Object[] sb;
        if(from){
            if(!TextUtils.isEmpty(macMd5V1Cache)) {
                DebugLog.log("QyIdUtils", "getMacAddrMd5V1 from memory:", macMd5V1Cache);
                return normalizeValue(macMd5V1Cache);
            }else {
                //from sp
                String macAddrMd5 = IdPrefs.get(context, "md5_mac_v1x");
                if(!TextUtils.isEmpty(macAddrMd5)) {
                    macMd5V1Cache = macAddrMd5;
                    DebugLog.log("QyIdUtils", "getMacAddrMd5V1 from sp:", macMd5V1Cache);
                    return normalizeValue(macMd5V1Cache);
                }else {
                    //from sdcard
                    macAddrMd5 = readStoredValue(context, "md5_mac_v1x.txt");
                    if(!TextUtils.isEmpty(macAddrMd5)) {
                        IdPrefs.put(context, "md5_mac_v1x", macAddrMd5);
                        macMd5V1Cache = macAddrMd5;
                        DebugLog.log("QyIdUtils", "getMacAddrMd5V1 from sdcard: ", macAddrMd5);
                        return normalizeValue(macMd5V1Cache);
                    }
                }

            }
        }

        //from system api
        String macAddress = DeviceInfo.getMacAddress(context);
        String strippedMac = macAddress.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", "").toUpperCase();

        String macAddressMd5 = "";
        if(!TextUtils.isEmpty(strippedMac)) {
            macAddressMd5 = AppInfoUtils.getMd5(strippedMac);
        }
        DebugLog.log("QyIdUtils", "getMacAddrMd5V1 from api: macAddr=", macAddress, ", md5 value=", macAddressMd5);
        if (TextUtils.isEmpty(macAddressMd5) && defaultIfNull) {
            macAddressMd5 = "0";
        }
        if(!TextUtils.isEmpty(macAddressMd5)) {
            macMd5V1Cache = macAddressMd5;
            IdPrefs.put(context, "md5_mac_v1x", macMd5V1Cache);
            saveToFileStore(context, macMd5V1Cache, "md5_mac_v1x.txt");
        }
        return normalizeValue(macAddressMd5);
    }

    /**
     * Stored values are normalized, but an empty API result returns "" instead of "0". This is why
     * callers test both.
     */
    private static String getOpenUdidV1(Context context, boolean from){
        Object[] sb;
        if(from){
            if(!TextUtils.isEmpty(openUdidV1Cache)) {
                DebugLog.log("QyIdUtils", "getOpenUDIDV1 from memory:", openUdidV1Cache);
                return normalizeValue(openUdidV1Cache);

            }else {
                //from sp
                String openud = IdPrefs.get(context, "openudid_v1");
                if(!TextUtils.isEmpty(openud)) {
                    openUdidV1Cache = openud;
                    sb = new Object[]{"getOpenUDIDV1 from sp:", openud};
                    DebugLog.log("QyIdUtils", sb);
                    return normalizeValue(openUdidV1Cache);
                }else {
                    //from sdcard
                    openud = readStoredValue(context, "openudid_v1.txt");
                    if(!TextUtils.isEmpty(openud)) {
                        IdPrefs.put(context, "openudid_v1", openud);
                        openUdidV1Cache = openud;
                        sb = new Object[]{"getOpenUDIDV1 from sdcard: ", openud};
                        DebugLog.log("QyIdUtils", sb);
                        return normalizeValue(openUdidV1Cache);
                    }
                }
            }
        }

        //from system api
        String openUdid = DeviceInfo.getAndroidId(context);
        DebugLog.log("QyIdUtils", "getOpenUDIDV1 from api: ", openUdid);

        if(!TextUtils.isEmpty(openUdid)){
            openUdidV1Cache = openUdid;
            IdPrefs.put(context, "openudid_v1", openUdidV1Cache);
            saveToFileStore(context, openUdidV1Cache, "openudid_v1.txt");
        } else {
            openUdid = "";
        }

        return openUdid;
    }

    /**
     * Empty and "0" are never saved, so a missing id cannot overwrite a stored one.
     */
    public static void saveQiyiId(Context context, String qiyiId) {
        if(!StringUtils.isEmpty(qiyiId) && !TextUtils.equals("0", qiyiId)){
            qiyiIdCache = qiyiId;
             IdPrefs.put(context, "qyid_v1", qiyiId);
             saveToFileStore(context, qiyiId, "qyid_v1.txt");
             DebugLog.log("QyIdUtils", "saveQiyiId: ", qiyiId);
        }
    }


    private static void saveToFileStore(Context context, String value, String name) {
        SecretIdStore.saveSecretToSdcard(context, name, value);
    }

    /**
     * Plain .ids file first, then the encrypted store. Returns "" when neither has a value.
     */
    private static String readStoredValue(Context context, String fileName) {
        String value = readFromSdcard(context, fileName);
        if (TextUtils.isEmpty(value)) {
            value = SecretIdStore.readSecretFromSdcard(context, fileName);
        }
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return "";
    }

    /**
     * Returns "" without WRITE_EXTERNAL_STORAGE or when any directory or file on the path is
     * missing.
     */
    private static String readFromSdcard(Context context, String filename){
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            File downloadDir = null;
            try {
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            } catch (Exception e) {
                return "";
            }
            if (downloadDir == null) {
                return "";
            }

            File oldFile = new File(downloadDir, ".ids");
            if (oldFile.exists()) {
                File targetFile = new File(oldFile, filename);
                if (targetFile.exists()) {
                    String oldValue = AppInfoUtils.readFileToString(targetFile.getAbsolutePath());
                    if (!TextUtils.isEmpty(oldValue)) {
                        return oldValue;
                    }
                }
            }

        }
        return "";
    }

    /**
     * Folds empty and "0" into "0", the single missing marker for callers.
     */
    private static String normalizeValue(String value) {
        if(StringUtils.isEmpty(value) || TextUtils.equals("0", value)){
            return "0";
        }else {
            return value;
        }
    }
}
