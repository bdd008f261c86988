/*
 * Looks up the platform's status bar height dimension by name.
 */
package com.velreren.base.utils.ui;

import android.content.Context;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The system's status bar height in pixels; 0 without a context or the dimension. */
    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, hence the positive check.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
