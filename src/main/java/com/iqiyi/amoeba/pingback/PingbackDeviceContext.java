/*
 * Supplies the device and app values the pingback library asks for through PingbackContext, plus
 * the extra getters that PingbackSender's common-parameter appender reads. Most values come from
 * Build, system services or helper libraries. Several are cached in string fields where an empty
 * value means the value has not been fetched yet, so a lookup that yields empty or null is retried
 * on the next call. getAndroidId, getDfp, getImei, getMacAddress, getQiyiId and getQyIdV2 fetch
 * fresh on every call, while getIqid and getBiqid cache values from the same QyIdV2 and QiyiId
 * sources.
 */
package com.iqiyi.amoeba.pingback;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.iqiyi.amoeba.util.AppInfoUtils;
import com.velreren.base.net.NetUtils;
import com.velreren.security.fingerprint.api.FingerprintHelper;

import java.util.Locale;

import com.velreren.cupid.utils.DeviceInfo;

import org.velreren.android.location.SystemLocationManager;
import org.velreren.android.pingback.context.PingbackContext;
import org.velreren.context.device.DeviceIdProvider;
import org.velreren.context.device.QiyiIdUtils;

public class PingbackDeviceContext implements PingbackContext {
    Context context;
    /**
     * Static and shared by every instance. The first constructor fills it from the application
     * context, and later constructors leave it as it is.
     */
    private static volatile ConnectivityManager connectivityManager;


    private String mode = "";
    private String clientVersion = "";
    private String iqid = "";
    private String biqid = "";
    private String rid = "";
    private String model = "";
    /**
     * Fixed at "6" and never changed here. getRetry returns it for the retry common parameter.
     */
    private String retry = "6";
    private String resolution = "";
    private String osVersion = "";
    private String network = "";


    public PingbackDeviceContext(Context context) {
        this.context = context;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }


    public String getIqid() {
        if (TextUtils.isEmpty(iqid)) {
            iqid = DeviceIdProvider.getQyIdV2(context);
        }

        return iqid;
    }


    public String getBiqid() {
        if (TextUtils.isEmpty(biqid)) {
            biqid = QiyiIdUtils.getQiyiId(context);
        }

        return biqid;
    }

    public String getRid() {
        if (TextUtils.isEmpty(rid)) {
            rid = DeviceIdProvider.buildCompositeId(context);
        }

        return rid;
    }

    public String getModel() {
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
        }

        return model;
    }

    /**
     * Caches width x height in pixels from the default display's metrics, so 1080 and 2340 give
     * "1080x2340". When the window service or the display is missing, it returns the still-empty
     * field without caching anything, so a later call tries again.
     */
    public String getResolution() {
        if (TextUtils.isEmpty(resolution)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return resolution;
            }
            Display display = wm.getDefaultDisplay();
            if (display == null) {
                return resolution;
            }
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            resolution = Integer.toString(widthPixels) + "x" + Integer.toString(heightPixels);
        }
        return resolution;
    }


    public String getOsVersion() {
        if (TextUtils.isEmpty(osVersion)) {
            osVersion = Build.VERSION.RELEASE;
        }

        return osVersion;
    }


    public String getNetwork() {

        if (TextUtils.isEmpty(network)) {
            network = NetUtils.getNetworkType(context);
        }

        return network;
    }

    @Override
    public String getAndroidId() {
        return DeviceInfo.getAndroidId(context);
    }

    @Override
    public String getClientVersion() {

        if (TextUtils.isEmpty(clientVersion)) {
            clientVersion = AppInfoUtils.getAppVersionName(context);
        }

        return clientVersion;
    }


    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getDfp() {
        return FingerprintHelper.getDfp(context);
    }

    @Override
    public String getGpsString() {
        // Returns element 1 of the saved location array, a comma, then element 0, so {"a","b"}
        // gives "b,a". The result is "" when the context is null or either element is empty. The
        // code expects an array with at least two entries.
        if (context == null)
            return "";
        String[] locationArray = SystemLocationManager.getInstance().getSavedLocation(context);
        if (!TextUtils.isEmpty(locationArray[0]) && !TextUtils.isEmpty(locationArray[1]))
            return locationArray[1] + "," + locationArray[0];
        return "";
    }

    @Override
    public String getHu() {
        return "";
    }

    @Override
    public String getImei() {
        return DeviceInfo.getImei(context);
    }

    @Override
    public String getLang() {
        // Same value as getMode, so lang and mod carry one language-country string.
        return getMode();
    }

    @Override
    public String getMacAddress() {
        return DeviceInfo.getMacAddress(context);
    }

    @Override
    public String getMode() {
        // Recomputed on every call and never read back from the field. On API 24 and above it
        // takes the first entry of the default LocaleList, otherwise Locale.getDefault(). Language
        // and country are joined by a hyphen, e.g. "en-US"; an empty country gives "en-".
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        mode = locale.getLanguage() + "-" + locale.getCountry();
        return mode;
    }


    @Override
    public String getP1() {
        return "2_22_113";
    }

    @Override
    public String getParamKeyPhone() {
        // The same literal that CommonParamAppender sends as mkey.
        return "YOUR_PARAM_KEY_PHONE";
    }

    @Override
    public String getPlatformId() {
        return "";
    }

    @Override
    public String getQiyiId() {
        return QiyiIdUtils.getQiyiId(context);
    }

    @Override
    public String getQyIdV2() {
        return DeviceIdProvider.getQyIdV2(context);
    }

    @Override
    public String getSid() {
        return org.velreren.context.AppContextUtils.getSid();
    }

    @Override
    public String getUid() {
        return "";
    }

    public String getRetry() {
        return retry;
    }

}
