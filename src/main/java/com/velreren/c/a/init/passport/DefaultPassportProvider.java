/*
 * Default PassportProvider that reads the user ID and cookie from the "passport" module registered
 * with ModuleHost, looking it up again on each call, and the device ID from DeviceIdProvider.
 */
package com.velreren.c.a.init.passport;

import android.content.Context;

import org.velreren.context.AppContextUtils;
import org.velreren.context.device.DeviceIdProvider;
import org.velreren.video.module.api.passport.PassportApi;
import org.velreren.video.module.core.ModuleHost;

public class DefaultPassportProvider implements PassportProvider {


    private PassportApi getPassportApi() {
        return ModuleHost.getModule("passport", PassportApi.class);
    }

    @Override
    public String getUserId() {
        return getPassportApi().getUserId();
    }

    @Override
    public String getDeviceId(Context context) {
        // The context argument is not used; AppContextUtils.appContext, which SdkInitializer.init
        // sets, is passed instead.
        return DeviceIdProvider.getQyIdV2(AppContextUtils.appContext);
    }

    @Override
    public String getUserCookie() {
        return getPassportApi().getUserCookie();
    }
}
