/*
 * Source of the user ID, device ID and user cookie that PassportFacade forwards to.
 */
package com.velreren.c.a.init.passport;

import android.content.Context;

/**
 * 提供的用户ID接口
 */
public interface PassportProvider {

    String getUserId();

    String getDeviceId(Context context);

    String getUserCookie();
}
