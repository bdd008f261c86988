package com.velreren.base.utils.ui;

import android.content.res.Resources;

public final class UIUtils {
    private UIUtils() {
    }

    /** dp to pixels at the screen's density, rounded: 73 dp at density 3.0 gives 219. */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
