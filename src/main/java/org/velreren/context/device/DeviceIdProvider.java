package org.velreren.context.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velreren.core.util.StringBuilderHolder;
import com.velreren.core.util.net.MacAddressUtils;

import com.iqiyi.amoeba.util.AppInfoUtils;
import com.velreren.cupid.utils.DeviceInfo;

import java.io.File;

import org.velreren.android.core.debug.DebugLog;
import org.velreren.basecore.prefs.IdPrefs;

/**
 * Resolves device identifiers and the qyId, each through memory cache, IdPrefs, external storage,
 * then the system API. The static caches are unsynchronized, so concurrent first calls may each
 * reach the API and write the stores.
 */
public class DeviceIdProvider {

    private static final String TAG = "DEVICE_MD5_QYID";

    private static String imeiCache;

    private static String macAddrCache;

    private static String androidIdCache;

    private static String qyIdCache;

    private static final ThreadLocal<StringBuilderHolder> hexBuilders = new ThreadLocal<StringBuilderHolder>() {
        protected StringBuilderHolder createBuilder() {
            return new StringBuilderHolder(32, "getHexString");
        }

        @Override
        protected StringBuilderHolder initialValue() {
            return createBuilder();
        }

    };

    private static final ThreadLocal<StringBuilderHolder> originBuilders = new ThreadLocal<StringBuilderHolder>() {
        protected StringBuilderHolder createBuilder() {
            return new StringBuilderHolder(64, "getOriginIds");
        }

        @Override
        protected StringBuilderHolder initialValue() {
            return createBuilder();
        }

    };
    
    /**
     * Builds the qyId as MD5 of "imei_androidId_mac" and persists it through saveQyIdV2, which
     * also fills qyIdCache. From API 23 on the IMEI part is always "0". Example: IMEI skipped,
     * Android ID "a1b2", MAC "12:34:56:78:9a:bc" gives the input "0_a1b2_12Z34Z56Z78Z9aZbc".
     */
    private static String generateQyIdBySelf(Context context)
    {
        String imei = "0";
        if (Build.VERSION.SDK_INT < 23) {
            imei = getImeiV2(context);
        }
        String macAddr = getMacAddrV2(context);
        String androidId = getAndroidIdV2(context);

        StringBuilder sb = new StringBuilder();
        // Empty parts become "0" so the string always has three fields and two separators.
        if (TextUtils.isEmpty(imei)) {
            imei = "0";
        }
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = "0";
        }
        if (TextUtils.isEmpty(androidId)) {
            androidId = "0";
        }
        String mId = sb.append(sanitizeHex(imei)).append("_").append(sanitizeHex(androidId)).append("_").append(sanitizeHex(macAddr)).toString();

        String qyId = AppInfoUtils.getMd5(mId);
        saveQyIdV2(context, qyId);
        return qyId;
    }

    /**
     * Lookup order is memory, then IdPrefs, then stored files, then the system API. An API miss is
     * stored as "0" in memory, prefs and file. After that, "0" counts as found, so the API is not
     * asked again, even after a restart.
     */
    private static String getImeiV2(Context context)
    {   
        Object[] sb;
        if (!TextUtils.isEmpty(imeiCache)) {
            // from cache
            sb = new Object[] {"getImeiV2 memory:", imeiCache};
        } else {
            String imei = IdPrefs.get(context, "imei");
            if (!TextUtils.isEmpty(imei)) {
                //from sp
                sb = new Object[] {"getImeiV2 sp:", imei};
                imeiCache = imei;
            } else {
                imei = readStoredValue(context, "imei.txt");

              if (!TextUtils.isEmpty(imei)) {
                    //from sdcard
                  sb = new Object[] {"getImeiV2 sd:", imei};
                    imeiCache = imei;
                } else {
                    imei = DeviceInfo.getImei(context);
                    if (TextUtils.isEmpty(imei)) {
                        imei = "0";
                    }
                    imeiCache = imei;
                    IdPrefs.put(context, "imei", imei);
                    saveToFileStore(context, imei, "imei.txt");
                    sb = new Object[] {"getImeiV2 api:", imeiCache};
                }
            }
        }

        DebugLog.log(TAG, sb);
        return imeiCache;
    }
    
    /**
     * Same lookup order as getImeiV2. Known placeholder addresses and empty API results become "0"
     * and are persisted, so later calls stop at the cache or prefs.
     */
    private static String getMacAddrV2(Context context)
    {
        Object[] sb;
        if (!TextUtils.isEmpty(macAddrCache)) {
            sb = new Object[] {"getMacAddrV2 memory:", macAddrCache};
            DebugLog.log(TAG, sb);
            return macAddrCache;
        }

        String macAddr = IdPrefs.get(context, "macaddr");
        if (!TextUtils.isEmpty(macAddr)) {
            sb = new Object[] {"getMacAddrV2 sp:", macAddr};
            DebugLog.log(TAG, sb);
            macAddrCache = macAddr;
            return macAddrCache;
        }

        macAddr = readStoredValue(context, "mac.txt");
        if (!TextUtils.isEmpty(macAddr)) {
            sb = new Object[] {"getMacAddrV2 sd:", macAddr};
            DebugLog.log(TAG, sb);
            macAddrCache = macAddr;
        } else {
            macAddr = DeviceInfo.getMacAddress(context);
            DebugLog.log(TAG, new Object[] {"apiMacAddr system api:", macAddr});
            // known placeholder MAC addresses count as missing
            if (TextUtils.isEmpty(macAddr) || MacAddressUtils.INVALID_MAC_ADDRESSES.contains(macAddr))
            {
                macAddr = "0";
                macAddrCache = "0";
            }
            macAddrCache = macAddr;
            DebugLog.log(TAG, new Object[] {"getMacAddrV2 api:", macAddrCache});
            IdPrefs.put(context, "macaddr", macAddrCache);
            saveToFileStore(context, macAddr, "mac.txt");
        }

        return macAddrCache;


    }
    
    private static String getAndroidIdV2(Context context)
    {
        Object[] sb;
        if (!TextUtils.isEmpty(androidIdCache)) {
            sb = new Object[] {"getAndroidIdV2 memory:", androidIdCache};
        } else {
            String androidId = IdPrefs.get(context, "android_id");
            if (!TextUtils.isEmpty(androidId)) {
                //from sp
                sb = new Object[] {"getAndroidIdV2 sp:", androidId};
                androidIdCache = androidId;
            } else {
                androidId = readStoredValue(context, "android.txt");
                //from sdcard
                if (!TextUtils.isEmpty(androidId)) {
                    sb = new Object[] {"getAndroidIdV2 sd:", androidId};
                    androidIdCache = androidId;
                } else {
                    androidId = getAndroidIdFromSettings(context);
                    if (TextUtils.isEmpty(androidId)) {
                        androidId = "0";
                    }
                    androidIdCache = androidId;
                    IdPrefs.put(context, "android_id", androidIdCache);
                    saveToFileStore(context, androidId, "android.txt");
                    sb = new Object[] {"getAndroidIdV2 api:", androidIdCache};
                }
            }
        }

        DebugLog.log(TAG, sb);
        return androidIdCache;
    }

    /**
     * Never returns null; a resolver exception or a null setting both become "".
     */
    private static String getAndroidIdFromSettings(Context context)
    {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } catch (Exception e) {
            androidId = "";
        }
        return androidId == null ? "" : androidId;
    }

    /**
     * Reads the plain file under Download/.ids first, then the encrypted store. Returns "" when
     * both are empty, never null.
     */
    private static String readStoredValue(Context context, String fileName)
    {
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
     * Returns "" unless WRITE_EXTERNAL_STORAGE is granted (0 is PERMISSION_GRANTED), or when the
     * Download directory, .ids or the file is missing.
     */
    private static String readFromSdcard(Context context, String filename)
    {
        if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
        {
        	File downloadDir = null;
        	try {
               downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            } catch (Exception e) {
                return "";
            }
            if (downloadDir == null) {
                return "";
            }
            File idsDir = new File(downloadDir, ".ids");
            if (idsDir.exists()) {
                File idFile = new File(idsDir, filename);
                if (idFile.exists()) {
                    String str = AppInfoUtils.readFileToString(idFile.getAbsolutePath());
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * All writes go to the encrypted store. This class never writes the plain .ids files it reads.
     */
    private static void saveToFileStore(Context context, String value, String name)
    {
        SecretIdStore.saveSecretToSdcard(context, name, value);
    }
    
    // replaces every character that is not a hex digit with 'Z'
    private static String sanitizeHex(String value)
    {
        StringBuilder sb = hexBuilders.get().obtain();
        char charValue;
        for (int i = 0; i < value.length(); i++) {
            charValue = value.charAt(i);
            // Case is kept and anything outside 0-9, A-F, a-f becomes 'Z', e.g. "02:00" becomes
            // "02Z00". A null value would throw, which is why callers substitute "0" for empty
            // first.
            if (((charValue < '0') || (charValue > '9')) && ((charValue < 'A') || (charValue > 'F')) && ((charValue < 'a') || (charValue > 'f'))) {
                charValue = 'Z';
            }
            sb.append(charValue);
        }
        return sb.toString();
    }

    /**
     * Same layout as the string hashed in generateQyIdBySelf, but the IMEI is read on every API
     * level. On API 23+ this can differ from the input that produced the stored qyId.
     */
    public static String buildCompositeId(Context context)
    {
        String imei = getImeiV2(context);
        String macAddr = getMacAddrV2(context);
        String androidId = getAndroidIdV2(context);

        StringBuilder sb = originBuilders.get().obtain();
        if (TextUtils.isEmpty(imei)) {
            imei = "0";
        }
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = "0";
        }
        if (TextUtils.isEmpty(androidId)) {
            androidId = "0";
        }

        return sb.append(sanitizeHex(imei)).append("_").append(sanitizeHex(androidId)).append("_").append(sanitizeHex(macAddr)).toString();
    }

    /**
     * The value is always returned and cached in upper case, while prefs keep the case as read or
     * generated. A value found only in the file is copied back into prefs.
     */
    public static String getQyIdV2(Context context)
    {
        String qyId;

        if (!TextUtils.isEmpty(qyIdCache)) {
            // from cache
            DebugLog.log(TAG, "getQyIdV2:from memory...");
            return qyIdCache;
        }

      qyId = IdPrefs.get(context, "md5_qyid");
        if (!TextUtils.isEmpty(qyId)) {
            // from sp
            DebugLog.log(TAG, "getQyIdV2:from sp...");
            qyIdCache = qyId.toUpperCase();
            return qyIdCache;
        }

        qyId = readStoredValue(context, "md5_qyid.txt");
        if (!TextUtils.isEmpty(qyId)) {
            // from sdcard
            DebugLog.log(TAG, "getQyIdV2:from file...");
            qyIdCache = qyId.toUpperCase();
            IdPrefs.put(context, "md5_qyid", qyId);
            return qyIdCache;
        }

      qyId = generateQyIdBySelf(context);
        DebugLog.log(TAG, "getQyIdV2:generateQyIdBySelf...");
        qyId = qyId.toUpperCase();

        if ((!TextUtils.isEmpty(qyId)) && (qyId.endsWith("\n"))) {
            qyId = qyId.substring(0, qyId.length() - 1);
        }

        DebugLog.info(TAG, "getQyIdV2:", qyId);

        return qyId;
    }

    /**
     * Empty values are ignored. Memory gets upper case, while prefs and the file keep the value as
     * passed.
     */
    public static void saveQyIdV2(Context context, String value)
    {
        if (TextUtils.isEmpty(value)) {
            // ignore
            return;
        }

        DebugLog.info(TAG, "saveQyIdV2:", value);

        qyIdCache = value.toUpperCase();
        IdPrefs.put(context, "md5_qyid", value);

        saveToFileStore(context, value, "md5_qyid.txt");

    }
    
    /**
     * Updates memory only, with no case change and no persistence. Empty and "0" are ignored.
     */
    public static void updateQyIdV2(String value)
    {
        if ((!TextUtils.isEmpty(value)) && (!TextUtils.equals("0", value))) {
            DebugLog.debug(TAG, "update qyidv2 from " + qyIdCache + " to " + value);
            qyIdCache = value;
        }
    }
}
