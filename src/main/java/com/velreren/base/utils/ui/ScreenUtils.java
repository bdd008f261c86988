package com.velreren.base.utils.ui;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The system's status bar height in pixels, 0 when it has none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
