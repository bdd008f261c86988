package org.velreren.context.device;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velreren.core.crypto.AesUtils;

import com.iqiyi.amoeba.util.AppInfoUtils;

import java.io.File;

import org.velreren.android.core.debug.DebugLog;
import org.velreren.basecore.file.TextFileUtils;

/**
 * Encrypted store under Download/.secIds: the file name is the MD5 of the key plus ".cfg", and the
 * content is AES text from AesUtils. Both read and write require WRITE_EXTERNAL_STORAGE.
 */
public class SecretIdStore {

	/**
	 * Returns "" for an empty key, missing permission, a missing directory or file, or an empty
	 * decrypt result. Never returns null.
	 */
	public static String readSecretFromSdcard(Context context, String key) {
		if (TextUtils.isEmpty(key)) {
			return "";
		}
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
            DebugLog.debug("SecretSaver", "get data key: " + key + " from sdcard with AES decrypt");
			File secretDir = new File(downloadDir, ".secIds");
			if (secretDir.exists()) {
				// file name is the MD5 of the key
				String fileName = AppInfoUtils.getMd5(key) + ".cfg";
				File secretFile = new File(secretDir, fileName);
                String oldValue = AppInfoUtils.readFileToString(secretFile.getAbsolutePath());
                if (!TextUtils.isEmpty(oldValue)) {
                    oldValue = AesUtils.decrypt(oldValue);
                }
				if (!TextUtils.isEmpty(oldValue)) {
                    DebugLog.debug("SecretSaver", "get data key: " + key + ", value: " + oldValue +  " from sdcard with AES decrypt");
					return oldValue;
				}
			}
		}
		return "";
	}

	/**
	 * Does nothing for an empty key or value, missing permission, no Download directory, or an
	 * empty encryption result. Otherwise it overwrites the existing file.
	 */
	public static void saveSecretToSdcard(Context context, String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			if (!TextUtils.isEmpty(value)) {
				if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
				    File downloadDir = null;
		            try {
		               downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		               if (downloadDir == null) {
		                   return;
		               }
		            } catch (Exception e) {
		                return;
		            }
					File secretDir = new File(downloadDir, ".secIds");
					if (!secretDir.exists()) {
						secretDir.mkdirs();
					}
					DebugLog.debug("SecretSaver", "save data key: " + key + ", value: " + value
                            + " to sdcard with AES encrypt");
                    String encryptValue = AesUtils.encrypt(value);
                    if (!TextUtils.isEmpty(encryptValue)) {
                        // Same naming as in readSecretFromSdcard, so a value saved under a key is
                        // read back by that key.
                        String fileName = AppInfoUtils.getMd5(key) + ".cfg";
                        File secretFile = new File(secretDir, fileName);
                        TextFileUtils.write(encryptValue, secretFile.getAbsolutePath());
                    }

				}
			}
		}
	}

}
