/*
 * The app implements this contract. PingbackModel.send reads the p1, QyIdV2, uid, client version,
 * sid, dfp, lang and hu getters, and each value may be null.
 */
package org.velreren.android.pingback.context;

import android.content.Context;

/** Device, user and app values the library puts into every pingback; the app supplies them. */
public interface PingbackContext {
    Context getContext();

    String getP1();

    String getClientVersion();

    String getQyIdV2();

    String getQiyiId();

    String getUid();

    String getHu();

    String getSid();

    String getDfp();

    String getLang();

    String getMode();

    String getPlatformId();

    String getParamKeyPhone();

    String getGpsString();

    String getImei();

    String getMacAddress();

    String getAndroidId();
}
