/*
 * Static facade over one PassportProvider, a DefaultPassportProvider until setProvider receives a
 * non-null one. Each getter forwards to whichever provider is current at call time.
 */
package com.velreren.c.a.init.passport;

import android.content.Context;

public class PassportFacade {

    private static PassportProvider provider = new DefaultPassportProvider();

    public static String getUserId() {
        return provider.getUserId();
    }

    public static String getUserCookie() {
        return provider.getUserCookie();
    }

    public static String getDeviceId(Context context) {
        return provider.getDeviceId(context);
    }

    public static void setProvider(PassportProvider provider) {
        if (provider != null) {
            PassportFacade.provider = provider;
        }
    }

}
